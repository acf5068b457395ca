package info.mobile.specapp.utils;

import android.bluetooth.BluetoothDevice;

import us.dustinj.timezonemap.TimeZoneMap;

public class CarelessSingleton {

    private BluetoothDevice someState;
    private TimeZoneMap someZones;

    // Create an eagerly loaded singleton instance
    public static final CarelessSingleton instance = new CarelessSingleton();

    // Private constructor
    private CarelessSingleton() {
        super();
    }

    public void setState(BluetoothDevice state) {
        someState = state;
    }
    public void setZones(TimeZoneMap zones) {
        someZones = zones;
    }

    public BluetoothDevice getState() {
        return someState;
    }
    public TimeZoneMap getZones() {
        return someZones;
    }
}
