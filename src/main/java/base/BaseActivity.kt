/*
 * Hosts one full-size web view in the container a subclass names; it is set up in onCreate and
 * torn down in onDestroy, and open boolean hooks tune the window and the web view first.
 * Navigations the page starts and its resource requests pass through WebViewCacheInterceptorInst,
 * and onPageFinished marks the page done and hides the loading dialog. openPage loads currentUrl,
 * which a subclass sets beforehand. Connectivity broadcasts reach refreshOnNetworkChange from
 * onCreate until onDestroy.
 */
package base

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import prod.apptest.com.api.RetrofitClient
import prod.apptest.com.dialog.LoadingIndicatorDialog
import prod.apptest.com.js.JSAndroid
import prod.apptest.com.webview.WebViewCacheInterceptorInst

/** A screen holding one web view, with window.Android, the web cache and connectivity changes. */
abstract class BaseActivity : AppCompatActivity() {
    lateinit var webView: WebView
    lateinit var loadingIndicator: LoadingIndicatorDialog
    /**
     * Posts through this handler run on the main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    var currentUrl: String? = null
    /**
     * Set by onPageFinished; nothing in this class resets it to false.
     */
    var isLoadingDone = false

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing manager or no active network counts as offline, so the hook gets false.
            val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
            refreshOnNetworkChange(manager?.activeNetworkInfo?.isConnected == true)
        }
    }

    abstract fun getLayoutId(): Int

    abstract fun getContentViewId(): Int

    open fun isDebugMode(): Boolean = false

    open fun isTitleBarEnabled(): Boolean = false

    open fun isFullScreenAllowed(): Boolean = false

    open fun isAnimationEnabled(): Boolean = true

    open fun isSwipeRefreshEnabled(): Boolean = false

    open fun isKeepScreenOn(): Boolean = false

    open fun isCacheEnabled(): Boolean = true

    /**
     * Called on the main thread for each connectivity broadcast; it does nothing unless
     * overridden.
     */
    open fun refreshOnNetworkChange(hasNetwork: Boolean) {}

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before the content view is set, so this comes first.
        if (!isTitleBarEnabled()) supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        if (isKeepScreenOn()) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(getLayoutId())
        loadingIndicator = LoadingIndicatorDialog(this)
        webView = WebView(this)
        // The web view is created in code and fills the container; a missing container id throws
        // here.
        findViewById<ViewGroup>(getContentViewId())!!.addView(
            webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // This switch is process-wide, so it affects every web view in the app.
        WebView.setWebContentsDebuggingEnabled(isDebugMode())
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Page text keeps its own size, whatever the system font scale.
            textZoom = 100
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // With caching off, every load goes to the network.
            cacheMode = if (isCacheEnabled()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_NO_CACHE
            // The same agent that RetrofitClient and the cache interceptor send, so pages and API
            // calls identify alike.
            userAgentString = RetrofitClient.getUserAgent()
        }
        webView.addJavascriptInterface(JSAndroid(this), "Android")
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Cancelling the navigation and reissuing it through loadUrl keeps links inside
                // this web view.
                WebViewCacheInterceptorInst.getInstance().loadUrl(view, request.url.toString())
                return true
            }

            // Null lets the web view load the resource itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                WebViewCacheInterceptorInst.getInstance().interceptRequest(request)

            override fun onPageFinished(view: WebView, url: String?) {
                isLoadingDone = true
                loadingIndicator.hide()
            }
        }
        webView.webChromeClient = WebChromeClient()
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    fun openPage() {
        WebViewCacheInterceptorInst.getInstance().loadUrl(webView, currentUrl)
    }

    fun refreshLayout() {
        findViewById<View>(getContentViewId())!!.requestLayout()
    }

    override fun onDestroy() {
        // Unregistered first, so no broadcast reaches the hook while the views are torn down.
        unregisterReceiver(connectivityReceiver)
        loadingIndicator.dismiss()
        webView.destroy()
        super.onDestroy()
    }
}
