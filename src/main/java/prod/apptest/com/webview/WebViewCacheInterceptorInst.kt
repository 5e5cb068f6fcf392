/*
 * Every method forwards to the interceptor built by the latest init call; without one, loadUrl
 * loads directly, interceptRequest returns null and clearCache does nothing.
 */
package prod.apptest.com.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/** The app's one WebViewCacheInterceptor; before init() it lets the web view do its own loading. */
class WebViewCacheInterceptorInst private constructor() {
    private var interceptor: WebViewCacheInterceptor? = null

    fun init(builder: WebViewCacheInterceptor.Builder) {
        interceptor = WebViewCacheInterceptor(builder)
    }

    fun loadUrl(webView: WebView, url: String?) {
        // The elvis branch runs only when no interceptor exists, because the forwarded call
        // returns Unit; a null url loads nothing either way.
        interceptor?.loadUrl(webView, url) ?: url?.let { webView.loadUrl(it) }
    }

    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? = interceptor?.interceptRequest(request)

    fun interceptRequest(url: String?): WebResourceResponse? = interceptor?.interceptRequest(url)

    fun clearCache() {
        interceptor?.clearCache()
    }

    companion object {
        private val instance = WebViewCacheInterceptorInst()

        @JvmStatic
        fun getInstance() = instance
    }
}
