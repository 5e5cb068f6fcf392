/*
 * Hosts the app's main web page. On creation it starts a line-check task, reopens a URL saved
 * within the last day, and starts OpenInstall unless its key is "0". Each task reports its result
 * to loadUrl, which builds the page address with the affiliate code and opens it through
 * currentUrl and openPage. An empty result, or a lost network reported to refreshOnNetworkChange,
 * opens a non-cancelable retry dialog whose button runs the task again. retryDialogShown and the
 * shared networkErrorShown flag keep the dialog and the restored-network toast from repeating.
 */
package prod.apptest.com.activity

import base.BaseActivity

import android.content.DialogInterface
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog

import com.fm.openinstall.OpenInstall
import com.hjq.toast.ToastUtils

import java.util.Date
import java.util.concurrent.CountDownLatch

import prod.apptest.com.AppTestApp
import prod.apptest.com.R
import prod.apptest.com.service.ChooseLineTask
import prod.apptest.com.service.SingleLineTask
import prod.apptest.com.utils.DeviceUuidFactory
import prod.apptest.com.utils.LogUtils
import prod.apptest.com.utils.StringUtil

class X5_Activity : BaseActivity() {

    companion object {
        @JvmField
        var networkErrorShown = false
    }

    @JvmField
    var savedUrl: String? = null

    @JvmField
    var retryDialogShown: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun getContentViewId(): Int {
        return R.id.web_container
    }

    override fun isDebugMode(): Boolean = AppTestApp.singleLine

    override fun isTitleBarEnabled(): Boolean = true

    override fun isFullScreenAllowed(): Boolean = true

    override fun isAnimationEnabled(): Boolean = false

    override fun isSwipeRefreshEnabled(): Boolean = true

    override fun isKeepScreenOn(): Boolean = true

    override fun isCacheEnabled(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The task starts before super.onCreate, and this latch is counted down only after that
        // call returns. The same latch is passed on to loadUrl and the retry dialog, so a retry
        // reuses a latch that is already released.
        val latch = CountDownLatch(1)

        savedUrl = AppTestApp.instance!!.preferences.getString(AppTestApp.lastUrlKey, "")
        checkConnectivity(latch)
        super.onCreate(savedInstanceState)
        latch.countDown()

        // 检查已保存URL是否可用
        if (StringUtil.isNotEmpty(savedUrl)) {
            val lastAccessTime = AppTestApp.instance!!.preferences.getLong(AppTestApp.lastUrlAccessKey, -1L)
            val currentTime = Date().time
            // An access 23 hours ago reuses the saved URL; one 25 hours ago drops it.
            if (lastAccessTime != -1L && (currentTime - lastAccessTime) < DateUtils.DAY_IN_MILLIS) { // 24小时内
                val code = AppTestApp.affiliateCode
                // With savedUrl "S" and affiliate code "A" this opens
                // S/m/index.html?affiliateCode=A. Here the code is appended as plain text, not
                // through Uri encoding as in loadUrl.
                val adjustedUrl = "$savedUrl/m/index.html" +
                        if (StringUtil.isNotEmpty(code)) "?affiliateCode=$code" else ""
                isLoadingDone = false
                currentUrl = adjustedUrl
                // onCreate and loadUrl open a page the same way: clear isLoadingDone, set
                // currentUrl, then call openPage.
                openPage()
            } else {
                savedUrl = null // 过期URL
            }
        }
        if (AppTestApp.openInstallKey != "0") {
            // 初始化OpenInstall
            LogUtils.d("OpenInstall.init")
            OpenInstall.init(applicationContext)
        }
    }

    /**
     * singleLine picks the task: SingleLineTask or ChooseLineTask; both report to loadUrl with the
     * same latch.
     */
    fun checkConnectivity(latch: CountDownLatch) {
        if (AppTestApp.singleLine) {
            SingleLineTask(this, latch) { loadUrl(it, latch) }.execute()
        } else {
            ChooseLineTask(this, latch) { loadUrl(it, latch) }.execute()
        }
    }

    fun loadUrl(result: String?, latch: CountDownLatch) {
        if (StringUtil.isEmpty(result)) {
            showRetryDialog(latch)
            return
        }

        // A result equal to the saved URL is skipped because onCreate has already opened it. After
        // expiry savedUrl is null, so any non-empty result goes through.
        if (result == savedUrl) return // 避免重复加载相同URL

        // In single-line mode the result is used as the full page address; otherwise the mobile
        // index path is appended.
        val baseUrl = if (AppTestApp.singleLine) result else "$result/m/index.html"
        val adjustedUrl = AppTestApp.affiliateCode?.let { code ->
            if (code.isNotBlank()) {
                val uri = Uri.parse(baseUrl)
                // The query is cleared and rebuilt so that an existing affiliateCode is replaced
                // in place. For example, base?a=1&affiliateCode=old with code X becomes
                // base?a=1&affiliateCode=X, and base?a=1 becomes base?a=1&affiliateCode=X. Each
                // name is written once with its first value, so repeated parameters collapse.
                val builder = uri.buildUpon().clearQuery()
                val queryName = uri.queryParameterNames
                var codeExists = false
                for (name in queryName) {
                    val param = uri.getQueryParameter(name)
                    if (name == "affiliateCode") {
                        builder.appendQueryParameter(name, code)
                        codeExists = true
                    } else {
                        builder.appendQueryParameter(name, param)
                    }
                }
                if (!codeExists) {
                    builder.appendQueryParameter("affiliateCode", code)
                }

                builder.build().toString()
            } else {
                baseUrl
            }
        } ?: baseUrl

        isLoadingDone = false
        currentUrl = adjustedUrl
        openPage()
    }

    fun showRetryDialog(latch: CountDownLatch) {
        // retryDialogShown keeps a second retry dialog away while one is open; Retry clears it.
        if (isFinishing || retryDialogShown) return

        retryDialogShown = true
        DeviceUuidFactory(this)
        val deviceInfoStr = DeviceUuidFactory.uuid.toString()
        // The track id joins a random number from 100 to 10000 with the first and last four
        // characters of the device UUID string, such as 4821-1a2b-9f0e. The constructed factory is
        // not kept; only its companion uuid is read.
        val head = deviceInfoStr.substring(0, 4)
        val last = deviceInfoStr.substring(deviceInfoStr.length - 4)
        val trackId = "${(100..10000).random()}-$head-$last"
        LogUtils.i("user retry test line, trackId: $trackId")
        val builder = AlertDialog.Builder(this)
        // Dialog parameters: icon, title, message, cancelable flag and the retry button
        builder.setIcon(android.R.drawable.ic_delete)
        builder.setTitle(resources.getString(R.string.msg_load_error_simple))
        builder.setMessage("${resources.getString(R.string.af_err_network)} ($trackId)")
        // Not cancelable, so the dialog can only be closed through Retry, which reruns
        // checkConnectivity with the same latch.
        builder.setCancelable(false)
        val retryListener = DialogInterface.OnClickListener { _, _ ->
            retryDialogShown = false
            checkConnectivity(latch)
        }
        builder.setPositiveButton(getText(R.string.msg_retry), retryListener)
        builder.create().show()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape turns full screen on and any other orientation turns it off; refreshLayout
        // runs in both cases.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        refreshLayout()
    }

    override fun refreshOnNetworkChange(hasNetwork: Boolean) {
        loadingIndicator.hide()
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
        val networkInfo = connectivityManager?.activeNetworkInfo

        // A missing ConnectivityManager, or no connected or connecting network, counts as lost.
        // The flag is cleared so the next restore is announced, and the retry dialog gets a latch
        // whose count is already zero.
        if (networkInfo?.isConnectedOrConnecting != true) {
            networkErrorShown = false
            handler.post { LogUtils.w("Network lost") }
            showRetryDialog(CountDownLatch(0))
        }

        // Once a restore has been announced, further calls stop here until the lost branch above
        // clears the flag.
        if (networkErrorShown) return

        if (hasNetwork) {
            networkErrorShown = true
            ToastUtils.show(resources.getText(R.string.network_restored))
            loadingIndicator.apply {
                setFakeProgress(2)
                setMessage(resources.getText(R.string.start_loading))
                show()
            }
            window.setBackgroundDrawableResource(R.color.white)
            if (AppTestApp.openInstallKey != "0") {
                OpenInstall.getInstall { data -> LogUtils.i("OpenInstall install data: {}", data) }
            }
        } else {
            handler.post { LogUtils.w("Network lost") }
            // If the lost branch above already opened the dialog, this call returns early because
            // retryDialogShown is set.
            showRetryDialog(CountDownLatch(0))
        }
    }
}
