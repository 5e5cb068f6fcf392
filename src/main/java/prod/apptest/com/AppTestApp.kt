/*
 * Sets up the application process. On attach, each non-main process gets its own WebView data
 * directory, and a stuck WebView lock file is cleared. In onCreate, manifest meta-data is read
 * into companion fields, preference key names are built, and cached routes are wiped when the app
 * version changes. onCreate also sets the HTTP user agent, the WebView cache interceptor and the
 * optional attribution SDKs. The companion object holds process-wide state read elsewhere. The
 * preference helpers need preferences and the four key fields, so they work only after onCreate
 * has assigned them.
 */
package prod.apptest.com

import tracking.ActivityTracker
import tracking.AdjustListener
import loading.LoadingConfig
import globals.GlobalConfig
import prod.apptest.com.api.RetrofitClient
import prod.apptest.com.api.modal.Domain
import prod.apptest.com.utils.Calculation
import prod.apptest.com.utils.DeviceUuidFactory
import prod.apptest.com.utils.LogUtils
import prod.apptest.com.utils.StringUtil

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.appsflyer.AppsFlyerLib
import com.fm.openinstall.OpenInstall
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hjq.toast.ToastUtils

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import prod.apptest.com.webview.CacheType
import prod.apptest.com.webview.WebViewCacheInterceptor
import prod.apptest.com.webview.WebViewCacheInterceptorInst
import prod.apptest.com.webview.config.CacheExtensionConfig
import prod.apptest.com.net.Listinfo

class AppTestApp : Application() {
    lateinit var preferences: SharedPreferences
    lateinit var appInfo: ApplicationInfo

    companion object {
        /**
         * Stays "0" when the meta-data entry is missing; onCreate treats "0" or a blank value as
         * no key and skips OpenInstall pre-init.
         */
        var openInstallKey = "0"
        var agentName: String? = null
        @JvmField
        var deviceType: Int = 1
        @JvmField
        val cleanUrls = HashSet<String>()
        /**
         * The four key names below stay null until onCreate builds them from the merchant name;
         * every preference helper passes them to SharedPreferences.
         */
        var cacheKey: String? = null
        var domainRouteAccessKey: String? = null
        var lastUrlKey: String? = null
        var lastUrlAccessKey: String? = null
        @JvmField
        var instance: AppTestApp? = null
        var updateUrl: String? = null
        @JvmField
        var appNames: String? = null
        @JvmField
        var merchant: String? = null
        @JvmField
        var merchantUrl: String? = null
        @JvmField
        var version: String? = null
        @JvmField
        var backupDomain: String? = null
        /**
         * True only when the isSingleLine meta-data value is exactly 1.
         */
        var singleLine: Boolean = false
        var affiliateCode: String? = null
        var appsFlyerKey : String = "0"
        var adjustAppToken : String = "0"

        fun addCleanUrl(url: String){
            cleanUrls.add(RetrofitClient.getCleanURL(url, true));
        }

        /**
         * Puts "_" between arguments but not after the last, so ("cache", "abc", "lastUrl") gives
         * "cache_abc_lastUrl"; a null argument appends "null", and no arguments give an empty
         * string.
         */
        fun joinWithUnderscore(vararg strings: String?): String {
            val builder = StringBuilder()
            for (i in strings.indices) {
                builder.append(strings[i])
                if (i != strings.size - 1) {
                    builder.append("_")
                }
            }
            return builder.toString()
        }
        /**
         * Does nothing when the lock file for this suffix is missing. If a lock can be taken and
         * released, the file is left alone. If tryLock throws, or returns null because another
         * process holds it (the assignment to a non-null FileLock then throws), the catch deletes
         * the file and recreates it empty.
         */
        fun checkWebViewDataLock(context: Context, suffix: String) {
            val lockPath = "${context.dataDir.absolutePath}/app_webview$suffix/webview_data.lock"
            val lockFile = File(lockPath)
            if (!lockFile.exists()) return
            try {
                RandomAccessFile(lockFile, "rw").use {
                    val fileLock: FileLock = it.channel.tryLock()
                    fileLock.close()
                }
            } catch (e: Exception) {
                // 锁被占用时删除锁文件
                if (lockFile.exists() && lockFile.delete()) {
                    // 重新创建锁文件
                    try {
                        // Only reached when the delete succeeded, and creates the file again only
                        // if nothing recreated it in between.
                        if (!lockFile.exists()) {
                            lockFile.createNewFile()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Runs before onCreate, and only on API 28 and up where setDataDirectorySuffix exists; the
     * suffix must be set before any WebView is created in this process.
     */
    override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                //WebView 多进程数据目录隔离
                var suffix = ""
                var processName: String? = null
                val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
                // Finds this process's name by matching its pid in the running-process list.
                for (info in manager.runningAppProcesses) {
                    if (info.pid == Process.myPid()) {
                        processName = info.processName
                        break
                    }
                }
                // The main process keeps the default directory and an empty suffix. Any other
                // process, e.g. "pkg:remote", gets directory app_webview_pkg:remote, which is the
                // path checkWebViewDataLock then inspects.
                if (!TextUtils.equals(context.packageName, processName)) { //判断不等于默认进程名称
                    // If no pid matched, the name is still null, so the package name becomes the
                    // suffix.
                    if (TextUtils.isEmpty(processName)) {
                        processName = context.packageName
                    }
                    WebView.setDataDirectorySuffix(processName!!)
                    suffix = "_$processName"
                }
                checkWebViewDataLock(context, suffix)
            } catch (e: Exception) {
                LogUtils.e("webview setDataDirectorySuffix failure", e)
            }
        }
    }

    /**
     * Saves the list as JSON under cacheKey and the save time in milliseconds under
     * domainRouteAccessKey; a null list is stored as the JSON text null.
     */
    fun saveDomainRoutes(domainRoutes: List<Domain>?) {
        preferences.edit().putString(cacheKey, Gson().toJson(domainRoutes)).apply()
        val nowTime: Long = Date().time
        preferences.edit().putLong(domainRouteAccessKey, nowTime).apply()
    }

    /**
     * isPut stamps the current time. An empty url then overwrites that stamp with -1, so clearing
     * the URL also clears its access time. The url itself is stored either way.
     */
    fun saveLastUrl(url: String, isPut: Boolean) {
        if (isPut) {
            val nowTime: Long = Date().time
            preferences.edit().putLong(lastUrlAccessKey, nowTime).apply()
        }
        if (StringUtil.isEmpty(url)) {
            preferences.edit().putLong(lastUrlAccessKey, -1).apply()
        }
        preferences.edit().putString(lastUrlKey, url).apply()
    }

    /**
     * Parses what saveDomainRoutes wrote; a missing entry or a stored null parses to null and
     * becomes an empty list.
     */
    fun getDomainRoute(): List<Domain> =
        Gson().fromJson<List<Domain>>(preferences.getString(cacheKey, null), object : TypeToken<List<Domain>>() {}.type)
            ?: emptyList()

    fun getLastUrl(): String = preferences.getString(lastUrlKey, "") ?: ""

    /**
     * -1 means no access time: never stamped, or the last URL was cleared.
     */
    fun getAccessLastUrl(): Long = preferences.getLong(lastUrlAccessKey, -1L)

    fun setAPIURL(url: String) = RetrofitClient.setBaseURL(url)

    fun getServerURL(): String = getLastUrl()

    /**
     * Keeps the existing access time unless the URL is empty.
     */
    fun setserverURL(url: String) = saveLastUrl(url, false)

    /** Stores when the server was chosen, given as "yyyy-MM-dd kk:mm:ss". */
    fun setTimes(time: String) {
        // Throws when the text does not match Calculation.TIME_PATTERN; parsing uses the device's
        // default time zone.
        val at = SimpleDateFormat(Calculation.TIME_PATTERN, Locale.US).parse(time)!!.time
        preferences.edit().putLong(lastUrlAccessKey, at).apply()
    }

    fun setListinfo(data: Listinfo) = saveDomainRoutes(data.value.domainList)

    val config: LoadingConfig

    /**
     * Defaults built at construction. onCreate later overrides showLoading, loadingType, width and
     * touchOutside before handing the object to GlobalConfig.
     */
    init {
        config = LoadingConfig().apply {
            showLoading = true
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            durationMs = -1
            touchOutside = true
            loadingText = "加载中..."
            successText = "加载成功"
        }
    }

    var webView: WebView? = null

    override fun onCreate() {
        instance = this
        super.onCreate()

        appInfo = try {
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtils.e("Load build args failed", e)
            return
        }
        config.showLoading = false
        config.loadingType = 0
        config.width = ViewGroup.LayoutParams.MATCH_PARENT

        config.touchOutside = true // 允许穿透
        GlobalConfig.loadingConfig = config

        preferences =
            getSharedPreferences(getString(R.string.CACHE_NAME), MODE_PRIVATE)

        // Each value comes from manifest meta-data; a missing string entry becomes null.
        appNames = appInfo.metaData.getString("appName")
        merchant = appInfo.metaData.getString("merchant")
        merchantUrl = appInfo.metaData.getString("merchant_url")
        version = appInfo.metaData.getString("version")
        backupDomain = appInfo.metaData.getString("backupDomain")
        singleLine = 1 == appInfo.metaData.getInt("isSingleLine", 0)
        // Lowercases, trims, then removes only the first underscore: "_ABC_1 " becomes "abc_1".
        affiliateCode = appInfo.metaData.getString("affiliateCode", "")?.lowercase(Locale.getDefault())?.trim()?.replaceFirst("_", "")

        // The value "0" counts as no affiliate code.
        if(affiliateCode=="0"){
            affiliateCode=""
        }

        //AppsFlyer 的 Key
        appsFlyerKey = appInfo.metaData.getString("APPSFLYER_KEY","0")
        //adjust 的 Token
        adjustAppToken = appInfo.metaData.getString("ADJUST_APP_TOKEN","0")

        //OpenInstall 的 Key
        openInstallKey = appInfo.metaData.getString("com.openinstall.APP_KEY","0")

        // Defaults to 1 when the device entry is absent.
        deviceType = appInfo.metaData.getInt("device",1)

        agentName = appInfo.metaData.getString("AGENT_NAME")

        //取到url
        appNames = merchant
        // appNames was just replaced by merchant, so the update host label and all four preference
        // keys below use the merchant value.
        updateUrl = "https://" + appNames + ".www.update-host.example/api/app/latest?os=android"

        LogUtils.tag = "TCG_log"
        LogUtils.d("applicationId={}, packageName={}","prod.app_demo.com",
            applicationContext.packageName
        )

        LogUtils.d("merchantValue={}",merchant)
        LogUtils.d("merchant_urlValue={}",merchantUrl)
        LogUtils.d("merchant_appnames={}", appNames)
        LogUtils.d("getupdata={}",updateUrl)
        LogUtils.d("backupDomain={}",backupDomain)
        LogUtils.d("affiliateCode={}",affiliateCode)
        LogUtils.d("device={}",deviceType)
        DeviceUuidFactory(this)
        // The object built on the previous line is not kept; only the companion uuid is read.
        val uuid = DeviceUuidFactory.uuid.toString()
        LogUtils.d("UUID={}",uuid)

        //Agent
        val oldUserAgent = RetrofitClient.getUserAgent()
        var webViewUA: String
        // Falls back to the JVM http.agent property when the WebView default agent cannot be read.
        try {
            webViewUA = WebSettings.getDefaultUserAgent(this)
        } catch (e: Exception) {
            webViewUA = System.getProperty("http.agent")
        }
        val sb = StringBuilder()
        for (c in webViewUA){
            if (c.code > 31 && c.code < 127)
                sb.append(c)
            else
                sb.append(String.format("\\u%04x", c.code))
        }
        webViewUA = sb.toString()
        webViewUA = webViewUA.replace("; wv","; xx-xx")

        // Result is the escaped WebView agent, then /brand, the shell version and the device UUID.
        RetrofitClient.setUserAgent(webViewUA +
                "/${Build.BRAND}" +
                " AppShellVer:" + version + " UUID/" + uuid)

        //Toast配置
        ToastUtils.init(this)
        ToastUtils.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, resources.getDimensionPixelSize(R.dimen.hint_y_bottom))
        ToastUtils.setView(R.layout.hint_text)

        // For merchant "abc" these are cache_abc_domainRoute, access_abc_domainRoute,
        // cache_abc_lastUrl and access_abc_lastUrl; they must exist before the reset below calls
        // the preference helpers.
        cacheKey = joinWithUnderscore("cache", appNames!!, "domainRoute")
        domainRouteAccessKey = joinWithUnderscore("access", appNames!!, "domainRoute")
        lastUrlKey = joinWithUnderscore("cache", appNames!!, "lastUrl")
        lastUrlAccessKey = joinWithUnderscore("access", appNames!!, "lastUrl")
        //版本校验
        val appInfoVersion = version
        val lastHttpCacheVersion = preferences.getString("VERSION", "")!!
        // On a first run or any version change, the saved routes and last URL are emptied so
        // entries from another version are not reused; saveDomainRoutes still stamps the current
        // time.
        if (StringUtil.isEmpty(lastHttpCacheVersion) || appInfoVersion != lastHttpCacheVersion) {
            saveDomainRoutes(emptyList())
            saveLastUrl("", false)
        }
        preferences.edit().putString("VERSION", appInfoVersion).apply()

        //WebView 缓存并设置拦截
        val extensionConfig = CacheExtensionConfig()
        extensionConfig.addExtension("json")
            .removeExtension("html")
            .removeExtension("htm")
            .removeExtension("swf")
        val builder: WebViewCacheInterceptor.Builder =
            WebViewCacheInterceptor.Builder(this)
        // Disk cache of 100 MiB under cacheDir, with 15-second connect and read timeouts.
        builder.setCachePath(File(this.cacheDir, "web_view_cache"))
            .setCacheSize(100 * 1024 * 1024)
            .setConnectTimeoutSecond(15)
            .setReadTimeoutSecond(15)
            .setCacheExtensionConfig(extensionConfig)
            .setCacheType(CacheType.FORCE)
            .setDebug(true)
        WebViewCacheInterceptorInst.getInstance().init(builder)

        // 设置 AppFlyer
        if(appsFlyerKey!="0")
        {
            // Runs only when a key was set in meta-data; the key is trimmed before use.
            AppsFlyerLib.getInstance().init(appsFlyerKey.trim(),null, this)
            AppsFlyerLib.getInstance().start(this)
        }

        // 设置 adjust
        if(adjustAppToken!="0")
        {
            try {
                val appToken =adjustAppToken.trim()
                // Production environment. One AdjustListener type receives both attribution
                // changes and session successes. The activity tracker is registered only if
                // Adjust.onCreate did not throw, because any exception skips the rest of the
                // block.
                val adjustConfig = AdjustConfig(this, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION)
                adjustConfig.setLogLevel(LogLevel.WARN) // 修改日志等级
                adjustConfig.setOnAttributionChangedListener(AdjustListener(this));
                adjustConfig.setOnSessionTrackingSucceededListener(AdjustListener(this));
                Adjust.onCreate(adjustConfig)
                registerActivityLifecycleCallbacks(ActivityTracker())
            } catch (e: Exception) { }
        }

        //OpenInstall
        if (openInstallKey.isNotBlank() && openInstallKey != "0") {
            // Requires a non-blank key other than "0"; only pre-initialisation happens here.
            LogUtils.d("OpenInstall.preInit: {}",openInstallKey)
            //OpenInstall 预初始化
            OpenInstall.preInit(applicationContext);
        }

        //OPPO 设备停止 FinalizerWatchdogDaemon
        val model: String = Build.MODEL
        // When the device model contains the checked brand text, this uses reflection to call the
        // superclass stop method on the finalizer watchdog daemon's INSTANCE. Any failure, such as
        // a missing class, method or field, is printed and ignored.
        if (!TextUtils.isEmpty(model) && model.contains("OPPO")) {
            try {
                val daemonCls: Class<*> = Class.forName("java.lang.Daemons\$FinalizerWatchdogDaemon")
                val superCls: Class<*>? = daemonCls.getSuperclass()
                val stopMethod = superCls!!.getDeclaredMethod("stop")
                stopMethod.isAccessible = true
                val instanceField = daemonCls.getDeclaredField("INSTANCE")
                instanceField.isAccessible = true
                stopMethod.invoke(instanceField.get(null))
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
    }
}
