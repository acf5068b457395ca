/*
 * getKEY_MASTER turns one of fourteen hex strings, chosen by number, into a 16-byte key, and
 * calcCMAC computes an AES CMAC over data with it. encryptAES and desencryptAES run AES in ECB
 * mode with a caller's key on zero-padded 16-byte blocks. Everything is in the companion object,
 * so callers write Utils.name without an instance.
 */
package info.mobile.specapp.utils.hostcardemulator

import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.params.KeyParameter
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

// Claves y cifrado que comparten la tarjeta virtual (NFC y BLE) y el terminal
class Utils {
    companion object {
        // Claves maestras 1 a 14, las mismas en el terminal
        private val KEYS_MASTER = arrayOf(
            "E917DA198F85FA4A7E37181B4F1A1981", "03C052F9C891623D7C84D8F5C7098E3B",
            "3C74D6E331C0A7EFF0A095325C12AD40", "CA619DB49F3493BF8EB83841C450E2BA",
            "5B78D1A30A524446F4FD5B73D6F1D838", "E15D1CB45E7CFD89FEA7310ED26FE3E1",
            "BC2FEEE3941293A2D316D3EA5DDB9AF5", "807E1C5E41D000F7654E9BD37C19CAD9",
            "DBCF0102B48F97638BE3032264EE88B4", "1F9AC66C5C07AE8E1CA77562DF64A262",
            "51A7811340939C0A495671BBD57BBCBA", "6F674ACB52F96578340E6ED4A1F6CFA0",
            "3DC335EA3BE47E2EE881FEDB06C8FC68", "212FDC3213321BADD5FB066AC74D774C")

        /**
         * Each Int keeps only its low 8 bits, so 0xA4 (164) becomes -92; byte values above 127 can
         * be written without casts.
         */
        fun byteArrayOfInts(vararg ints: Int) = ByteArray(ints.size) { pos -> ints[pos].toByte() }

        /**
         * Numbers run from 1 to 14: 1 reads the first string, while 0 or 15 throw
         * ArrayIndexOutOfBoundsException. Each pair of hex digits becomes one byte, in order, so
         * FF gives -1.
         */
        fun getKEY_MASTER(number: Int): ByteArray {
            val hex = KEYS_MASTER[number - 1]
            return ByteArray(16) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
        }

        // AES-CMAC de los datos con la clave maestra indicada
        fun calcCMAC(data: ByteArray, number: Int): ByteArray {
            val mac = CMac(AESEngine.newInstance())
            mac.init(KeyParameter(getKEY_MASTER(number)))
            mac.update(data, 0, data.size)
            // CMac's default size is the AES block, so out is 16 bytes.
            val out = ByteArray(mac.macSize)
            mac.doFinal(out, 0)
            return out
        }

        // AES por bloques de 16 bytes; los datos se completan con ceros hasta el bloque
        fun encryptAES(key: ByteArray, data: ByteArray): ByteArray = aes(Cipher.ENCRYPT_MODE, key, data)

        fun desencryptAES(key: ByteArray, data: ByteArray): ByteArray = aes(Cipher.DECRYPT_MODE, key, data)

        private fun aes(mode: Int, key: ByteArray, data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(mode, SecretKeySpec(key, "AES"))
            // Rounds up to a multiple of 16, as NoPadding requires: 20 bytes become 32, while 16
            // and 0 stay as they are. Decryption does not strip the zeros, so its result keeps the
            // padded length.
            return cipher.doFinal(data.copyOf((data.size + 15) / 16 * 16))
        }
    }
}
