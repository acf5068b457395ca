/*
 * Talks to the host card emulation service as a reader would, calling processCommandApdu directly
 * with commands built here. A virtualCard user gets OK to select, 61 00 to the random and a
 * 19-byte read answer whose block decrypts to the card. The key for that block is derived from the
 * AID and the reader's random, and a user without virtualCard is refused at select.
 */
package info.mobile.specapp;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import info.mobile.specapp.utils.hostcardemulator.HostCardEmulatorService;
import info.mobile.specapp.utils.hostcardemulator.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The test plays the reader: select, random key, read; the card comes back encrypted. */
public class VirtualCardNfcTest extends AppTest {
    private static final byte[] AID = Utils.Companion.byteArrayOfInts(0xF0, 0xA3, 0x7D, 0xCE, 0x1B, 0xF9, 0x46);
    private static final byte[] OK = Utils.Companion.byteArrayOfInts(0x90, 0x00);

    private static byte[] apdu(int ins, byte[] data) {
        // The header is CLA, INS, P1, P2 and Lc, followed by the data; CLA, P1 and P2 stay 0. For
        // example, apdu(0xA4, AID) gives 12 bytes: 00 A4 00 00 07 and then the 7 AID bytes.
        byte[] command = new byte[5 + data.length];
        command[1] = (byte) ins;
        command[4] = (byte) data.length;
        System.arraycopy(data, 0, command, 5, data.length);
        return command;
    }

    @Test
    public void readAnswersTheUsersCardEncrypted() {
        storedUser("DEMO", "ana", "1234", "virtualCard");
        HostCardEmulatorService card = Robolectric.setupService(HostCardEmulatorService.class);
        assertArrayEquals(OK, card.processCommandApdu(apdu(0xA4, AID), null));

        byte[] random = new byte[16];
        for (int i = 0; i < 16; i++) {
            random[i] = (byte) (i * 7 + 3);
        }
        assertArrayEquals(Utils.Companion.byteArrayOfInts(0x61, 0x00), card.processCommandApdu(apdu(0xD0, random), null));

        // The read sends 16 zero bytes. Its answer holds the key index, a 16-byte encrypted block
        // and the status word, so 1 + 16 + 2 = 19 bytes.
        byte[] answer = card.processCommandApdu(apdu(0xB0, new byte[16]), null);
        assertEquals(19, answer.length);
        assertArrayEquals(OK, Arrays.copyOfRange(answer, 17, 19));
        int key = answer[0];
        // 32 bytes in this order: 0x01, the AID, the 16 random bytes, the AID again and 0x5A,
        // since 1 + 7 + 16 + 7 + 1 = 32.
        byte[] idSense = new byte[32];
        idSense[0] = 0x01;
        System.arraycopy(AID, 0, idSense, 1, 7);
        System.arraycopy(random, 0, idSense, 8, 16);
        System.arraycopy(AID, 0, idSense, 24, 7);
        idSense[31] = 0x5A;
        byte[] cardNumber = Utils.Companion.desencryptAES(Utils.Companion.calcCMAC(idSense, key), Arrays.copyOfRange(answer, 1, 17));
        assertEquals("A1B2C3D4E5F60718", new String(cardNumber));
    }

    @Test
    public void userWithoutVirtualCardIsRefused() {
        storedUser("DEMO", "luis", "abcd", "inout");
        HostCardEmulatorService card = Robolectric.setupService(HostCardEmulatorService.class);
        // The refusal comes at select already, with 6F 00 in place of 90 00.
        assertArrayEquals(Utils.Companion.byteArrayOfInts(0x6F, 0x00), card.processCommandApdu(apdu(0xA4, AID), null));
    }
}
