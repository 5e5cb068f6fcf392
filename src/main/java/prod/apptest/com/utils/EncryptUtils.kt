/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text.
 */
package prod.apptest.com.utils

import android.util.Base64
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object EncryptUtils {

    @JvmStatic
    @Throws(Exception::class)
    fun encryptDES(encryptString: String, encryptKey: String): String {
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        val key = SecretKeyFactory.getInstance("DES")
            .generateSecret(DESKeySpec(encryptKey.toByteArray(StandardCharsets.UTF_8)))
        // The IV is the key's own bytes, so the same key and text always give the same ciphertext,
        // and DESKeySpec needs at least 8 key bytes and uses the first 8.
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(encryptKey.toByteArray()))
        val encryptedBytes = cipher.doFinal(encryptString.toByteArray(StandardCharsets.UTF_8))
        return String(Base64.encode(encryptedBytes, Base64.DEFAULT))
    }

    @JvmStatic
    @Throws(Exception::class)
    fun decryptDES(decodeString: String, decodeKey: String): String {
        val ivSpec = IvParameterSpec(decodeKey.toByteArray())
        // The raw key bytes are used directly, without DESKeySpec.
        val key = SecretKeySpec(decodeKey.toByteArray(), "DES")
        val cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec)
        // Base64.decode accepts the line breaks that DEFAULT encoding inserts.
        val decryptedBytes = cipher.doFinal(Base64.decode(decodeString, Base64.DEFAULT))
        // The bytes are turned back into text with the platform default charset.
        return String(decryptedBytes)
    }

}
