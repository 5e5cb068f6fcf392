/*
 * Each instance starts with the same 20 extensions; addExtension and removeExtension return the
 * instance, so calls can be chained.
 */
package prod.apptest.com.webview.config

/** The file extensions whose GET requests go through the web cache. */
class CacheExtensionConfig {
    private val extensions = hashSetOf(
        "html", "htm", "js", "css", "ico", "png", "jpg", "jpeg", "gif", "bmp", "webp", "svg",
        "ttf", "otf", "woff", "woff2", "eot", "swf", "txt", "xml"
    )

    fun addExtension(extension: String): CacheExtensionConfig {
        // lowercase() ignores the locale, so "PNG" is stored as "png" and canCache("Png") matches
        // it.
        extensions.add(extension.lowercase())
        return this
    }

    fun removeExtension(extension: String): CacheExtensionConfig {
        extensions.remove(extension.lowercase())
        return this
    }

    fun canCache(extension: String?): Boolean = extension != null && extension.lowercase() in extensions
}
