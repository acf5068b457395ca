/*
 * Answers NFC host card emulation commands, so an external reader can talk to this app as it would
 * to a contactless card. processCommandApdu reads the instruction byte of each command APDU. A4 is
 * acknowledged with 90 00, D0 stores 16 bytes in KEY_RANDOM, and B0 builds a reply from the stored
 * user's card value, KEY_RANDOM and a randomly chosen master key index. Key material lives in
 * companion-object fields, so it is shared across calls and instances, and a D0 command changes
 * every later B0 reply. serviceRunning is set on start and cleared on destroy.
 */
package info.mobile.specapp.utils.hostcardemulator

import android.content.Intent
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import info.mobile.specapp.lib.User
import java.util.Arrays

class HostCardEmulatorService : HostApduService() {

    companion object {
        val TAG = "Host Card Emulator"
        // Default ISO-DEP class byte.
        val DEFAULT_CLA = "00"
        // Minimum APDU size received.
        val MIN_APDU_LENGTH = 12
        // Status code indicating the AID was selected successfully.
        val STATUS_SUCCESS = Utils.byteArrayOfInts(0x90, 0x00)
        val STATUS_SUCCESS_KEY = Utils.byteArrayOfInts(0x61, 0x00)
        // Status code indicating failure.
        val STATUS_FAILED = Utils.byteArrayOfInts(0x6F, 0x00)
        val CLA_NOT_SUPPORTED = Utils.byteArrayOfInts(0x6E, 0x00)
        // Status code indicating the command was not supported.
        val INS_NOT_SUPPORTED = Utils.byteArrayOfInts(0x6D, 0x00)

        // AID of this service.
        val AID = Utils.byteArrayOfInts(0xF0, 0xA3, 0x7D, 0xCE, 0x1B, 0xF9, 0x46)

        // Instruction codes
        val CMDAPP = Utils.byteArrayOfInts(0xA4)
        val CMDLECT = Utils.byteArrayOfInts(0xB0)
        val RANDOM = Utils.byteArrayOfInts(0xD0)

        /**
         * These mutable companion fields persist between APDUs, and KEY_RANDOM keeps the bytes
         * from the last D0 command until another one replaces them.
         */
        var keyGenerated = ByteArray(16)
        var KEY_RANDOM = ByteArray(16)
        var KEY_MASTER_PROCESS = ByteArray(16)
        var SEED: ByteArray = Utils.byteArrayOfInts(0x01)
        val FINAL_SEED: ByteArray = Utils.byteArrayOfInts(0x5A)

        /**
         * Nullable, but only ever assigned true or false here.
         */
        var serviceRunning: Boolean? = false

    }
    override fun onCreate() {
        super.onCreate()

    }
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        serviceRunning = true
        return super.onStartCommand(intent, flags, startId)
    }
    override fun onDestroy() {
        super.onDestroy()
        serviceRunning = false
    }
    override fun onDeactivated(reason: Int) {
        Log.d(TAG, "Deactivated: $reason")
    }
    /**
     * Returns either a status word alone or data followed by 90 00. Any input not matched below,
     * including any command when the stored user lacks NFC authorization, falls through to
     * STATUS_FAILED.
     */
    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray? {

        if(commandApdu == null) {
            return STATUS_FAILED
        }
        var command_bit: ByteArray
        if(User.GetStoredUser(applicationContext).NFCAuthorized){
            val mensaje = "RECIBO NFC"
            Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()


            if (commandApdu.size < 2) {
                return STATUS_FAILED
            }
            // The instruction byte sits at index 1, after the class byte, so 00 B0 00 00 yields B0
            // and selects the read branch.
            command_bit = commandApdu.copyOfRange(1,2)
            if (command_bit.contentEquals(CMDAPP) || command_bit.contentEquals(CMDLECT) || command_bit.contentEquals(RANDOM)) {
                if (command_bit.contentEquals(CMDAPP)) {
                    val mensaje = "RECIBO COMANDO OK"
                    Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
                    return STATUS_SUCCESS
                }

                if (command_bit.contentEquals(CMDLECT)) {

                    // Picks a random value from 1 to 5, which selects the master key and is also
                    // sent back as the first response byte.
                    val get_rnd_master = (1..5).shuffled().last()
                    KEY_MASTER_PROCESS = Utils.getKEY_MASTER(get_rnd_master)

                    if (User.GetStoredUser(applicationContext).card == null) {
                        val mensaje = "NO ID CARD"
                        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
                        return STATUS_FAILED
                    } else {
                        val mensaje = "ID CARD: ${User.GetStoredUser(applicationContext).card}"
                        Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
                    }
                    // The null check above means toByteArray runs only when a card value is
                    // stored.
                    keyGenerated = User.GetStoredUser(applicationContext).card.toByteArray()
                    // Input to Utils.calcCMAC is one 01 byte, the 7-byte AID, the 16-byte
                    // KEY_RANDOM, the AID again and the 5A byte, 32 bytes in all.
                    val idSense = Utils.byteArrayOfInts(0x01) +
                            AID +
                            KEY_RANDOM +
                            AID +
                            FINAL_SEED
                    // SEED list: 01 -> 5A
                    val IV_CMAC = Utils.calcCMAC(idSense, get_rnd_master)
                    val C_KEY = Utils.encryptAES(IV_CMAC, keyGenerated)

                    val K_SEEDG_APP = byteArrayOf(get_rnd_master.toByte())
                    // The response is the index byte, then C_KEY, then the two status bytes
                    // appended below.
                    val env_key = K_SEEDG_APP + C_KEY

                    // Status word 90 00 appended at the end
                    val ResultReturn = env_key + 0x90.toByte() + 0x00.toByte()
                    return ResultReturn
                }

                if (command_bit.contentEquals(RANDOM)) {
                    // Needs 5 header bytes (CLA, INS, P1, P2, Lc) plus 16 data bytes, so 21 bytes
                    // is the shortest APDU accepted.
                    if (commandApdu.size < 21) {
                        return STATUS_FAILED
                    }
                    val rndKeyReplacemente = commandApdu.copyOfRange(5,21)

                    // Replaces the value that the next B0 command puts into idSense.
                    KEY_RANDOM = Arrays.copyOf(rndKeyReplacemente,rndKeyReplacemente.size)
                    Log.d("", "")

                    // Acknowledges the stored key with 61 00 rather than 90 00.
                    return STATUS_SUCCESS_KEY
                }

            } else {
                val mensaje = "ERROR EN DATOS RECIBIDOS IDSENSE"
                Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()
                return STATUS_FAILED
            }
        }else{
            val mensaje = "RECIBO NFC y no permitido"
            Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show()

        }

        return STATUS_FAILED

    }
}
