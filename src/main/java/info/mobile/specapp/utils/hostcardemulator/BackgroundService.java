/*
 * Runs the same terminal scan as BLEScannerThread inside a started service, without toasts, so a
 * matching terminal can be stored in CarelessSingleton while no screen is in front. onStartCommand
 * fetches the Bluetooth scanner and starts scanning each time the service is started. It returns
 * START_STICKY, asking Android to recreate the service after it is killed. Bound clients reach the
 * service object through LocalBinder, and onDestroy stops the scan.
 */
package info.mobile.specapp.utils.hostcardemulator;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import info.mobile.specapp.utils.CarelessSingleton;

public class BackgroundService extends Service {
    BluetoothAdapter btAdapter;
    BluetoothManager btManager;
    BluetoothLeScanner btScanner;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Gives clients in the same process direct access to this service; getService is
     * package-private, so only this package can call it.
     */
    public class LocalBinder extends Binder {
        BackgroundService getService() {
            // Return this instance of BackgroundService so clients can call public methods
            return BackgroundService.this;
        }
    }

    public BackgroundService(){
        super();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // The scanner is fetched here rather than in onCreate, so every start command fetches it
        // again and calls startScanning again.
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        // Null without an adapter, and while Bluetooth is off
        btScanner = btAdapter != null ? btAdapter.getBluetoothLeScanner() : null;

        startScanning();
        // START_STICKY asks Android to restart the service after it is killed; the restart calls
        // onStartCommand again, which starts the scan again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate(){
        new Intent(this,BLEScannerThread.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }


    @Override
    public void onStart(Intent intent, int startId){
        //Lanzamos la actividad BLEScannerThread
        startActivity(new Intent(this,BLEScannerThread.class));
    }


    private ScanCallback leScanCallback = new ScanCallback() {
        @Override

        public void onScanResult(int callbackType, final ScanResult result) {

            /*Para obviar nombres nulos*/
            if(result.getDevice().getName()!=null) {
                //Comprobamos si estamos cerca del terminal
                if(result.getRssi() >= -60) {


                    //obtenemos el nombre del dispositivo
                    String bleAdapName=result.getDevice().getName();

                    // Same name test as in the activities: the text before the first underscore
                    // must be BLESpec, or the whole name must be idSense. The RSSI must be -60 or
                    // stronger, so -58 passes and -70 is dropped silently.
                    String nameIntegrated= bleAdapName.split("_")[0];

                    //Si encuentra el dispositivo
                    if(nameIntegrated.equals("BLESpec") || bleAdapName.equals("idSense")) {
                        Log.d("RSSI: ", String.valueOf(result.getRssi()));

                        //para obviar uuid nulos
                        if (result.getScanRecord().getServiceUuids() != null) {

                            //Obtenemos el servicio para saber que UUID se expone
                            String exposedServices = result.getScanRecord().getServiceUuids().toString();

                            // Si exponen nuestro servicio, podemos conectar
                            if (exposedServices.contains("1e74eb3a-50ee-4ec8-a85f-e535af269649")) {
                                // The service is matched by the same literal text that the
                                // activities hold in SERVICE_UUID; the device is stored, not
                                // connected.
                                BluetoothDevice terminal = result.getDevice();

                                Log.d("Idsense detectado: ", bleAdapName);

                                //Guardamos el terminal
                                CarelessSingleton.instance.setTerminal(terminal);

                                Log.d("", "");

                            }
                        }
                        Log.d("", "");
                        Log.d("", "");
                    }
                }

            }
        }
    };

    @Override
    public void onDestroy() {
        // A stopped service scans no more
        stopScanning();
        super.onDestroy();
    }

    /**************************** Methods *****************************/
    public void startScanning() {
        System.out.println("start scanning");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on AsyncTask's serial executor, so a later stopScanning cannot overtake it.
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
