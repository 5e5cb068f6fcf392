/*
 * Opens the cached body for a URL from a directory laid out like OkHttp's disk cache. There, the
 * entry key is the MD5 hex of the URL's UTF-8 bytes, and the metadata and body files end in .0 and
 * .1. getCacheFile returns null when the URL is empty, when either file is missing, or when
 * reading fails. Otherwise the caller owns the returned stream and must close it.
 */
package prod.apptest.com.webview.utils

import android.text.TextUtils

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.io.InputStream

import okio.ByteString.Companion.encodeUtf8
import okio.GzipSource
import okio.buffer
import okio.source

open class OKHttpFile {
    companion object {
        private const val ENTRY_METADATA = 0
        private const val ENTRY_BODY = 1

        @JvmStatic
        fun getCacheFile(parentFile: File, url: String?): InputStream? {
            if (TextUtils.isEmpty(url)) return null

            // For a URL whose MD5 hex is k, the files read are k.0 and k.1 under parentFile.
            val key = url!!.encodeUtf8().md5().hex()
            val metadataFile = File(parentFile.absolutePath, "$key.$ENTRY_METADATA")
            val bodyFile = File(parentFile.absolutePath, "$key.$ENTRY_BODY")


            if (metadataFile.exists() && bodyFile.exists()) {
                try {
                    var isGzip = false
                    val reader = BufferedReader(FileReader(metadataFile), 1024)
                    while (true) {
                        val line = reader.readLine() ?: break
                        // Any metadata line holding both Content-Encoding and gzip marks the body
                        // as gzip, and the scan stops at the first such line. With no such line,
                        // the raw body file is returned.
                        if (line.contains("Content-Encoding") && line.contains("gzip")) {
                            isGzip = true
                            break
                        }
                    }
                    reader.close()
                    val fis = FileInputStream(bodyFile)
                    // For gzip bodies the stream is decoded, so the caller receives plain bytes.
                    if (isGzip) {
                        // Read the body through a buffered gzip-decoding source exposed as an InputStream
                        return GzipSource(fis.source()).buffer().inputStream()
                    }

                    return fis
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }
            return null
        }
    }
}
