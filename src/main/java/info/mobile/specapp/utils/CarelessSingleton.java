/*
 * Holds one process-wide instance, created when the class loads, that carries a Bluetooth device
 * and a time zone map between callers; both start null and are read and written without
 * synchronization.
 */
package info.mobile.specapp.utils;

import android.bluetooth.BluetoothDevice;

import us.dustinj.timezonemap.TimeZoneMap;

public class CarelessSingleton {

    private BluetoothDevice terminal;
    private TimeZoneMap zones;

    // Create an eagerly loaded singleton instance
    public static final CarelessSingleton instance = new CarelessSingleton();

    // Private constructor
    private CarelessSingleton() {
        super();
    }

    public void setTerminal(BluetoothDevice terminal) {
        this.terminal = terminal;
    }
    public void setZones(TimeZoneMap zones) {
        this.zones = zones;
    }

    public BluetoothDevice getTerminal() {
        return terminal;
    }
    public TimeZoneMap getZones() {
        return zones;
    }
}
