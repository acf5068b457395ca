/*
 * Scans for a terminal from an activity with no layout and stores it for later use. A result
 * counts only if it has a device name, an RSSI of at least -60, a name whose part before the first
 * underscore is BLESpec or that equals idSense, and SERVICE_UUID among its advertised UUIDs. The
 * device is then saved in CarelessSingleton, where BLEScanner.onCreate picks it up and connects
 * without scanning. Scanning keeps running until the activity is destroyed, so each new matching
 * result saves the device again and shows another toast.
 */
package info.mobile.specapp.utils.hostcardemulator;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import info.mobile.specapp.utils.CarelessSingleton;

import java.util.UUID;

public class BLEScannerThread extends Activity {
    BluetoothAdapter btAdapter;
    BluetoothManager btManager;
    BluetoothLeScanner btScanner;

    UUID SERVICE_UUID = UUID.fromString("1e74eb3a-50ee-4ec8-a85f-e535af269649");
    UUID CHARACT_UUID = UUID.fromString("7dac50cd-7e77-4aa9-9229-f37e3f7e77e7");

    /**************************** OnCreate *****************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtenemos el adaptador y el escaner BLE
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        // Null without an adapter, and while Bluetooth is off
        btScanner = btAdapter != null ? btAdapter.getBluetoothLeScanner() : null;

        startScanning();
    }

    /**************************** CallbacksLE ****************************/

    private ScanCallback leScanCallback = new ScanCallback() {
        @Override

        public void onScanResult(int callbackType, final ScanResult result) {

            /*Para obviar nombres nulos*/
            if(result.getDevice().getName()!=null) {

                // Stronger signals pass: -55 goes on to the name check, while -75 falls to the
                // branch that only asks the user to move closer.
                if(result.getRssi() >= -60) {

                    //obtenemos el nombre del dispositivo
                    String bleAdapName=result.getDevice().getName();

                    String nameIntegrated= bleAdapName.split("_")[0];

                    //Si encuentra el dispositivo
                    if(nameIntegrated.equals("BLESpec") || bleAdapName.equals("idSense")) {
                        Log.d("RSSI: ", String.valueOf(result.getRssi()));

                        //para obviar uuid nulos
                        if (result.getScanRecord().getServiceUuids()!=null){

                            //Obtenemos el servicio para saber que UUID se expone
                            String exposedServices=result.getScanRecord().getServiceUuids().toString();

                            // Si exponen nuestro servicio, podemos conectar
                            if(exposedServices.contains(SERVICE_UUID.toString())){
                                // The device is not connected here; only the reference is stored.
                                BluetoothDevice terminal = result.getDevice();

                                Log.d("Idsense detectado: ",bleAdapName);

                                //Guardamos el terminal
                                CarelessSingleton.instance.setTerminal(terminal);

                                Toast.makeText(getApplicationContext(), "Terminal detectado", Toast.LENGTH_SHORT).show();

                                Log.d("", "");
                            }
                        }
                        Log.d("", "");
                        Log.d("", "");
                    }
                }
                // Solo el terminal, lejos, pide acercarse
                else if (result.getDevice().getName().split("_")[0].equals("BLESpec") || result.getDevice().getName().equals("idSense")) {
                    Toast.makeText(getApplicationContext(), "Acerquese al terminal", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the scan with the same callback instance that started it.
        stopScanning();
        super.onDestroy();
    }

    /**************************** Methods *****************************/
    public void startScanning() {
        System.out.println("start scanning");
        // The scan starts on AsyncTask's serial executor and is skipped when no scanner was
        // obtained.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (btScanner != null) btScanner.startScan(leScanCallback);
            }
        });
    }

    public void stopScanning() {
        System.out.println("stopping scanning");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (btScanner != null) btScanner.stopScan(leScanCallback);
            }
        });
    }
}
