/*
 * Hosts a WebView app shell whose page is loaded from a base URL chosen at run time by probing
 * candidate domains. Transform2 or isExist supply the candidates to Transform, each successful
 * probe posts to handler, and the first one handled while ischeck is false picks apiURL and calls
 * initView. initView wires the JavaScript bridges and client callbacks, loads the page, and starts
 * Updated to refresh the stored domain list. Bridge methods run on the WebView's JavaScript thread
 * and post UI work through mWebView.post. File uploads flow from ChromeClients through
 * uploadPicture, takePhoto or chooseAlbumPic to onActivityResult, which answers the pending
 * ValueCallback.
 */
package prod.apptest.com.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.hjq.toast.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import prod.apptest.com.AppTestApp;
import prod.apptest.com.R;
import prod.apptest.com.api.RetrofitClient;
import prod.apptest.com.api.SystemService;
import prod.apptest.com.dialog.LoadingIndicatorDialog;
import prod.apptest.com.net.HttpVolley;
import prod.apptest.com.net.Listinfo;
import prod.apptest.com.utils.AndroidBug5497Workaround;
import prod.apptest.com.utils.Calculation;
import prod.apptest.com.utils.LogUtils;
import prod.apptest.com.utils.StringUtil;
import prod.apptest.com.webview.WebViewCacheInterceptorInst;

public abstract class BaseNativeWebActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d("onCreate");
        // mStart stamps activity creation here; onPageStarted resets it for each page so load
        // times are measured per page.
        mStart = System.currentTimeMillis();
        super.onCreate(savedInstanceState);

        //注冊廣播
        registerMessageReceiver();
        mactivity = this;
        // mHttpVolley must exist before any probe, because Transform, Transform2 and Updated all
        // send their requests through it.
        mHttpVolley = new HttpVolley(this);
        // Sends an analytics event whose name comes from the subclass's getTag().
        MobclickAgent.onEvent(this, getTag());
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // The keyboard starts hidden, and when it opens the window resizes around it instead of
        // panning.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        String userAgent = RetrofitClient.getUserAgent();
        LogUtils.d("UserAgent= {}", userAgent);

        // The layout must be set before the findViewById calls below. getWebViewId() must name a
        // WebView in this layout, which must also hold the loading, webviewtext and webviewbutton
        // views.
        setContentView(getContentViewId());

        AndroidBug5497Workaround.assistActivity(this);
        dialog = new LoadingIndicatorDialog(this);
        mWebView = findViewById(getWebViewId());
        rl_loading = findViewById(R.id.loading);
        tvTest = findViewById(R.id.webviewtext);
        btnTest = findViewById(R.id.webviewbutton);
        // initSettings runs last because it needs mWebView. No page is loaded here; initView loads
        // one later, once a base URL is chosen.
        initSettings();
    }
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("hemly", "onPause");
        // pauseTimers and resumeTimers act on every WebView in the process, not only this one.
        mWebView.onPause();
        mWebView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("hemly", "onResume");
        mWebView.onResume();
        mWebView.resumeTimers();
    }
    private void clearCache() {
        // The true argument also removes cached files on disk, not only the in-memory cache.
        mWebView.clearCache(true);
    }


    @Override
    protected void onDestroy() {
        Log.d("hemly", "onDestroy");
        // Releases the WebView and the receiver registered in onCreate, then drops the photo
        // thread and handler references.
        mWebView.destroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        mThread = null;
        mHandler = null;
        super.onDestroy();
    }

    /**
     *處理回退事件
     */

    @Override
    public void onBackPressed() {

        Log.d("hemly", "onBackPressed()= "+mWebView.getUrl()+"  "+(mWebView.getUrl() == null ? 0 : mWebView.getUrl().length())+" apiURL="+apiURL);
        // Back first walks through WebView history. Only on the first page does it ask whether to
        // leave: the neutral button stays and the positive button finishes the activity.
        if (mWebView.canGoBack()) {
            Log.d("hemly", "webview2222= "+mWebView.getUrl());
            mWebView.goBack();

        } else {

            alertDialog = new AlertDialog.Builder(BaseNativeWebActivity.this)
                    .setTitle(getResources().getString(R.string.alertDialog1))
                    .setMessage(getResources().getString(R.string.alertDialog2))
                    .setNeutralButton(getResources().getString(R.string.alertDialog3), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.alertDialog4), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                            dialog.dismiss();
                        }
                    })
                    .create();
            // Non-cancelable, so back or an outside tap cannot dismiss it and one of the two
            // buttons must be chosen.
            alertDialog.setCancelable(false);
            alertDialog.show();

        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    //    for receive customer msg from jpush server
//    在onCreate()注冊廣播
    public void registerMessageReceiver() {
        // Listens only on the in-process local broadcast bus for MESSAGE_RECEIVED_ACTION.
        // onDestroy unregisters the same receiver object, so this must run once per instance.
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }


    /**
     * 啟動jumpurl
     * @param url
     */
    private void startAlipayActivity(String url) {
        try {
            // Parses an intent: or other URI string into an Intent. Clearing the component and
            // selector leaves the target to resolution by action, data and the BROWSABLE category,
            // so the string cannot name a specific class. Any failure, such as a malformed URI or
            // no matching activity, is printed and ignored.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //判斷文件夾是否存在
    public void isExist(String name){

        // The bundled app.json is always read into result first, because the missing-file branch
        // writes it out and parses it. The existing-file branch does not use it.
        try {
            //加載文檔讀取內容
            InputStream is = getAssets().open("app.json");
            // available() is taken as the full asset size, and a single read fills the buffer.
            int size = is.available();
            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // Convert the buffer into a string.
            result = new String(buffer, "utf8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        File file = new File(name);
        // name must be the path that openFileOutput(AppTestApp.appNames) writes to, that is
        // getFilesDir() plus that name, as Transform2 passes. Otherwise the existence test and the
        // read and write below refer to different files.
        if (!file.exists()) {

            Log.d("hemly","資料夾不存在!!!");

            //讀取assets中內容作為文字檔案初始化app
            String FILE_NAME = AppTestApp.appNames;
            FileOutputStream fos = null;
            try {
                // On first run the bundled list becomes the private stored copy. Later runs read
                // it from there, and Updated overwrites it.
                fos = openFileOutput(FILE_NAME, MODE_PRIVATE);
                fos.write(result.getBytes());
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

            //需整理成物件塞入listinfo中
            Listinfo data=new Gson().fromJson(result, Listinfo.class);
            //實際內容物件內容
            Log.d("hemly","資料夾不存在 data= "+data.getValue().getDomainList().get(0).getDomainName());

            //先讀取物件內的url
            for(int i=0;i<data.getValue().getDomainList().size();i++){

                if(data.getValue().getDomainList().get(i).getDomainName().indexOf("http")!=-1){
                    arrayList.add(data.getValue().getDomainList().get(i).getDomainName());

                }else{

                    //自動補上https headerURL
                    arrayList.add("https://"+data.getValue().getDomainList().get(i).getDomainName());
                }


            }
            Log.d("hemly","arrayList.get(j)= "+arrayList.get(0)+"/wps/system/domainRoute?device=1");

            SystemService apiService = RetrofitClient.getRetrofitInstance().create(SystemService.class);

            //開始測速arrayList裡面塞的server URL陣列
            for (int i = 0; i < arrayList.size(); i++) {
                // Probes every candidate at once, each on its own thread. Only successes report
                // back.
                Transform(arrayList.get(i));
            }

        } else {
            Log.d("hemly", "資料夾已存在");
            //表示已存在 從檔案讀取內容
            String FILE_NAME = AppTestApp.appNames;
            try {
                // The stored file is read in 1 KB chunks until EOF, checked as JSON, then mapped
                // to Listinfo. Any failure, including malformed JSON or an empty domain list
                // (get(0) throws), is caught and logged, and no probe starts.
                FileInputStream fis = openFileInput(FILE_NAME);
                byte[] buf = new byte[1024];
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int len;
                while ((len = fis.read(buf)) != -1) {
                    buffer.write(buf, 0, len);
                }
                fis.close();
                JSONObject json = new JSONObject(buffer.toString("UTF-8"));
                //需整理成物件塞入listinfo中
                Listinfo data=new Gson().fromJson(json.toString(), Listinfo.class);
                //實際內容物件內容
                Log.d("hemly","已存在 data= "+data.getValue().getDomainList().get(0).getDomainName());

                // Applies the same scheme normalisation as the first-run branch, this time to the
                // stored list.
                for(int i=0;i<data.getValue().getDomainList().size();i++){

                    if(data.getValue().getDomainList().get(i).getDomainName().indexOf("http")!=-1){
                        arrayList.add(data.getValue().getDomainList().get(i).getDomainName());

                    }else{
                        //自動補上https
                        arrayList.add("https://"+data.getValue().getDomainList().get(i).getDomainName());
                    }


                }


                //開始測速arrayList裡面塞的server URL陣列
                for (int i = 0; i < arrayList.size(); i++) {
                    Transform(arrayList.get(i));
                }

            } catch (Exception e) {
                e.printStackTrace();

                Log.e("hemly","error= "+e);
            }


        }
    }

    private Handler handlerse = new Handler();
    //由App開始先做Transform(String UrlSE),
    private void Transform(final String UrlSE) {

        // Each probe requests the base plus "/wps/system/domainRoute?device=1", so UrlSE should
        // have no trailing slash. The body is ignored: any success appends UrlSE to reportlist in
        // arrival order and posts what=1 to handler, which runs on the thread that built the
        // activity. Failures are dropped, so if every probe fails, initView is not reached.
        Log.d("hemly", "UrlSE= " + UrlSE);

        new Thread(new Runnable() {
            @Override
            public void run() {

                mHttpVolley.get(UrlSE+"/wps/system/domainRoute?device=1", new HttpVolley.VolleyCallback() {
                    @Override
                    public void onSuccessResponse(String result) {
                        try {

                            JSONObject json=new JSONObject();
                            json.put("url", UrlSE);
                            reportlist.add(UrlSE);
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            msg.obj = json;
                            handler.sendMessage(msg);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailResponse(String result) {
                    }
                });
            }
        }).start();

    }
//    handler接收到測速回應後處理程序進入判斷
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what=1 is handled. The url read from the message is discarded; the choice uses
            // reportlist, whose first entry is the earliest probe success.
            switch (msg.what) {
                case 1:
                    JSONObject jsonobject= (JSONObject) msg.obj;

                    try {
                        jsonobject.getString("url");



                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //設定新的時間
                    CharSequence s = DateFormat.format("yyyy-MM-dd kk:mm:ss", Calendar.getInstance().getTime());
                    //判斷優先採用哪個URL

                    if (ischeck==false) {
                        // ischeck makes the choice only once. The first message sets it and calls
                        // initView; later probe successes still extend reportlist but do nothing
                        // here.
                        Log.e("time" , (System.currentTimeMillis() - mStart2) + " 測速時間");
                        //第一次時間還沒存入
                        if(AppTestApp.instance.getServerURL().length()==0){
                            //server 清單空白 採用最快回來的URL並存入current時間
                            Log.d("hemly", "內容空白,使用新URL");
                            // With no stored server URL, the first responder is adopted and the
                            // time is stamped, so a later launch can judge its age.
                            AppTestApp.instance.setserverURL(reportlist.get(0));
                            apiURL = reportlist.get(0);
                            ischeck = true;
                            Log.d("hemly", "讀取中======" + apiURL);
                            AppTestApp.instance.setAPIURL(apiURL);
                            AppTestApp.instance.setTimes(s + "");


                        }else{

                            //算一算跟上次儲存server時間差多久
                            //當下時間
                            String str_date1 = s+"";

                            // Calculation.friendly_time compares the current timestamp with the
                            // saved one. Only the result "update" replaces the stored URL with the
                            // first responder and restamps; any other result keeps the stored URL
                            // and its old timestamp.
                            String resultse=Calculation.friendly_time(str_date1);
                            Log.d("hemly", "resultse= " + resultse);
                            if(resultse.equals("update")){
                                Log.d("hemly","需要更新時間和URL");
                                AppTestApp.instance.setserverURL(reportlist.get(0));
                                apiURL = reportlist.get(0);
                                ischeck = true;
                                Log.d("hemly", "讀取中======" + apiURL);
                                AppTestApp.instance.setAPIURL(apiURL);
                                AppTestApp.instance.setTimes(s + "");
                            }else{
                                Log.d("hemly","沿用上次紀錄");
                                //使用硬體暫存資料
                                apiURL = AppTestApp.instance.getServerURL();
                                ischeck = true;
                                Log.d("hemly", "讀取中======" + apiURL);
                                AppTestApp.instance.setAPIURL(apiURL);

                            }
                        }
                        // initView loads apiURL, so it must come after the assignment made in each
                        // branch.
                        initView();

                    }
                    break;
            }
        }
    };
    private void Updated(){
        // Fetches the domain list from the chosen apiURL and replaces both the in-memory list
        // (setListinfo) and the stored file that isExist reads on the next start.
        Log.d("hemly","Updated apiURL= "+apiURL);
        //把在ＡＰＰ裡尊在的清單拿出來更新資料
        mHttpVolley.get(apiURL+"/wps/system/domainRoute?device=1", new HttpVolley.VolleyCallback() {
            @Override
            public void onSuccessResponse(String result) {

                //需整理成物件; a page that is no list leaves the list as it is
                Listinfo data;
                try {
                    data = new Gson().fromJson(result, Listinfo.class);
                } catch (JsonSyntaxException e) {
                    return;
                }
                //收到清單再更新

                if(data.getValue().getDomainList().size()==0){

                    //開啟app.json檔案的清單塞入List
                    String Assertresult = "";
                    // An empty server list is not stored. The bundled app.json replaces both the
                    // in-memory list and the file instead, so the next start probes the bundled
                    // domains.
                    try {
                        //加載文檔讀取內容
                        InputStream is= BaseNativeWebActivity.this.getAssets().open("app.json");
                        int size = is.available();
                        // Read the entire asset into a local byte buffer.
                        byte[] buffer = new byte[size];
                        is.read(buffer);
                        is.close();
                        // Convert the buffer into a string.
                        Assertresult = new String(buffer, "utf8");

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    AppTestApp.instance.setListinfo(new Gson().fromJson(Assertresult, Listinfo.class));

                    try {
                        // append is false, so the whole file is overwritten, and a newline follows
                        // the JSON.
                        FileWriter fw = new FileWriter(BaseNativeWebActivity.this.getFilesDir()+"/"+ AppTestApp.appNames, false);
                        BufferedWriter bw = new BufferedWriter(fw);
                        bw.write(Assertresult);
                        bw.newLine();
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Log.d("hemly", "server 清單空白不更新");

                }else {
                    AppTestApp.instance.setListinfo(data);
                    //把原檔案裡面覆蓋
                    try {
                        FileWriter fw = new FileWriter(BaseNativeWebActivity.this.getFilesDir()+"/"+ AppTestApp.appNames, false);
                        BufferedWriter bw = new BufferedWriter(fw);
                        // The raw response text is stored rather than a re-serialised Listinfo, so
                        // the file keeps every field the server sent.
                        bw.write(result);
                        bw.newLine();
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.d("hemly", "更新server 清單成功");
                }


            }

            @Override
            public void onFailResponse(String result) {
                // On failure the stored list and the in-memory list stay unchanged.
                Log.d("hemly", "Updated onFailResponse= " + result);
            }
        });
    }

    final void initView(){
        // Bridges must be added before the loadUrl below, since a page only sees interfaces
        // present when it starts loading. LogOpen/LogClose and LaunchOpen/LaunchClose share method
        // names (Open, Close); the JavaScript object name decides which one runs.
        mWebView.addJavascriptInterface(new JavaScriptInterface(mactivity), "JSInterface");
        mWebView.addJavascriptInterface(new JavaScriptInterface2(mactivity), "Android");
        //開關轉圈圖系統
        mWebView.addJavascriptInterface(new JavaScriptInterface_LaunchOpen(mactivity), "LaunchOpen");
        mWebView.addJavascriptInterface(new JavaScriptInterface_LaunchClose(mactivity), "LaunchClose");
        //設定狀態色
        mWebView.addJavascriptInterface(new JavaScriptInterface_Color(mactivity), "Color");
        //開關登錄訊息
        mWebView.addJavascriptInterface(new JavaScriptInterface_LogOpen(mactivity), "LogOpen");
        mWebView.addJavascriptInterface(new JavaScriptInterface_LogClose(mactivity), "LogClose");
        //顯示登錄訊息
        mWebView.addJavascriptInterface(new JavaScriptInterface_LogTest(mactivity), "LogTest");
        //使用前需先把前圖關閉以壓後圖加速,之後在開啟圖片資源
        mWebView.getSettings().setBlockNetworkImage(true);
        // Network images stay blocked until ChromeClients.onProgressChanged reaches 100, so text
        // and layout arrive first.
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with automatic window opening, this routes window.open calls to
        // ChromeClients.onCreateWindow.
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.setWebChromeClient(new ChromeClients());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page content follows the app's debuggable flag, so it is off
            // unless the build is marked debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                //載入時計算載入時間
                mStart = System.currentTimeMillis();

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                //載入完成計算載入時間
                Log.e("time" , (System.currentTimeMillis() - mStart) + " url= "+url);
                Log.d("hemly", "Cookies= " + CookieManager.getInstance().getCookie(url));
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Every navigation is handed to WebViewCacheInterceptorInst, and returning true
                // stops the WebView from loading it itself. The String overload covers older
                // platforms.
                WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView,request.getUrl().toString());

                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView,url);
                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Resource requests pass through the interceptor. Under the WebViewClient
                // contract, a null answer lets the WebView fetch the resource normally.
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
            }

            // 憑證錯誤時不繼續載入
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Load errors are only logged; no retry or other base URL is tried.
                Log.d("hemly", "onReceivedError: ------->request: " + request + ":" + error);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d("hemly", "onReceivedError: ------->errorCode: " + errorCode + " description:" + description + "  failingUrl:  " + failingUrl);

            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.d("hemly", "onReceivedHttpError: ------->request: " + request.getUrl());
                Log.d("hemly", "onReceivedHttpError: ------->request: " + errorResponse.getReasonPhrase() + "errorResponse: " + errorResponse.getStatusCode());

            }

        });

        mWebView.getSettings().setUserAgentString(RetrofitClient.getUserAgent());
        // Loads the chosen base URL through the interceptor, then refreshes the domain list from
        // that same server.
        WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView,apiURL);
        LogUtils.d("apiURL= " + apiURL);
        //需撈出server清單來更新app.json檔案
        Updated();
    }
    private void Transform2(final String UrlSE) {
        // Probes UrlSE + "wps/system/domainRoute?device=1" with no separating slash, so UrlSE is
        // expected to end in "/". Success skips domain selection, publishes the current apiURL
        // unchanged and calls initView. Failure falls back to isExist on the stored list file,
        // which then probes every candidate.
        Log.d("hemly", "Transform2= " + UrlSE);
        new Thread(() -> {
            mHttpVolley.get(UrlSE + "wps/system/domainRoute?device=1", new HttpVolley.VolleyCallback() {
                @Override
                public void onSuccessResponse(String result) {
                    Log.d("hemly", "Transform2 onSuccessResponse= " + result + "  url= "+UrlSE+"");
                    ischeck = true;
                    Log.d("hemly", "Transform2 main 讀取中======" + apiURL);
                    AppTestApp.instance.setAPIURL(apiURL);
                    //轉場初始化
                    initView();
                }

                @Override
                public void onFailResponse(String result) {
                    Log.d("hemly", "Transform2 onFailResponse= " + result + "  url= "+UrlSE+"");
                    //進入讀取資料夾處理程序
                    isExist(getFilesDir()+"/"+ AppTestApp.appNames);

                }
            });
        }).start();

    }

    /**
     *選擇拍照或相册
     */
    public void uploadPicture(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.uploadPicture));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Both callback kinds are checked because the platform version decides which one
                // ChromeClients stored. Handing back null releases the page's chooser.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                if (uploadMessageAboveL != null) {
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                }
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.camera), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If an earlier capture exists, it is deleted off the main thread first; mHandler
                // then calls takePhoto back on the main thread.
                if (!TextUtils.isEmpty(mLastPhothPath)) {
                    mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(mLastPhothPath);
                            file.delete();
                            mHandler.sendEmptyMessage(1);
                        }
                    });
                    mThread.start();
                } else {
                    // Without camera permission, the request is sent and
                    // onRequestPermissionsResult continues with takePhoto or cancels the upload.
                    if (ActivityCompat.checkSelfPermission(BaseNativeWebActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        takePhoto();
                    } else ActivityCompat.requestPermissions(BaseNativeWebActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.album), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chooseAlbumPic();
            }
        });
        builder.create().show();
    }
    /**
     * 请求相册
     */
    private void chooseAlbumPic() {
        // Any app that can return an openable image may answer. The result arrives in
        // onActivityResult under REQUEST_CODE_ALBUM.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent,"Image Chooser"), REQUEST_CODE_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the album and camera codes are handled, and only while a WebView callback is
        // waiting.
        if (requestCode != REQUEST_CODE_ALBUM && requestCode != REQUEST_CODE_CAMERA) {
            return;
        }
        if (null == uploadMessage && null == uploadMessageAboveL){
            return;
        }
        if (resultCode != RESULT_OK) {
            //ValueCallback需要赋值为null，否则无法进行二次选择上传文件
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(null);
                uploadMessageAboveL = null;
            }
        }
        if (resultCode == RESULT_OK) {
            Uri uri = null;
            switch (requestCode) {
                case REQUEST_CODE_ALBUM:
                    // 处理相册图片的代码
                    if (data != null) {
                        // For the album, the result is the picked content URI, or null when no
                        // data came back.
                        uri = data.getData();
                    }
                    break;
                case REQUEST_CODE_CAMERA:
                    // 处理拍照图片
                    if (!TextUtils.isEmpty(mCurrentPhotoPath)) {
                        // For the camera, the file written by takePhoto is announced to the media
                        // scanner and returned as a file URI. It is also kept in mLastPhothPath,
                        // so the next camera choice deletes it first.
                        File imageFile= new File(mCurrentPhotoPath);
                        Uri localUri = Uri.fromFile(imageFile);
                        Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
                        sendBroadcast(localIntent);
                        uri = Uri.fromFile(imageFile);
                        mLastPhothPath = mCurrentPhotoPath;
                    }
                    break;
            }

            // Legacy callbacks take a single Uri and newer ones an array. Each is nulled after use
            // so the page can open another chooser.
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(uri);
                uploadMessage = null;
            }

            if (uploadMessageAboveL != null) {
                uploadMessageAboveL.onReceiveValue(new Uri[]{uri});
                uploadMessageAboveL = null;
            }
        }
    }
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // A random UUID plus "_upload.png" inside the app's external pictures folder gives each
        // capture a fresh file.
        String fileName = String.valueOf(UUID.randomUUID());
        // Create an image file name
        File imageFile  = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName + "_upload.png");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //通过FileProvider创建一个content类型的Uri
            takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(this, "prod.app_bongvip.com.fileProvider", imageFile );
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        } else
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));

        // The path is saved before launch because the camera result carries only a result code,
        // and onActivityResult reads the photo through this field.
        mCurrentPhotoPath = imageFile.getAbsolutePath();
        startActivityForResult(takePictureIntent, REQUEST_CODE_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, and nothing is done.
        if (grantResults == null || grantResults.length == 0) {
            return;
        }
        if (requestCode == REQUEST_CODE_PERMISSION_CAMERA) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                // On denial, onActivityResult is reused with RESULT_CANCELED to hand null to the
                // waiting callbacks. A dialog then offers a shortcut to this app's system settings
                // page.
                onActivityResult(REQUEST_CODE_CAMERA, RESULT_CANCELED, null);
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.PERMISSION1))
                        .setMessage(getResources().getString(R.string.PERMISSION2))
                        .setNegativeButton(getResources().getString(R.string.PERMISSION3), null)
                        .setPositiveButton(getResources().getString(R.string.PERMISSION4), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        })
                        .create().show();
            }
        }
    }

    private void initSettings() {

        // Base WebView setup applied once in onCreate. initView later repeats some of these
        // switches and adds image blocking and window handling.
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        // Text zoom is fixed at 100 percent, so the system font size does not rescale the page.
        webSettings.setTextZoom(100);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true); //支援网页放大缩小
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDefaultTextEncodingName(StandardCharsets.UTF_8.name());
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        } else {
            try {
                // Before Lollipop the method may not exist. Class.getMethod then throws
                // NoSuchMethodException, which the catch logs as a warning.
                Method m = android.webkit.WebSettings.class.getMethod("setMixedContentMode", int.class);
                if (m == null) {
                    LogUtils.e("Error getting setMixedContentMode method");
                } else {
                    m.invoke(webSettings, WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    LogUtils.w("Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
                }
            } catch (Exception e) {
                LogUtils.w("Error set setMixedContentMode", e);
            }
        }
    }

    /**
     * Name of the analytics event sent from onCreate.
     */
    protected abstract String getTag();

    protected abstract boolean isAutoCloseSplash();

    /**
     * Resource id of the WebView inside the layout from getContentViewId; onCreate reads both.
     */
    protected abstract int getWebViewId();

    protected abstract int getContentViewId();

    protected abstract boolean forceOpenBrowser();

    protected abstract Class getOpenWindowClass();

    protected abstract boolean isSupportStaticAssets();


//    for receive customer msg from jpush server
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("hemly", "main 收到通知");
            try{
                // Only MESSAGE_RECEIVED_ACTION is acted on, and the message extra becomes the
                // notification text.
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                    String messge = intent.getStringExtra(KEY_MESSAGE);
                    String extras = intent.getStringExtra(KEY_EXTRAS);
                    StringBuilder showMsg = new StringBuilder();
                    showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
                    if (!StringUtil.isEmpty(extras)) {
                        showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
                    }
                    Log.d("hemly", "main 收到通知");

                    NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    // Tapping the notification reopens this same activity class. SINGLE_TOP reuses
                    // the instance already on top, and FLAG_UPDATE_CURRENT refreshes an existing
                    // PendingIntent with request code 0.
                    Intent intent1 = new Intent(BaseNativeWebActivity.this, BaseNativeWebActivity.this.getClass());
                    intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(BaseNativeWebActivity.this, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new Notification.Builder(BaseNativeWebActivity.this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("My notification")
                            .setContentText(messge)
                            .setContentIntent(pendingIntent)
                            .build();
                    // DEFAULT_SOUND is OR-ed into defaults, but flags is assigned outright, so any
                    // flags the builder set are replaced by auto-cancel.
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    // The fixed id 1 makes each new message replace the previous notification.
                    manager.notify(1, notification);

                }
            }catch (Exception e){
                Log.e("hemly","error= "+e);
            }
        }
    }

    public static boolean isForeground = false;

    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";

    /**
     * Static, so every instance shares it. It allows one OpenWebActivity launch from a popup
     * window until a load reaches progress 100, which clears it.
     */
    public static boolean openCheck = false;
    /**
     * Start time in ms for the per-page load timing logged in onPageFinished.
     */
    private long mStart = 0;

    //    測速時間
    private long mStart2 = 0;
    /**
     * Base URLs whose probe succeeded, in the order handler received them; entry 0 is the one
     * adopted.
     */
    private ArrayList<String> reportlist = new ArrayList<>();
    private String domains="";
    /**
     * Base URL the page loads from and that Updated queries; handler assigns it from the probes.
     */
    String apiURL="";
    /**
     * Candidate base URLs built by isExist from the domain list, each carrying a scheme.
     */
    private ArrayList<String> arrayList = new ArrayList<>();

    class ChromeClients extends WebChromeClient {

        /**
         * 多URL选择
         *
         * @param view
         * @param isDialog
         * @param isUserGesture
         * @param resultMsg
         * @return
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            // 创建新的WebView 接收新視窗的URL
            WebView newWebView = new WebView(BaseNativeWebActivity.this);
            // The popup WebView is never shown; it only catches navigations. A target without
            // "http" goes to startAlipayActivity as an intent URI, and an http(s) target opens
            // OpenWebActivity with the URL in the "Url" extra. openCheck blocks further launches
            // until a load completes.
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    //如果是其他的app,则处理为intent携带的url
                    if (!url.contains("http")) {
                        startAlipayActivity(url);
                    } else {
                        if(openCheck==false) {
                            openCheck = true;
                            //http打開同樣的BRIDGE,只是URL改變
                            Log.d("hemly","open 打開克服囉222");
                            Intent intent = new Intent(BaseNativeWebActivity.this, OpenWebActivity.class);
                            intent.putExtra("Url", url);
                            startActivity(intent);

                        }
                    }
                    return true;
                }
            });
            // Handing the new WebView back through the transport and sending the message completes
            // window creation. Returning true tells the opener that a window was made.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.e("newProgress", newProgress+"");
            // At 100 percent the loading overlay and dialog close, openCheck resets, and the
            // network images blocked in initView are allowed, so images load after the rest of the
            // page.
            if (newProgress >= 100) {
                Log.e("newProgress", newProgress+"  影藏了");
                //加载完毕后再加载图片
                try {
                    rl_loading.setVisibility(View.GONE);
                    dialog.cancel();
                    openCheck = false;
                } catch (Exception e) {
                    Log.e("hemly","exception = "+e);
                }
                mWebView.getSettings().setBlockNetworkImage(false);

                //开启图片的自动加载
                if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
                    mWebView.getSettings().setLoadsImagesAutomatically(true);
                }

            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            Log.d("hemly","onShowFileChooser");
            // Returning true obliges the app to answer filePathCallback later, which
            // onActivityResult or the upload dialog's cancel listener does.
            uploadMessageAboveL = filePathCallback;
            uploadPicture();

            return true;
        }

        /**
         * Not an override: older WebView versions look this method up by name for file inputs. It
         * stores the legacy single-Uri callback.
         */
        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {

            Log.d("hemly","openFileChooser");

            uploadMessage = valueCallback;

            uploadPicture();

        }
    }

    /**
     * Bridge exposed to pages as JSInterface. Its methods run on the WebView's JavaScript thread,
     * so WebView calls are posted to the UI thread, while file deletion, the toast and cookie
     * removal run directly.
     */
    public class JavaScriptInterface {
        private Activity activity;

        public JavaScriptInterface(Activity activiy) {
            activity = activiy;
        }

        @JavascriptInterface
        public void clearCache() {
            //清除剩餘資料

            Log.d("hemly","clearCache1  web");
            // Each step has its own try, so one failure does not stop the steps after it.
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        mWebView.clearCache(true);
                    }
                });
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }


            Log.d("hemly","clearCache2");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        mWebView.clearHistory();
                    }
                });
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }


            Log.d("hemly","clearCache3");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        mWebView.clearFormData();
                    }
                });
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }


            Log.d("hemly","clearCache4");

            try {
                // Recursively removes the app cache directory, the directory itself included,
                // through deleteFile(File) below.
                deleteFile(getCacheDir());
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }

            Log.d("hemly","clearCache5");
            // The toast appears once the WebView steps are queued, which may be before those
            // posted steps have run.
            ToastUtils.show(getResources().getString(R.string.cleanCache));

            Log.d("hemly","clearCache6");
            try {
                WebViewCacheInterceptorInst.getInstance().clearCache();
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }

            Log.d("hemly","clearCache7");
            try {
                // The sync manager is created before cookies are removed, because older platforms
                // need it before CookieManager is used.
                CookieSyncManager.createInstance(BaseNativeWebActivity.this);
                CookieManager.getInstance().removeAllCookie();
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }

            Log.d("hemly","clearCache8");


        }

        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @JavascriptInterface
        public void clearCache(String callJS) {
                // Runs the same clearing sequence as the no-argument form, then runs callJS in the
                // page. The script is posted after the clearing posts, so it runs after cache,
                // history and form data are cleared.
                Log.d("hemly","clearCache1  web");
                try {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {

                        mWebView.clearCache(true);
                        }
                    });
                } catch (Exception e) {
                    Log.e("hemly","error= "+e);
                }


            Log.d("hemly","clearCache2");
                try {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {

                        mWebView.clearHistory();
                        }
                    });
                } catch (Exception e) {
                    Log.e("hemly","error= "+e);
                }


            Log.d("hemly","clearCache3");
                try {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {

                        mWebView.clearFormData();
                        }
                    });
                } catch (Exception e) {
                    Log.e("hemly","error= "+e);
                }


            Log.d("hemly","clearCache4");

                try {
                    deleteFile(getCacheDir());
                } catch (Exception e) {
                    Log.e("hemly","error= "+e);
                }

            Log.d("hemly","clearCache5");
                    ToastUtils.show(getResources().getString(R.string.cleanCache));

            Log.d("hemly","clearCache6");
                    try {
                        WebViewCacheInterceptorInst.getInstance().clearCache();
                    } catch (Exception e) {
                        Log.e("hemly","error= "+e);
                    }

            Log.d("hemly","clearCache7");
                try {
                    CookieSyncManager.createInstance(BaseNativeWebActivity.this);
                    CookieManager.getInstance().removeAllCookie();
                } catch (Exception e) {
                    Log.e("hemly","error= "+e);
                }

            Log.d("hemly","clearCache8");

            try {
                // Below JELLY_BEAN_MR2 the script runs through a javascript: URL; otherwise it
                // goes through evaluateJavascript, whose return value is only logged. For example,
                // callJS "location.reload()" is sent as "javascript:location.reload()".
                if (version < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {

                            mWebView.loadUrl("javascript:"+ callJS);
                        }
                    });

                } else {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {

                            mWebView.evaluateJavascript("javascript:"+ callJS, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    Log.e("WebActivity ", "callJS onReceiveValue= "+value);
                                }
                            });
                        }
                    });
                }
                Log.e("WebActivity ", "callJS= "+callJS);
            } catch (Exception e) {
                Log.e("WebActivity ", "callJS error= "+e);
            }

        }
    }

    public class JavaScriptInterface2 {
        private Activity activity;

        public JavaScriptInterface2(Activity activiy) {
            activity = activiy;
        }

        @JavascriptInterface
        public void openAndroid(final String openUrl) {
            // Bridge named Android: passes the page's URI string to startAlipayActivity, which
            // launches a matching external activity.
            Log.d("hemly","openUrl= "+openUrl);
            startAlipayActivity(openUrl);
        }
    }

    //設定狀態色
    public class JavaScriptInterface_Color {
        private Activity activity;

        public JavaScriptInterface_Color(Activity activiy) {
            activity = activiy;
        }
        @JavascriptInterface
        public void setColors(final String colorCODE) {
            Log.d("hemly","setColors= "+colorCODE);

            try {
                // Parsing happens on the bridge thread before posting. An invalid code such as
                // "#12345" throws IllegalArgumentException and is logged without touching the
                // status bar, while "#FF0000" becomes opaque red.
                int color = Color.parseColor(colorCODE);
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        StatusBarCompat.setStatusBarColor(BaseNativeWebActivity.this, color);
                    }
                });
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }

        }
    }

    //開啟顯示轉圖系統
    public class JavaScriptInterface_LaunchOpen {
        private Activity activity;

        public JavaScriptInterface_LaunchOpen(Activity activiy) {
            activity = activiy;
        }
        @JavascriptInterface
        public void Open() {
            Log.d("hemly","Open");

            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        // Shows both the full-screen loading layout and the dialog. Close()
                        // cancels only the dialog; Close(int) hides both.
                        rl_loading.setVisibility(View.VISIBLE);
                        dialog.show();
                    }
                });
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }


        }
    }

    //關閉開啟顯示轉圖系統
    public class JavaScriptInterface_LaunchClose {
        private Activity activity;

        public JavaScriptInterface_LaunchClose(Activity activiy) {
            activity = activiy;
        }

        @JavascriptInterface
        public void Close() {
            Log.d("hemly","Close");

            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        dialog.cancel();
                    }
                });
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }

        }

        @JavascriptInterface
        public void Close(int delayTime) {
            Log.d("hemly","Close "+delayTime);
            try {

                // Sleeps the bridge thread, not the UI thread, for delayTime ms before hiding;
                // Close(500) waits half a second. A negative delay makes sleep throw, so nothing
                // is hidden.
                Thread.sleep(delayTime);
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        rl_loading.setVisibility(View.GONE);
                        dialog.cancel();
                    }
                });
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }


        }
    }

    //開啟顯示登錄訊息
    public class JavaScriptInterface_LogOpen {
        private Activity activity;

        public JavaScriptInterface_LogOpen(Activity activiy) {
            activity = activiy;
        }

        @JavascriptInterface
        public void Open() {
            Log.e("Web","LogOpen");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        // Reveals the test button and text view that serve as an on-screen log.
                        btnTest.setVisibility(View.VISIBLE);
                        tvTest.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }



        }
    }
    //關閉登錄訊息
    public class JavaScriptInterface_LogClose {
        private Activity activity;

        public JavaScriptInterface_LogClose(Activity activiy) {
            activity = activiy;
        }

        @JavascriptInterface
        public void Close() {
            Log.d("hemly","LogOpen");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        btnTest.setVisibility(View.GONE);
                        tvTest.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }

        }
    }

    //刪除上次照片後開啟拍照
    Handler mHandler = new Handler() {
        // Bound to the main thread where the activity was built. The message sent after the old
        // photo is deleted starts the camera there.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            takePhoto();
        }
    };

    private AlertDialog alertDialog;
    private HttpVolley mHttpVolley;
    private TextView tvTest;
    private WebView mWebView;

    private RelativeLayout rl_loading;
    private Thread mThread;
    /**
     * Path of the last photo handed to the page; the next camera choice deletes it first.
     */
    private String mLastPhothPath;
    private MessageReceiver mMessageReceiver;
    /**
     * The album, camera and permission codes (1, 2, 3) are distinct, so onActivityResult and
     * onRequestPermissionsResult can route their results.
     */
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_PERMISSION_CAMERA = 3;
    /**
     * Holds at most one pending callback of each kind. Whichever the platform supplied is answered
     * once and then cleared.
     */
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageAboveL;
    private static final int REQUEST_CODE_ALBUM = 1;
    /**
     * Path of the file the camera writes to, set by takePhoto before launch.
     */
    private String mCurrentPhotoPath;
    private LoadingIndicatorDialog dialog;
    private Activity mactivity;
    private Button btnTest;

    //判斷url True就走
    boolean ischeck=false;

    //app.json 內容
    private String result="";
    /**
     * SDK level captured once and compared in clearCache(String).
     */
    private final int version = Build.VERSION.SDK_INT;

    public class JavaScriptInterface_LogTest {
        private Activity activity;

        public JavaScriptInterface_LogTest(Activity activiy) {
            activity = activiy;
        }

        @JavascriptInterface
        public void setText(final String txt) {
            // Bridge named LogTest: each call appends a newline and then txt to tvTest's current
            // text, so repeated calls build an on-screen log line by line.
            Log.d("hemly","setText= "+txt);

            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        tvTest.setText(tvTest.getText().toString() + "\n" + txt);
                    }
                });
            } catch (Exception e) {
                Log.e("hemly","error= "+e);
            }


        }
    }
    public  void deleteFile(File file){
        // Overload of Context.deleteFile that takes a File. Directories are emptied by recursion
        // before their own delete, and files are deleted directly. A missing path is only logged.
        Log.i("hemly", "delete file path=" + file.getAbsolutePath());

        if (file.exists()){
            if (file.isFile()){
                file.delete();
            }else if (file.isDirectory()){
                File files[] = file.listFiles();
                for (int i=0; i<files.length; i++){
                    this.deleteFile(files[i]);
                }
            }
            file.delete();
        }else {
            Log.d("hemly", "delete file no exists " + file.getAbsolutePath());
        }
    }


    public void clearWebViewCache(){

        try {
            // Removes WebView database files by name. deleteDatabase just returns false for a
            // missing one, so no existence check is needed.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }

        //WebView 缓存文件
        File appCacheDir = new File(getFilesDir().getAbsolutePath()+"/appcache");
        Log.d("hemly", "appCacheDir path="+appCacheDir.getAbsolutePath());

        // Two WebView cache folders, one under the files dir and one under the cache dir, are
        // removed recursively when present.
        File webviewCacheDir = new File(getCacheDir().getAbsolutePath()+"/webviewCache");
        Log.d("hemly", "webviewCacheDir path="+webviewCacheDir.getAbsolutePath());

        //删除webview 缓存目录
        if(webviewCacheDir.exists()){

            deleteFile(webviewCacheDir);
        }
        //删除webview 缓存 缓存目录
        if(appCacheDir.exists()){

            deleteFile(appCacheDir);
        }
    }

}
