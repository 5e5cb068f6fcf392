/*
 * Builder gathers the settings, and the constructor turns them into one OkHttp client backed by a
 * disk Cache. BaseActivity's web view client reaches interceptRequest through
 * WebViewCacheInterceptorInst; fetch returns a response to serve, or null to hand the request back
 * to the web view. In FORCE mode a non-null result of OKHttpFile.getCacheFile is served before any
 * network call. Without that hit, OkHttp fetches the resource and its cache follows the server's
 * headers.
 */
package prod.apptest.com.webview

import android.content.Context
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import prod.apptest.com.api.RetrofitClient
import prod.apptest.com.utils.LogUtils
import prod.apptest.com.webview.config.CacheExtensionConfig
import prod.apptest.com.webview.utils.OKHttpFile
import java.io.File
import java.util.concurrent.TimeUnit

/** Fetches the web view's cacheable GET resources through an OkHttp disk cache. */
class WebViewCacheInterceptor(builder: Builder) {
    /**
     * Builder fields are copied once here, so setters called later leave this interceptor
     * unchanged.
     */
    private val cachePath = builder.cachePath
    private val extensionConfig = builder.extensionConfig
    private val cacheType = builder.cacheType
    private val debug = builder.debug
    private val cache = Cache(cachePath, builder.cacheSize)
    private val client = OkHttpClient.Builder()
        .cache(cache)
        .connectTimeout(builder.connectTimeoutSecond, TimeUnit.SECONDS)
        .readTimeout(builder.readTimeoutSecond, TimeUnit.SECONDS)
        .build()

    class Builder(context: Context) {
        internal var cachePath = File(context.cacheDir, "web_view_cache")
        // 100 × 1024 × 1024 = 104,857,600 bytes; the L keeps the product a Long.
        internal var cacheSize = 100L * 1024 * 1024
        internal var connectTimeoutSecond = 20L
        internal var readTimeoutSecond = 20L
        internal var extensionConfig = CacheExtensionConfig()
        internal var cacheType = CacheType.NORMAL
        internal var debug = false

        fun setCachePath(file: File) = apply { cachePath = file }
        fun setCacheSize(size: Long) = apply { cacheSize = size }
        fun setConnectTimeoutSecond(seconds: Long) = apply { connectTimeoutSecond = seconds }
        fun setReadTimeoutSecond(seconds: Long) = apply { readTimeoutSecond = seconds }
        fun setCacheExtensionConfig(config: CacheExtensionConfig) = apply { extensionConfig = config }
        fun setCacheType(type: CacheType) = apply { cacheType = type }
        fun setDebug(on: Boolean) = apply { debug = on }
    }

    fun loadUrl(webView: WebView, url: String?) {
        if (url != null) webView.loadUrl(url)
    }

    /**
     * Only GET is handled, compared ignoring case; other methods return null, so the web view
     * sends them itself.
     */
    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? =
        if (request.method.equals("GET", true)) fetch(request.url.toString(), request.requestHeaders) else null

    fun interceptRequest(url: String?): WebResourceResponse? = url?.let { fetch(it, emptyMap()) }

    fun clearCache() = cache.evictAll()

    private fun fetch(url: String, headers: Map<String, String>?): WebResourceResponse? {
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (!url.startsWith("http") || !extensionConfig.canCache(extension)) return null
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        if (cacheType == CacheType.FORCE) {
            OKHttpFile.getCacheFile(cachePath, url)?.let {
                if (debug) LogUtils.d("web cache hit: {}", url)
                return WebResourceResponse(mimeType, "UTF-8", it)
            }
        }
        return try {
            val request = Request.Builder().url(url)
            // The page's headers go on first, then the shared user agent replaces any User-Agent
            // among them.
            headers?.forEach { (name, value) -> request.header(name, value) }
            RetrofitClient.getUserAgent()?.let { request.header("User-Agent", it) }
            // A blocking call; the web view calls shouldInterceptRequest off the main thread.
            val response = client.newCall(request.build()).execute()
            val body = response.body ?: return null
            // The web view takes one value per name, so repeated headers are joined, e.g. two
            // Set-Cookie headers become "a=1,b=2".
            val responseHeaders = response.headers.toMultimap().mapValues { it.value.joinToString(",") }
            if (debug) LogUtils.d("web cache fetched {}: {}", url, response.code)
            // A Content-Type of "text/html; charset=utf-8" yields "text/html" when the extension
            // has no known type; an empty reason phrase, as HTTP/2 gives, becomes "OK" because the
            // constructor rejects an empty one.
            WebResourceResponse(
                mimeType ?: body.contentType()?.let { "${it.type}/${it.subtype}" }, "UTF-8",
                response.code, response.message.ifEmpty { "OK" }, responseHeaders, body.byteStream()
            )
        } catch (e: Exception) {
            // Logged with the URL and the stack trace; null lets the web view load the resource
            // itself.
            LogUtils.w("web cache fetch failed: {}", url, e)
            null
        }
    }
}
