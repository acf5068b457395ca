/*
 * Runs the virtual card's Bluetooth LE path end to end, with Robolectric shadows in place of the
 * radio. A card user logs in and picks an incidence, and the scanner screen then finds a fake
 * terminal, connects and exchanges frames over one characteristic. The test answers each app write
 * by setting the characteristic's value and calling the app's own GATT callback. It decrypts the
 * frames with the app's Utils to check the key index, payload and XOR checksum. A second test
 * counts the running scans as the service, the pre-scan activity and the scanner screen start and
 * stop, since each must end the scan it began.
 */
package info.mobile.specapp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import info.mobile.specapp.activity.LoginActivity;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.utils.CarelessSingleton;
import info.mobile.specapp.utils.hostcardemulator.BLEScanner;
import info.mobile.specapp.utils.hostcardemulator.BLEScannerThread;
import info.mobile.specapp.utils.hostcardemulator.BackgroundService;
import info.mobile.specapp.utils.hostcardemulator.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The test plays the terminal: it advertises its service, answers over GATT and checks the frames. */
public class VirtualCardBleTest extends AppTest {
    /**
     * The fake terminal advertises SERVICE and offers CHARACTERISTIC under it, with write and
     * notify.
     */
    private static final UUID SERVICE = UUID.fromString("1e74eb3a-50ee-4ec8-a85f-e535af269649");
    private static final UUID CHARACTERISTIC = UUID.fromString("7dac50cd-7e77-4aa9-9229-f37e3f7e77e7");

    /** Advertising data: the service's 128-bit UUID and the terminal's name. */
    private static ScanRecord advertisement() {
        byte[] name = "BLESpec_01".getBytes();
        // Two length-prefixed structures: 2 header bytes plus 16 UUID bytes, then 2 header bytes
        // plus the name. For the 10-byte name that is 30 bytes.
        byte[] record = new byte[2 + 16 + 2 + name.length];
        // Each length byte counts the type byte plus the data: 1 + 16 = 17 here, and name.length +
        // 1 = 11 for the name.
        record[0] = 17;
        record[1] = 0x07;
        long[] halves = {SERVICE.getLeastSignificantBits(), SERVICE.getMostSignificantBits()};
        for (int i = 0; i < 16; i++) {
            // The UUID goes in least significant byte first. Indexes 0..7 take the low half from
            // bit 0 upwards, and 8..15 take the high half. So record[2] holds the last byte of the
            // UUID text (49) and record[17] the first (1e).
            record[2 + i] = (byte) (halves[i / 8] >> (8 * (i % 8)));
        }
        record[18] = (byte) (name.length + 1);
        record[19] = 0x09;
        System.arraycopy(name, 0, record, 20, name.length);
        return ScanRecord.parseFromBytes(record);
    }

    private static int xor(byte[] frame) {
        int xor = 0;
        // Covers every byte except the last, which is the checksum slot. Negative bytes
        // sign-extend only above bit 7, so masking with 0xff gives 0..255, matching frame[18] &
        // 0xff.
        for (int i = 0; i < frame.length - 1; i++) {
            xor ^= frame[i];
        }
        return xor & 0xff;
    }

    private static byte[] written(BluetoothGattCharacteristic characteristic) {
        // Lets the main looper run 2.1 s of posted and delayed work so that the app's pending
        // write has happened. The value read afterwards is taken as the frame the app wrote.
        shadowOf(main()).idleFor(Duration.ofMillis(2100));
        return characteristic.getValue();
    }

    /** Ana, a card user, logs in and opens the card screen. */
    private MainActivity cardScreen() throws Exception {
        // This user is stored with virtualCard as an extra value, unlike the offline users of the
        // other tests.
        storedUser("DEMO", "ana", "1234", "offline", "virtualCard");

        // A login keeps the incidences the card screen lists
        start(LoginActivity.class);
        final MainActivity main = follow(MainActivity.class);
        waitFor("the incidences", new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends once the login has saved a non-empty incidence list, so the card
                // screen has incidences to list.
                return User.GetStoredUser(app).log_incidencias != null && !User.GetStoredUser(app).log_incidencias.isEmpty();
            }
        });
        waitForHome(main);
        // Opens the card screen from home; idling lets its views settle before the tests touch
        // them.
        main.findViewById(R.id.optionMarcarNFC).performClick();
        shadowOf(main()).idle();
        return main;
    }

    @Test
    public void cardReachesTheTerminalEncrypted() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Sets the shared singleton's terminal to null, so a value left by an earlier test in the
        // same JVM can't carry over.
        CarelessSingleton.instance.setTerminal(null);
        MainActivity main = cardScreen();
        main.findViewById(R.id.clocking_incid).performClick();
        shadowOf(main()).idle();
        // Each incidence in the list keeps the colour of its circle
        for (String window : WindowManagerGlobal.getInstance().getViewRootNames()) {
            if (window.startsWith("PopupWindow")) {
                RecyclerView list = (RecyclerView) WindowManagerGlobal.getInstance().getRootView(window).findViewById(R.id.inputList);
                Set<Integer> colours = new HashSet<>();
                for (int i = 0; i < list.getChildCount(); i++) {
                    colours.add(((GradientDrawable) ((TextView) list.getChildAt(i)).getCompoundDrawables()[0]).getColor().getDefaultColor());
                }
                assertEquals(3, colours.size());
            }
        }
        // A second tap opens the list anew; Done then leaves no list on the screen
        main.findViewById(R.id.clocking_incid).performClick();
        shadowOf(main()).idle();
        main.findViewById(R.id.incidOK).performClick();
        shadowOf(main()).idle();
        for (String window : WindowManagerGlobal.getInstance().getViewRootNames()) {
            // Passing the window name as the message shows which popup was left open.
            assertFalse(window, window.startsWith("PopupWindow"));
        }
        main.findViewById(R.id.clocking_button).performClick();
        // follow returns the scanner screen that the clocking button started; the scan it begins
        // is what the next wait looks for.
        BLEScanner scanner = follow(BLEScanner.class);

        final ShadowBluetoothLeScanner le = Shadow.extract(adapter.getBluetoothLeScanner());
        waitFor("the scan", new Callable<Boolean>() {
            public Boolean call() {
                return !le.getScanCallbacks().isEmpty();
            }
        });
        BluetoothDevice terminal = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(terminal)).setName("BLESpec_01");
        for (ScanCallback callback : le.getScanCallbacks()) {
            // Every registered callback gets the result, as each running scan would; -50 is the
            // signal strength and 0 the timestamp.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(terminal, advertisement(), -50, 0));
        }

        // The app's connect call created this GATT object, and the test reaches it through the
        // device shadow to drive the link by hand.
        BluetoothGatt gatt = ((ShadowBluetoothDevice) Shadow.extract(terminal)).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // 00002902 is the standard client characteristic configuration descriptor, which a client
        // writes to turn on notifications for the characteristic.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        // Connected: the shadow's connect() would report the connection again on the app's own
        // connect() call, which a connected device does not, so it hears nothing meanwhile
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(null);
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        shadowGatt.setGattCallback(app);
        // Service discovery is reported directly; the app finds CHARACTERISTIC in the service
        // added above and begins the exchange.
        app.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);

        // The app asks the terminal to start
        assertArrayEquals(new byte[]{0x01, 0x01}, written(characteristic));

        // The terminal answers with its random key; the app sends the incidence under the derived key
        byte[] random = new byte[19];
        // Laid out like the app's own frames: byte 0 is the type, byte 1 stays 0, bytes 2..17 are
        // the random, and byte 18 stays 0.
        random[0] = 0x01;
        for (int i = 2; i < 18; i++) {
            // i * 13 gives distinct bytes, for example 26 at index 2 and 221 at index 17, which
            // becomes a negative byte, so signed values take part in the key derivation.
            random[i] = (byte) (i * 13);
        }
        characteristic.setValue(random);
        // Delivered through the app's callback as a notification, which is the terminal's answer
        // to the start frame.
        app.onCharacteristicChanged(gatt, characteristic);
        // Cloned so that later setValue calls can't change the bytes being checked.
        byte[] frame = written(characteristic).clone();
        assertEquals(0x04, frame[0]);
        // frame[1] is the key index the app chose. It must lie in 1..14, and the same index must
        // come back in the card frame.
        int key = frame[1];
        assertTrue(key >= 1 && key <= 14);
        byte[] keyRandom = new byte[32];
        System.arraycopy(random, 2, keyRandom, 0, 16);
        // The 16 random bytes are repeated to make the 32-byte input that calcCMAC turns, with the
        // key index, into the key for both frames.
        System.arraycopy(random, 2, keyRandom, 16, 16);
        byte[] divKey = Utils.Companion.calcCMAC(keyRandom, key);
        // Bytes 2..17 form one 16-byte encrypted block; decrypted, this frame holds sixteen '0'
        // characters.
        assertEquals("0000000000000000", new String(Utils.Companion.desencryptAES(divKey, Arrays.copyOfRange(frame, 2, 18))));
        assertEquals(xor(frame), frame[18] & 0xff);

        // The terminal is ready to read: the app sends the card
        characteristic.setValue(new byte[]{0x04, 0x00, 0, 0});
        // The terminal repeats the type 0x04 with 0x00 after it, and the app must answer with a
        // type 0x03 frame under the same key index.
        app.onCharacteristicChanged(gatt, characteristic);
        frame = written(characteristic).clone();
        assertEquals(0x03, frame[0]);
        assertEquals(key, frame[1]);
        // Decrypted under the same derived key, the card frame gives the same 16-character card
        // text the NFC test expects.
        assertEquals("A1B2C3D4E5F60718", new String(Utils.Companion.desencryptAES(divKey, Arrays.copyOfRange(frame, 2, 18))));
        assertEquals(xor(frame), frame[18] & 0xff);

        // The terminal confirms: the screen finishes and the card option is marked as done
        characteristic.setValue(new byte[]{0x03, 0x00});
        app.onCharacteristicChanged(gatt, characteristic);
        // 2.1 s of looper time lets the app's delayed work run, so the screen is finishing before
        // the checks.
        shadowOf(main()).idleFor(Duration.ofMillis(2100));
        assertTrue(scanner.isFinishing());
        // The flag is read from the preferences file named here and defaults to false, so it
        // passes only if the app wrote true.
        assertTrue(this.app.getSharedPreferences("com.spec.mobile.specapp_preferences", 0).getBoolean("marcadoBT", false));
    }

    @Test
    public void clockingButtonSendsTheIncidenceItShows() throws Exception {
        MainActivity main = cardScreen();
        String shown = text(main, R.id.clocking_incid);
        main.findViewById(R.id.clocking_button).performClick();
        BLEScanner scanner = follow(BLEScanner.class);
        // The incidence shown on the card screen reaches the scanner as its name extra, and its id
        // extra is "0".
        assertEquals(shown, scanner.getIntent().getStringExtra(BLEScanner.NAMEINCI));
        assertEquals("0", scanner.getIntent().getStringExtra(BLEScanner.IDINCI));
    }

    /** Waits until count scans are running. */
    private void scans(final ShadowBluetoothLeScanner le, final int count) throws Exception {
        waitFor(count + " scans", new Callable<Boolean>() {
            public Boolean call() {
                // The count must match exactly, so the wait fails if a scan is left running or an
                // extra one starts.
                return le.getScanCallbacks().size() == count;
            }
        });
    }

    @Test
    public void scansEndWithTheScreenOrServiceThatStartedThem() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        CarelessSingleton.instance.setTerminal(null);
        ShadowBluetoothLeScanner le = Shadow.extract(adapter.getBluetoothLeScanner());
        // startCommand(0, 1) passes no flags and start id 1; the service's scan is the first of
        // three.
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        scans(le, 1);
        // setup runs create through resume, and the pre-scan activity adds the second scan.
        ActivityController<BLEScannerThread> preScan = Robolectric.buildActivity(BLEScannerThread.class).setup();
        scans(le, 2);
        // The screen gets the incidence id extra and adds the third scan.
        ActivityController<BLEScanner> screen = Robolectric.buildActivity(BLEScanner.class,
                new Intent(app, BLEScanner.class).putExtra(BLEScanner.IDINCI, "0")).setup();
        scans(le, 3);
        // Another device nearby, with no name, asks no one to come closer
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        for (ScanCallback callback : le.getScanCallbacks()) {
            // With a null scan record the result carries no name and no service UUID.
            // getLatestToast must stay null, so this device leads to no message.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(other, null, -40, 0));
        }
        assertNull(ShadowToast.getLatestToast());
        // The screen links to the terminal it finds; leaving before the exchange ends closes the link
        BluetoothDevice terminal = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        ((ShadowBluetoothDevice) Shadow.extract(terminal)).setName("BLESpec_01");
        for (ScanCallback callback : le.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(terminal, advertisement(), -50, 0));
        }
        // Finding the terminal ends the screen's own scan, which leaves the service's scan and the
        // pre-scan's.
        scans(le, 2);
        // The screen is destroyed before any exchange. The first GATT object made for the terminal
        // must then be closed.
        screen.pause().stop().destroy();
        ShadowBluetoothGatt link = Shadow.extract(((ShadowBluetoothDevice) Shadow.extract(terminal)).getBluetoothGatts().get(0));
        assertTrue(link.isClosed());
        // Each owner's destroy removes exactly its own scan, taking the count from 2 to 1 to 0.
        preScan.pause().stop().destroy();
        scans(le, 1);
        service.destroy();
        scans(le, 0);
    }
}
