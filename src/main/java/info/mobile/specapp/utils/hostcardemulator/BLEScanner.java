/*
 * Runs a clocking exchange with a BLE terminal. The activity either connects to a terminal already
 * stored in CarelessSingleton, or it scans for one whose name starts with BLESpec (or is idSense)
 * and that advertises SERVICE_UUID. Once the GATT services are found, it turns on notifications
 * for CHARACT_UUID and, after 2 s, writes the start frame 0x01 0x01. Each notification is stored
 * in requestIDSENSE and handled 2 s later on the UI thread: a 0x01 0x00 reply gets a 0x04 frame
 * with the encrypted IDINCI id, a 0x04 0x00 reply gets a 0x03 frame with the encrypted user card,
 * and a 0x03 reply ends the screen. The random number and DIV_KEY picked in the first step are
 * shared fields that the second step reuses, so the replies must arrive in that order.
 */
package info.mobile.specapp.utils.hostcardemulator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.utils.CarelessSingleton;
import info.mobile.specapp.utils.ViewUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

public class BLEScanner extends Activity {


    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    BluetoothAdapter btAdapter;
    BluetoothManager btManager;
    BluetoothLeScanner btScanner;
    /**
     * The characteristic saved by sendCommandIdsense when services are discovered; every frame,
     * from the start command onward, is written through this field.
     */
    BluetoothGattCharacteristic commandCharCMD;
    /**
     * Open GATT link, set by connectBT, by the scan callback and again in onServicesDiscovered; it
     * is closed in the 0x03 step and in onDestroy.
     */
    BluetoothGatt gattSND;
    /**
     * Random value from 1 to 14, chosen in the 0x01 step and sent again as byte 1 of the 0x03
     * frame, so both frames carry the same number.
     */
    int number;

    UUID SERVICE_UUID = UUID.fromString("1e74eb3a-50ee-4ec8-a85f-e535af269649");
    UUID CHARACT_UUID = UUID.fromString("7dac50cd-7e77-4aa9-9229-f37e3f7e77e7");


    byte[] K_MASTER = new byte[16];
    /**
     * Latest notification value; the delayed handlers read this field when they run, not the value
     * it had when the notification came in.
     */
    byte[] requestIDSENSE = new byte[48];

    //Para controlar si encuentra o no el terminal
    private int contadorScanBT=0;
    private boolean siDetecta=false;

    /**
     * Both are replaced in the 0x01 step: KEY_RANDOM by bytes from the notification, DIV_KEY by
     * the calcCMAC result that both later encryptions use.
     */
    byte[] KEY_RANDOM = new byte[]{0};
    byte[] DIV_KEY = new byte[]{0};

    //Para extraer datos del intent
    public static final String NAMEINCI="NAMEINCI";
    /**
     * Keys for the extras read from the starting Intent in onCreate; the IDINCI value becomes the
     * padded payload of the 0x04 frame.
     */
    public static final String COLORINCI="COLORINCI";
    public static final String IDINCI="IDINCI";
    private String nameInci;
    private String colorInci;
    private String _idInci;

    //********************** Progress View ******************************
    private View mLoginFormView;
    private View mProgressView;
    private TextView mtextoError;
    /**************************** OnCreate *****************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        mProgressView = findViewById(R.id.login_progress);
        // The progress view is shown at once and is hidden only when the scan gives up or the 0x03
        // reply arrives.
        ViewUtils.showProgress(true, mLoginFormView, mProgressView);
        // Obtenemos el adaptador y el escaner BLE
        btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = btManager.getAdapter();
        // Null without an adapter, and while Bluetooth is off
        btScanner = btAdapter != null ? btAdapter.getBluetoothLeScanner() : null;

        // Active Bluethooth
        if (btAdapter != null && !btAdapter.isEnabled()) {
            // Asks the user to turn Bluetooth on; the rest of onCreate goes on without waiting for
            // the answer.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }

        // Escaneo de dispositivos **ALLOWS COARSE LOCATION**
        if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // The permission request is made only when this dialog is dismissed, whether by OK or
            // by backing out.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("This app needs location access");
            builder.setMessage("Please grant location access so this app can detect peripherals.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                }
            });
            builder.show();
        }

        //Tomamos los datos que nos pasan...
        Intent intent = getIntent();
        // Read once here; _idInci must be non-null by the time the 0x01 reply is handled, because
        // its length is taken there.
        nameInci = intent.getStringExtra(NAMEINCI);
        colorInci = intent.getStringExtra(COLORINCI);
        _idInci = intent.getStringExtra(IDINCI);

        //Seteamos el msg de error o conexion
        mtextoError = (TextView)findViewById(R.id.errormsg);
        mtextoError.setBackgroundResource(R.color.colorTexto);
        mtextoError.setText(R.string.no_terminal_detected);

        //Entra en escucha activa de dispositivos idsense
        if(CarelessSingleton.instance.getTerminal()!=null){
            // A terminal stored earlier by BLEScannerThread or BackgroundService is connected to
            // directly, with no scan.
            connectBT();
        }else {
            // With no stored terminal, leScanCallback connects to the first matching advertisement
            // it sees.
            startScanning();
        }
    }

    /**
     * Connects to the stored terminal with autoConnect set to true, so the connection is made
     * whenever the device becomes available, and then stops scanning.
     */
    public void connectBT(){

        //conexion con el dispositivo
        gattSND = CarelessSingleton.instance.getTerminal().connectGatt(getApplicationContext(), true, myCallBack);

        //Paramos Scanner
        stopScanning();
        siDetecta=true;

    }

    /**************************** CallbacksLE ****************************/

    private ScanCallback leScanCallback = new ScanCallback() {
        // Only results with no device name count toward the give-up limit: contadorScanBT rises by
        // one for each nameless result, so when 30 have been counted, the 31st nameless result
        // stops scanning and closes the screen.
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {

            /*Para obviar nombres nulos*/
            if(result.getDevice().getName()!=null) {

                //obtenemos el nombre del dispositivo
                String bleAdapName=result.getDevice().getName();

                // Takes the text before the first underscore, so BLESpec_12 matches as BLESpec,
                // while idSense must match the whole name.
                String nameIntegrated= bleAdapName.split("_")[0];

                //Si encuentra el dispositivo
                if(nameIntegrated.equals("BLESpec") || bleAdapName.equals("idSense")) {
                    // The service check below looks for SERVICE_UUID as text inside the printed
                    // list of advertised UUIDs.
                    Log.d("RSSI: ", String.valueOf(result.getRssi()));

                    //para obviar uuid nulos
                    if (result.getScanRecord().getServiceUuids()!=null){

                        //Obtenemos el servicio para saber que UUID se expone
                        String exposedServices=result.getScanRecord().getServiceUuids().toString();

                        // Si exponen nuestro servicio, podemos conectar
                        if(exposedServices.contains(SERVICE_UUID.toString())){

                            //Conectamos con el terminal...
                            gattSND = result.getDevice().connectGatt(getApplicationContext(), true, myCallBack);

                            //Paramos Scanner
                            stopScanning();
                            siDetecta=true;

                        }
                    }
                    Log.d("", "");
                    Log.d("", "");
                }
            }else if(contadorScanBT>=30){

                stopScanning();

                // This flag is stored as true both here, when the scan gives up, and when the 0x03
                // reply completes the exchange.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.spec.mobile.specapp_preferences", MODE_PRIVATE).edit();
                editor.putBoolean("marcadoBT", true);
                editor.commit();
                ViewUtils.showProgress(false, mLoginFormView, mProgressView);
                mtextoError.setText(R.string.no_terminal_detected);
                finish();

            }else {
                mtextoError.setText(R.string.no_terminal_detected);
                contadorScanBT++;
            }
        }
    };



    /**
     * GATT events arrive off the main thread, so the UI work below goes through runOnUiThread.
     */
    private final BluetoothGattCallback myCallBack = new BluetoothGattCallback() {

        /**************************** Connection *****************************/
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Only the connected state is acted on; other state changes do nothing here.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery leads to onServicesDiscovered and then to the start command;
                // nothing is written before it completes.
                gatt.connect();
                gatt.discoverServices();

                //Paramos Scanner
                stopScanning();
            }
        }

        /**************************** Discovered *****************************/
        @Override
        public void onServicesDiscovered(BluetoothGatt gattSND, int status) {
            // Requires the terminal to expose SERVICE_UUID with CHARACT_UUID, because getService
            // and getCharacteristic return null otherwise.
            BluetoothGattCharacteristic characteristic = gattSND.getService(SERVICE_UUID).getCharacteristic(CHARACT_UUID);

            gattSND.setCharacteristicNotification(characteristic, true);
            // The callback's gatt becomes the shared field that every later write uses.
            BLEScanner.this.gattSND = gattSND;
            // Notifications are turned on by writing ENABLE_NOTIFICATION_VALUE to the
            // characteristic's first descriptor, chosen by position rather than by UUID.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gattSND.writeDescriptor(descriptor);

            //Enviamos comando a idsense
            sendCommandIdsense(characteristic);
        }

        /**************************** Escritura *****************************/
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed write is sent again with the characteristic's current value each time a
            // failure is reported, with no limit on retries.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d("onCharacteristicWrite", "Failed write, retrying");
                gatt.writeCharacteristic(characteristic);
            }
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        /**************************** Lectura *****************************/
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {


        }

        // Two delayed tasks are queued for each notification. After 2000 ms the first acts on 0x01
        // 0x00 and the second on 0x04 0x00 or 0x03, each reading requestIDSENSE as it is at that
        // moment.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gtt, BluetoothGattCharacteristic characteristic) {

            //Recuperamos el valor del char
            requestIDSENSE = characteristic.getValue();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A Handler made inside runOnUiThread is bound to the main looper, so the
                    // delayed body also runs on the UI thread and may update mtextoError.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Start step: the terminal has answered the 0x01 0x01 command with
                            // 0x01 0x00.
                            if (requestIDSENSE.length >= 2 && requestIDSENSE[0] == 0x01 && requestIDSENSE[1] == 0x00) {//F1 start count confirmado

                                /*************** Calculamos key random para pasar a calcular divkey ***************/
                                byte[] keyRandom = new byte[32];
                                // Copies bytes 2 through length-2, leaving out the final byte, up
                                // to 32 bytes; a 20-byte notification puts 17 bytes into
                                // keyRandom[0..16].
                                int I = 0;
                                for (int J = 2; J <= requestIDSENSE.length - 2 && I < keyRandom.length; J++) {
                                    keyRandom[I] = requestIDSENSE[J];
                                    I++;
                                }
                                KEY_RANDOM = keyRandom;

                                //Para poner segunda parte de key random KEY_RANDOM
                                I = 16;
                                // The second pass writes the same bytes again from index 16 on:
                                // with 20 bytes, keyRandom[16..31] becomes bytes 2..17. KEY_RANDOM
                                // is the same array, so it holds this result too.
                                for (int J = 2; J <= requestIDSENSE.length - 2 && I < keyRandom.length; J++) {
                                    keyRandom[I] = requestIDSENSE[J];
                                    I++;
                                }

                                //los char
                                BluetoothGattCharacteristic charact = commandCharCMD;

                                //creamos el trama
                                byte[] trama = new byte[19];
                                // Frame layout: byte 0 is the command, byte 1 the random number,
                                // bytes 2..17 the ciphertext and byte 18 the XOR of bytes 0..17.
                                trama[0] = 0x04;
                                Random aleatorio = new Random();
                                // nextInt(14) gives 0..13, and one is added; the result fits byte
                                // 1 without truncation.
                                number = aleatorio.nextInt(15 - 1) + 1; //Generamos numero del 1 al 14
                                byte b = (byte) (number & 0xff);
                                trama[1] = b;

                                //Recuperamos KEY MASTER segun random 1, k range 14
                                K_MASTER = Utils.Companion.getKEY_MASTER(number);

                                //msg f2 para que scanee
                                String f2;
                                // Left-pads the id with zeros to 16 characters when it has one or
                                // two characters: 7 becomes 0000000000000007 and 42 becomes
                                // 0000000000000042; longer ids give longer strings.
                                String ID=_idInci;

                                //Si el id es de un caracter se le rellena con 0s
                                if(ID.length()==1){
                                    //Generamos F2+Random+Userid
                                    f2="000000000000000"+ID;
                                }else{
                                    //Generamos F2+Random+Userid
                                    f2="00000000000000"+ID;
                                }
                                //Pasamos el msg de i a byte[]
                                byte[] PCD_R=f2.getBytes();

                                User user = User.GetStoredUser(getApplicationContext());
                                String f2card=user.card;

                                f2card.getBytes();

                                //*************************************************************************************
                                //CALCULOS IMPORTANTES

                                //Calculamos DivKey
                                DIV_KEY = Utils.Companion.calcCMAC(KEY_RANDOM,number);

                                //Primer encriptado AES
                                byte[] PCD_R_Encrytp = Utils.Companion.encryptAES(DIV_KEY,PCD_R);

                                //Primer desencriptado AES
                                Utils.Companion.desencryptAES(DIV_KEY,PCD_R_Encrytp);


                                // The ciphertext is copied from index 2 on; a 16-byte result ends
                                // at index 17 and leaves index 18 for the check byte.
                                int j = 2;
                                //Montamos la trama para enviarla a leer
                                for (int i = 0; i <= PCD_R_Encrytp.length - 1; i++) {
                                    trama[j] = PCD_R_Encrytp[i];
                                    j++;
                                }

                                //Ponemos en trama en ultima posicion xor de todas las posiciones
                                int result = toolsXorArray(trama);
                                // trama[18] is still 0 when the XOR is taken, so the check covers
                                // bytes 0..17; & 0xff keeps the low byte of the sign-extended
                                // result.
                                b = (byte) (result & 0xff);
                                trama[18] = b;

                                //PONEMOS VALOR EN EL CHAR
                                charact.setValue(trama);

                                //PASAMOS CHAR CON LA TRAMA INFO CLIENTE
                                gattSND.writeCharacteristic(charact);

                                // The success text appears as soon as the 0x04 frame is queued,
                                // before the terminal answers.
                                mtextoError.setText(R.string.clocking_ok);
                            }
                        }
                    }, 2000);
                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // An empty notification is ignored, because every branch below reads
                            // index 0.
                            if (requestIDSENSE.length == 0) {
                                return;
                            }
                            //si es el paso 2
                            if (requestIDSENSE[0] == 0x04) {//para el usid y pass  F4 principe de trama para indicar que empieza a scanear

                                // Step two: the terminal answered the 0x04 frame with a 0x00
                                // status.
                                if (requestIDSENSE.length >= 2 && requestIDSENSE[1] == 0x00) {//F1 start count confirmado
                                    //Escribir msg scaneado
                                    mtextoError.setText(R.string.clocking_in_process);
                                    //IMPORTANTE: calculo para enviar clave 2 al idsense---------------------------------------------------------------------------------------------------------------

                                    byte[] pswAleatoria = new byte[32];
                                    int I = 0;
                                    for (int J = 2; J <= requestIDSENSE.length - 2 && I < pswAleatoria.length; J++) {
                                        pswAleatoria[I] = requestIDSENSE[J];
                                        I++;
                                    }

                                    I = 16;
                                    for (int J = 2; J <= requestIDSENSE.length - 2 && I < pswAleatoria.length; J++) {
                                        pswAleatoria[I] = requestIDSENSE[J];
                                        I++;
                                    }

                                    BluetoothGattCharacteristic charact = commandCharCMD;
                                    byte[] trama = new byte[19];

                                    byte b;

                                    // The 0x03 frame repeats the number from the first step, so
                                    // this branch depends on number and DIV_KEY already being set
                                    // there.
                                    trama[0] = 0x03;//Envio paso 4
                                    b = (byte) (number & 0xff);
                                    trama[1] = b;

                                    //Asignamos Key Master si es caso K Master 14
                                    K_MASTER = Utils.Companion.getKEY_MASTER(number);

                                    User user = User.GetStoredUser(getApplicationContext());

                                    //Asignamos id de la tarjeta del usuario
                                    String ID= user.card;

                                    //Pasamos id a byte[]
                                    byte[] ID_ENCRYP = ID.getBytes();

                                    //Primer encriptado AES
                                    byte[] idEncryptp = Utils.Companion.encryptAES(DIV_KEY,ID_ENCRYP);

                                    //Primer desencriptado AES
                                    Utils.Companion.desencryptAES(DIV_KEY, idEncryptp);

                                    // The user's card bytes, encrypted with the same DIV_KEY, fill
                                    // the frame from byte 2; a 16-byte ciphertext ends at index
                                    // 17.
                                    int j = 2;
                                    //Montamos la trama para enviarla a leer
                                    for (int i = 0; i <= idEncryptp.length - 1; i++) {
                                        trama[j] = idEncryptp[i];
                                        j++;
                                    }

                                    // Same check byte as in the first frame: the XOR of bytes
                                    // 0..17.
                                    int  result = toolsXorArray(trama);
                                    b = (byte) (result & 0xff);
                                    trama[18] = b;

                                    charact.setValue(trama);
                                    gattSND.writeCharacteristic(charact);

                                }
                        }else if (requestIDSENSE[0] == 0x03) {
                                //reseteamos contador ejecutado
                                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("com.spec.mobile.specapp_preferences", MODE_PRIVATE).edit();
                                // Final reply: the flag is stored, the progress view is hidden,
                                // the link is closed, the scan is stopped and the activity
                                // finishes.
                                editor.putBoolean("marcadoBT", true);
                                editor.commit();

                                //indicate the task has done
                                ViewUtils.showProgress(false, mLoginFormView, mProgressView);

                                //Si termina el proceso correctamente terminamos la interfaz grafica
                                gattSND.close();

                                //Paramos Scanner
                                btScanner.stopScan(leScanCallback);
                                finish();
                            }
                        }
                    }, 2000);
                }
            });
        }
    };

    /**
     * XORs every byte of the array. Bytes are sign-extended, so callers keep only the low 8 bits.
     * Example: {0x04, 0x05, 0, ...} gives 0x01.
     */
    public int toolsXorArray(byte[] arrayB) {
        int xor = 0;
        for (int i = 0; i <=arrayB.length-1 ; i++) {
            //acumulamos el xor de cada byte
            xor ^= arrayB[i];
        }
        return xor;
    }

    //Escrive el comando de escucha
    public void sendCommandIdsense(BluetoothGattCharacteristic charact){

        /* guardamos la caracteristica*/
        commandCharCMD = charact;

        //ponemos la orden al terminal
        runOnUiThread(new Runnable() {
            public void run() {
                // The 2 s delay lets the descriptor write from onServicesDiscovered finish first,
                // because Android's GATT client carries out one operation at a time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //los char
                        BluetoothGattCharacteristic characteristic = commandCharCMD;

                        //creamos el trama
                        byte[] trama = new byte[2];
                        // 0x01 0x01 is the start command; the terminal's 0x01 0x00 reply drives
                        // the first notification branch.
                        trama[0] = (byte) 0x01;
                        trama[1] = (byte)0x01;

                        //PONEMOS VALOR EN EL CHAR
                        characteristic.setValue(trama);

                        //PASAMOS CHAR CON LA TRAMA INFO CLIENTE
                        gattSND.writeCharacteristic(characteristic);
                    }
                }, 2000);

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code is handled; a denial shows a notice, and no second
        // request is made.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    System.out.println("coarse location permission granted");
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
                return;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen ends the search and the link to the terminal
        stopScanning();
        if (gattSND != null) gattSND.close();
        super.onDestroy();
    }

    /**************************** Methods *****************************/
    public void startScanning() {
        System.out.println("start scanning");
        // AsyncTask.execute uses the serial executor, so start and stop calls run in the order
        // they are made; without a scanner, nothing happens.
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
                // The scan is stopped with the same leScanCallback instance that started it, which
                // is how the scanner knows which scan to end.
                if (btScanner != null) btScanner.stopScan(leScanCallback);
            }
        });
    }

    /**************************** Auxiliar *****************************/
    private static final int REQUEST_ENABLE_BT = 1;

    public static byte[] fromHexString(String hex){

        // The 10 prefix keeps leading zero bytes and keeps the number positive; it becomes one
        // extra leading byte, which is dropped below. Whitespace is removed first. Example: 00 0A
        // becomes 10000A, bytes {0x10, 0x00, 0x0A}, and {0x00, 0x0A} is returned.
        byte[] bval = new BigInteger("10"+hex.replaceAll("\\s", ""), 16).toByteArray();
        return Arrays.copyOfRange(bval, 1, bval.length);
    }
}
