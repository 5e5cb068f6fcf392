/*
 * Produces one device UUID that is shared by the whole process and saved in shared preferences, so
 * later runs reuse it. The constructor fills the shared companion field once. A stored preference
 * value comes first. Otherwise the UUID is derived from ANDROID_ID, and when ANDROID_ID is missing
 * or equals the listed value it falls back to build properties and the serial. Every instance
 * reads that same field through getUuid. Two private helpers work with a hidden file in external
 * storage: one reads a UUID from it and decrypts it with EncryptUtils, the other writes a UUID to
 * it.
 */
package prod.apptest.com.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.UUID

class DeviceUuidFactory(context: Context) {

    init {
        // The check outside the lock skips locking once a UUID exists, and the check inside the
        // lock stops two threads that both saw null from building it twice.
        if (uuid == null) {
            synchronized(DeviceUuidFactory::class.java) {
                if (uuid == null) {
                    val sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                    val id: String? = sharedPreferences.getString(PREFS_DEVICE_ID, null)

                    val androidId: String?
                    if (id != null) {
                        // A malformed stored value makes fromString throw
                        // IllegalArgumentException, which propagates out of the constructor.
                        uuid = UUID.fromString(id)
                    } else {
                        androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

                        // This ANDROID_ID value is shared by many devices, and some have none, so build a pseudo ID instead
                        uuid = if (androidId != null && "9774d56d682e549c" != androidId) {
                            // This is a name-based (MD5) UUID, so the same ANDROID_ID always maps
                            // to the same UUID.
                            UUID.nameUUIDFromBytes(androidId.toByteArray(StandardCharsets.UTF_8))
                        } else {
                            uniquePsuedoIDs()
                        }
                    }

                    // This runs on both branches, so a value just loaded is rewritten unchanged,
                    // and apply writes to disk in the background.
                    sharedPreferences.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply()
                }
            }
        }
    }

    fun getUuid(): String = uuid.toString()

    companion object {
        var uuid: UUID? = null

        const val PREFS_FILE = "device_stats.xml"
        const val PREFS_DEVICE_ID = "device_id"

        private const val DEVICE_UUID_FILE_NAME = ".device_stats.txt"

        const val TAG = "DeviceUuidFactory"
        const val KEY = "ENCRYPTION_KEY_PLACEHOLDER"

        private fun recoverDeviceUuidFromSD(): String? {
            try {
                val externalPath = Environment.getExternalStorageDirectory().absolutePath
                val file = File(externalPath)
                val readFile = File(Environment.getExternalStorageDirectory(), DEVICE_UUID_FILE_NAME)
                // Returns null when the storage root or the file is missing, and any read, decrypt
                // or parse error is logged and also yields null.
                return if (file.exists() && readFile.exists()) {
                    FileReader(readFile).use { fr ->
                        val builder = StringBuilder()
                        val buffer = CharArray(100)
                        var count = 0
                        // read returns -1 at end of file, which ends the loop, and count says how
                        // much of the 100-char buffer holds new text.
                        while (fr.read(buffer).also { count = it } > 0) {
                            builder.append(buffer, 0, count)
                        }

                        val decodeString = builder.toString()
                        // Parsing and re-printing checks that the decrypted text is a UUID and
                        // returns it in canonical lowercase form.
                        UUID.fromString(EncryptUtils.decryptDES(decodeString, KEY)).toString()
                    }
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "recoverDeviceUuidFromSD failure", e)
            }

            return null
        }

        private fun saveDeviceUuidToSD(uuid: String) {
            val externalPath = Environment.getExternalStorageDirectory().absolutePath
            val file = File(externalPath, DEVICE_UUID_FILE_NAME)
            // An existing file is left untouched, so the first saved UUID is kept.
            if (!file.exists()) {
                try {
                    val os = FileOutputStream(file)
                    OutputStreamWriter(os, StandardCharsets.UTF_8).use { writer ->
                        writer.write(uuid)
                        writer.flush()
                        Log.i(TAG, "saveDeviceUuidToSD: " + file.path)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "saveDeviceUuidToSD failure", e)
                }

            }
        }
    }

    private fun uniquePsuedoIDs(): UUID {
        var sId = "serial"
        // Because % binds tighter than +, each property adds only the last digit of its length,
        // appended as text: a 12-character BOARD adds "2", so the result is "35" plus 13 digits,
        // 15 characters in all.
        val sIDs = "35" + Build.BOARD.length % 10 +
                Build.BRAND.length % 10 +
                Build.CPU_ABI.length % 10 +
                Build.DEVICE.length % 10 +
                Build.DISPLAY.length % 10 +
                Build.HOST.length % 10 +
                Build.ID.length % 10 +
                Build.MANUFACTURER.length % 10 +
                Build.MODEL.length % 10 +
                Build.PRODUCT.length % 10 +
                Build.TAGS.length % 10 +
                Build.TYPE.length % 10 +
                Build.USER.length % 10

        try {
            sId = Build::class.java.getField("SERIAL").get(null).toString()
            // Each Int hash is widened to Long with sign extension, so a negative hash fills the
            // upper 32 bits with ones.
            return UUID(sIDs.hashCode().toLong(), sId.hashCode().toLong())
        } catch (e: Exception) {
            // If reading SERIAL fails, sId keeps "serial", so the UUID varies only through the
            // build digits.
            return UUID(sIDs.hashCode().toLong(), sId.hashCode().toLong())
        }

    }

}
