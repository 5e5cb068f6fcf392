/*
 * Hosts a full-screen WebView whose start page is picked by probing a list of domains, and links
 * that page to native features. onCreate either re-checks the last stored server URL with
 * Transform2 or, through isExist, loads the domain list (the bundled app.json asset on first run,
 * the saved copy after that) and starts one Transform probe thread per domain. The first probe to
 * succeed posts to handler, which records the URL in AppTestApp and calls initView. initView sets
 * up the WebView clients and JavaScript interfaces, loads the chosen URL and calls Updated to
 * overwrite the saved domain list with the server's copy. A loading dialog with rotating messages
 * stays up until page progress reaches 100 or the page closes it, and file-chooser requests run
 * through uploadPicture, the camera or album activity and onActivityResult, which answers and then
 * clears the stored ValueCallback.
 */
package prod.apptest.com.activity;

import android.Manifest;
import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.githang.statusbar.StatusBarCompat;
import com.google.gson.Gson;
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

@Deprecated
public class WebActivity extends AppCompatActivity {
    /**
     * Action string matched by MessageReceiver; only broadcasts sent with this exact action
     * through LocalBroadcastManager in this process reach it.
     */
    public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    public static boolean isForeground = false;
    /**
     * Static, so shared by every instance; set when a popup window opens OpenWebActivity and reset
     * when the main page reaches 100% progress, so only one OpenWebActivity is started per page
     * load.
     */
    public static boolean openCheck;
    /**
     * Start time of the current page load, set in onPageStarted and subtracted in onPageFinished
     * to log the load time.
     */
    private long mStart = 0;
    /**
     * Set in onCreate and read when the first probe succeeds, so the logged value is the time from
     * start-up until a working domain was found.
     */
    private long mStart2 = 0;
    private Activity mactivity;
    private WebView mWebView;
    private TextView tvTest;
    private Button btnTest;
    private Thread mThread;
    private LoadingIndicatorDialog dialog;
    private RelativeLayout rl_loading;
    private String domains="";
    private String apiURL="";
    private AlertDialog alertDialog;
    private HttpVolley mHttpVolley;
    private MessageReceiver mMessageReceiver;
    private ArrayList<String> arrayList=new ArrayList<>();
    /**
     * Domains whose probe succeeded, in the order their callbacks ran; handler only ever reads
     * index 0, the first domain to answer.
     */
    private ArrayList<String> reportlist=new ArrayList<>();
    /**
     * Static step counter for the loading-message rotation; being static, a new instance continues
     * the count where the last one left it.
     */
    private static int number= 0;
    /**
     * Becomes true once a start URL is chosen, so later successful probes are ignored and initView
     * runs only once per probe round.
     */
    private boolean ischeck=false;
    /**
     * Text of the bundled app.json asset, filled by isExist and written to the saved list on first
     * run.
     */
    private String result="";
    private final int version = Build.VERSION.SDK_INT;
    private Handler handlerse= new Handler();
    /**
     * Rotates the loading dialog text every 3 seconds while the dialog is up, rescheduling itself
     * until onDestroy removes it.
     */
    private Runnable runnable= new Runnable() {
        @Override
        public void run() {
            number++;
            // Worked cycle: the ticks at 3, 6, 9 and 12 s set prompt4, prompt3, prompt2 and
            // prompt1; the tick at 15 s makes number 5, which resets it to 0 and leaves prompt1
            // showing; the tick at 18 s shows prompt4 again.
            switch(number){
                case 1:
                    dialog.setMessage(getResources().getString(R.string.prompt4));
                    break;
                case 2:
                    dialog.setMessage(getResources().getString(R.string.prompt3));

                    break;
                case 3:
                    dialog.setMessage(getResources().getString(R.string.prompt2));
                    break;
                case 4:
                    dialog.setMessage(getResources().getString(R.string.prompt1));
                    break;
                default:
                    number= 0;
            }

            // Reposting on each run makes this repeat; removeCallbacks in onDestroy is the only
            // place that stops it.
            handlerse.postDelayed(this, 3000);

        }
    };
    /**
     * Created on the main thread during construction, so handleMessage runs on the UI thread,
     * where initView may touch the WebView.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            // Only what == 1 is handled; Transform sends it after a domain answers its probe.
            switch(msg.what){
                case 1:
                    JSONObject mydata = (JSONObject) msg.obj;
                    try {
                        String urlString = mydata.getString("url");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Timestamp in "yyyy-MM-dd kk:mm:ss" form (kk is the 1 to 24 hour), passed to
                    // Calculation.friendly_time and stored through setTimes.
                    CharSequence sequence = DateFormat.format("yyyy-MM-dd kk:mm:ss",
                            Calendar.getInstance().getTime());
                    // Several probe threads may succeed; this check lets only the first message
                    // choose the URL.
                    if(!ischeck){
                        Log.e("time", (System.currentTimeMillis()-mStart2) + " 測速時間");
                        // With no stored server URL, the first responding domain becomes both the
                        // stored server URL and the API URL, and the current time is saved with
                        // it.
                        if(AppTestApp.instance.getServerURL().length()==0){
                            Log.d("webapp","內容空白,使用新URL");
                            AppTestApp.instance.setserverURL(reportlist.get(0));
                            apiURL=reportlist.get(0);
                            ischeck=true;
                            Log.d("webapp","讀取中======" + apiURL);
                            AppTestApp.instance.setAPIURL(apiURL);
                            AppTestApp.instance.setTimes(""+sequence);
                        }else{
                            // A friendly_time result of "update" replaces the stored URL and time
                            // with the first responding domain; any other result keeps the stored
                            // server URL and leaves the saved time unchanged.
                            String resultse=Calculation.friendly_time(""+sequence);
                            Log.d("webapp","resultse= "+resultse);
                            if(resultse.equals("update")){
                                Log.d("webapp","需要更新時間和URL");
                                AppTestApp.instance.setserverURL(reportlist.get(0));
                                apiURL=reportlist.get(0);
                                ischeck=true;
                                Log.d("webapp","讀取中======" + apiURL);
                                AppTestApp.instance.setAPIURL(apiURL);
                                AppTestApp.instance.setTimes(""+sequence);
                            }else{
                                Log.d("webapp","沿用上次紀錄");
                                apiURL=AppTestApp.instance.getServerURL();
                                ischeck=true;
                                Log.d("webapp","讀取中======" + apiURL);
                                AppTestApp.instance.setAPIURL(apiURL);
                            }
                        }
                        // Reached only on the first successful message of a probe round, after
                        // apiURL has been set in one of the three branches.
                        initView();
                    }
                    break;
            }
        }
    };


    /**
     * Shows the loading dialog, sets up the WebView, and then picks the start URL: a stored server
     * URL is re-checked with Transform2 unless friendly_time asks for an update, while an empty
     * stored URL or an update request probes the whole domain list through isExist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webs);
        Log.d("webapp","onCreate");
        mactivity=this;
        Log.d("webapp","WebActivity");
        MobclickAgent.onEvent(this, "WebActivity");
        // Called before the views are looked up, on the activity just after setContentView.
        AndroidBug5497Workaround.assistActivity(this);
        rl_loading= findViewById(R.id.loading);
        // Registered here and unregistered in onDestroy, so notification broadcasts are handled
        // only while this activity exists.
        registerMessageReceiver();
        int color = getResources().getColor(R.color.colorbar);
        StatusBarCompat.setStatusBarColor(this, color);

        mHttpVolley=new HttpVolley(this);
        dialog = new LoadingIndicatorDialog(this);
        // Not cancelable, so the loading dialog closes only through code: onProgressChanged at
        // 100% or the LaunchClose interface.
        dialog.setCancelable(false);
        dialog.show();
        // First message change comes 3 seconds after start-up; the dialog shows its default text
        // until then.
        handlerse.postDelayed(runnable, 3000);
        // Start of the probe timing that handler logs when the first domain answers.
        mStart2 = System.currentTimeMillis();
        mWebView= findViewById(R.id.webview);
        tvTest=  findViewById(R.id.webviewtext);
        btnTest= findViewById(R.id.webviewbutton);
        btnTest.setOnClickListener(v -> {
            tvTest.setText("");
        });

        // Base WebView settings are applied before any URL loads; initView adds the clients and
        // bridges later, once a URL is known.
        initSettings();
        CharSequence sequence = DateFormat.format("yyyy-MM-dd kk:mm:ss",
                Calendar.getInstance().getTime());


        // getServerURL is assumed non-null here, since length() is called on it directly.
        if(AppTestApp.instance.getServerURL().length()!=0){


            String resultse=Calculation.friendly_time(""+sequence);
            Log.d("webapp","main resultse= "+resultse);
            if(resultse.equals("update")){
                Log.d("webapp","main 需要更新時間和URL" );
                // Probes the saved list (or the asset on first run); handler then chooses the
                // first domain that answers.
                isExist(getFilesDir()+"/"+ AppTestApp.appNames);
            }else {
                // apiURL must be set before Transform2, whose success callback passes this field
                // to setAPIURL and initView.
                apiURL= AppTestApp.instance.getServerURL();
                Log.d("webapp","main 沿用上次紀錄= "+apiURL);
                Transform2(apiURL);
            }

        }else{

            // Same path as an update request: the file path matches the one openFileOutput writes,
            // since both resolve AppTestApp.appNames under getFilesDir().
            isExist(getFilesDir()+"/"+ AppTestApp.appNames);
        }




    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d("webapp","onPause");
        mWebView.onPause();
        // The WebView timer pause applies to every WebView in the process, not only this one;
        // onResume's resumeTimers is the matching call and must stay paired with it.
        mWebView.pauseTimers();//小心這個！！！暫停整個 webview 所有的計時器,麻煩看看
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("webapp","onResume");
        // Resumes page activity paused in onPause; without resumeTimers below, JavaScript timers
        // would stay frozen after returning to the app.
        mWebView.onResume();
        mWebView.resumeTimers();
    }

    /**
     * Clears the WebView's cache, including files on disk since the argument is true.
     */
    private void clearCache(){
        mWebView.clearCache(true);
    }

    /**
     * Releases the WebView, the local broadcast receiver and the message rotation before the
     * superclass teardown; removing the runnable stops it from touching the dialog after the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        Log.d("webapp","onDestroy");
        mWebView.destroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        handlerse.removeCallbacks(runnable);
        mThread = null;
        // mHandler is nulled, so a photo-deletion thread that finishes later cannot reach
        // takePhoto through it.
        mHandler = null;
        super.onDestroy();

    }




    /**
     * Walks back through WebView history first; only when there is none does it ask, through a
     * dialog, whether to leave.
     */
    @Override
    public void onBackPressed() {
        Log.d("webapp","onBackPressed()= "+ mWebView.getUrl()+"  "+(mWebView.getUrl() == null ? 0 : mWebView.getUrl().length()) + " apiURL="+apiURL);

        if(mWebView.canGoBack()){
            Log.d("webapp","webview2222= "+mWebView.getUrl());
            mWebView.goBack();
        }else {
            alertDialog = new AlertDialog.Builder(this)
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
                    }).create();
            // Not cancelable, so back or outside touches do not dismiss it; one of the two buttons
            // must be pressed, and the positive one finishes the activity.
            alertDialog.setCancelable(false);
            alertDialog.show();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    /**
     * Builds a receiver that only listens on the in-process LocalBroadcastManager for
     * MESSAGE_RECEIVED_ACTION.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // High priority is set on the filter; LocalBroadcastManager delivers by registration, so
        // it has no visible effect here.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);//設置優先級
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                filter);
    }

    /**
     * Launches an app for a non-http link given as an intent: URI; reached from the popup WebView
     * client and the Android.openAndroid bridge method.
     */
    private void startAlipayActivity(String mUrl) {
        try {
            // URI_INTENT_SCHEME parses the full "intent:" syntax, including action, package and
            // extras, into an Intent.
            Intent intent = Intent.parseUri(mUrl, Intent.URI_INTENT_SCHEME);
            // The BROWSABLE category limits matches to activities that declare they can be opened
            // from a browser link.
            intent.addCategory("android.intent.category.BROWSABLE");
            // Clearing the component and the selector makes the intent resolve by its action, data
            // and categories rather than by a component named in the link.
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (Exception e) {
            // A malformed URI or an intent with no matching activity ends here and is only
            // printed.
            e.printStackTrace();
        }
    }

    /**
     * Fills arrayList with the candidate domains and starts a probe for each; the source is the
     * bundled app.json asset when filepath does not exist, otherwise the previously saved list at
     * that path.
     */
    public void isExist(String filepath) {
        try {
            // The asset is read on every call, even when the saved list exists, so result always
            // holds the bundled text.
            InputStream inputStream =getAssets().open("app.json");

            // available() serves as the full asset length here; the single read below fills the
            // buffer from it.
            int size = inputStream.available();
            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            result = new String(buffer, "utf8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Existence of this saved list decides which of the two branches supplies the domains.
        File f = new File(filepath);

        if (!f.exists()) {
            Log.d("webapp","資料夾不存在!!!");
            // First run: the bundled list is copied into private storage under the same name, so
            // later runs take the other branch.
            String filename= AppTestApp.appNames;
            FileOutputStream outputStream;

            try {
                outputStream = openFileOutput(filename, Context.MODE_PRIVATE);
                outputStream.write(result.getBytes());
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Gson gson= new Gson();
            // Gson maps the JSON onto Listinfo; the loop below reads getValue().getDomainList()
            // from it.
            Listinfo data= gson.fromJson(result,Listinfo.class);
            Log.d("webapp","資料夾不存在 data= "+data.getValue().getDomainList().get(0).getDomainName());
            for(int i=0;i<data.getValue().getDomainList().size();i++){
                if(data.getValue().getDomainList().get(i).getDomainName().indexOf("http") !=-1){
                    arrayList.add(data.getValue().getDomainList().get(i).getDomainName());
                }else{
                    arrayList.add("https://"+data.getValue().getDomainList().get(i).getDomainName());
                }

            }
            // Logs the first candidate's probe URL; this requires at least one domain in the list.
            Log.d("webapp","arrayList.get(j)= "+arrayList.get(0)+"/wps/system/domainRoute?device=1");

            // One background probe per candidate, all running at once; handler keeps whichever
            // answers first.
            for(int j=0;j<arrayList.size();j++){
                Transform(arrayList.get(j));
            }

        }else{
            Log.d("webapp","資料夾已存在");
            String filename= AppTestApp.appNames;
            try {
                // Later runs: the saved list, written by this method or by Updated, is read from
                // private storage.
                FileInputStream fis=openFileInput(filename);

                // Reads in 1024-byte chunks into a growing buffer until read returns -1, so a file
                // of any length is read whole.
                byte[] buffer =new byte[1024];
                int len=0;
                ByteArrayOutputStream sb=new ByteArrayOutputStream();
                while((len=fis.read(buffer)) !=-1){
                    sb.write(buffer, 0, len);
                }
                fis.close();
                // Parsed with JSONObject first, then re-serialised for Gson; a file that is not
                // valid JSON fails here and is caught below.
                JSONObject json=new JSONObject(sb.toString("UTF-8"));
                Gson gson= new Gson();
                Listinfo data= gson.fromJson(json.toString(),Listinfo.class);
                Log.d("webapp","已存在 data= "+data.getValue().getDomainList().get(0).getDomainName());
                for(int i=0;i<data.getValue().getDomainList().size();i++){
                    if(data.getValue().getDomainList().get(i).getDomainName().indexOf("http") !=-1){
                        arrayList.add(data.getValue().getDomainList().get(i).getDomainName());
                    }else{
                        arrayList.add("https://"+data.getValue().getDomainList().get(i).getDomainName());
                    }

                }



                // Same fan-out as the first-run branch: every candidate is probed concurrently.
                for(int j=0;j<arrayList.size();j++){
                    Transform(arrayList.get(j));
                }
            }catch (Exception e){
                // Any read, parse or list error ends here after logging, and no probe is started.
                e.printStackTrace();
                Log.e("webapp","error= "+e);
            }
        }

    }


    /**
     * Probes one domain on a new thread by requesting its domainRoute endpoint; a success records
     * the domain in reportlist and posts what == 1 with {"url": UrlSE} to handler, while a failure
     * is silently dropped.
     */
    private void Transform(final String UrlSE){
        Log.d("webapp","UrlSE= "+UrlSE);
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Only whether the request succeeds matters; the response body is not read.
                mHttpVolley.get(UrlSE+"/wps/system/domainRoute?device=1", new HttpVolley.VolleyCallback() {
                    @Override
                    public void onSuccessResponse(String result) {

                        JSONObject mobj=null;
                        try {
                            mobj= new JSONObject();
                            mobj.put("url",UrlSE);
                            // The domain is appended before the message is sent, so by the time
                            // handler reads reportlist.get(0) at least one entry exists.
                            reportlist.add(UrlSE);
                            Message message = handler.obtainMessage();
                            message.what = 1;
                            message.obj = mobj;
                            handler.sendMessage(message);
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
    };

    /**
     * Refreshes the saved domain list from the chosen server after the page starts loading; a
     * non-empty server list replaces both the in-memory Listinfo and the file, and an empty one
     * resets both to the bundled app.json asset.
     */
    private void Updated(){

                Log.d("webapp","Updated apiURL= "+apiURL);
                // The same domainRoute endpoint that the probes call, this time with its body
                // parsed as the domain list.
                mHttpVolley.get(apiURL+"/wps/system/domainRoute?device=1", new HttpVolley.VolleyCallback() {
                    @Override
                    public void onSuccessResponse(String result) {
                        Gson gson= new Gson();
                        Listinfo data= gson.fromJson(result,Listinfo.class);

                        // An empty server list is never saved, so the next start-up still has
                        // domains to probe.
                        if(data.getValue().getDomainList().size() !=0){
                            AppTestApp.instance.setListinfo(data);
                            try {
                                // The false argument truncates the file, replacing the saved list
                                // that isExist reads on later starts.
                                FileWriter fileWriter = new FileWriter(getFilesDir()+"/"+ AppTestApp.appNames,false);
                                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                                // The raw response text is saved as received, with a trailing
                                // newline that JSON parsing ignores.
                                bufferedWriter.write(result);
                                bufferedWriter.newLine();
                                bufferedWriter.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Log.d("webapp","更新server 清單成功");
                        }else{
                            // Fallback: the bundled asset is read again and written over the saved
                            // list, so the next start probes the bundled domains.
                            String json="";
                            try {
                                InputStream inputStreams =getAssets().open("app.json");

                                int size = inputStreams.available();
                                // Read the entire asset into a local byte buffer.
                                byte[] buffer = new byte[size];
                                inputStreams.read(buffer);
                                inputStreams.close();
                                json = new String(buffer, "utf8");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            AppTestApp.instance.setListinfo(gson.fromJson(json, Listinfo.class));
                            try {
                                FileWriter fileWriter = new FileWriter(getFilesDir()+"/"+ AppTestApp.appNames,false);
                                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                                bufferedWriter.write(json);
                                bufferedWriter.newLine();
                                bufferedWriter.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            Log.d("webapp","server 清單空白不更新");
                        }
                    }
                    @Override
                    public void onFailResponse(String result) {
                        Log.d("webapp","Updated onFailResponse= "+result);
                    }
                });

    }

    /**
     * Called once per start-up after apiURL is set: adds the JavaScript bridges and clients, loads
     * apiURL through the cache interceptor, then refreshes the domain list.
     */
    @SuppressLint("JavascriptInterface")
    private void initView()
    {
        // Eight bridge objects are exposed to page script under the names JSInterface, Android,
        // LaunchOpen, LaunchClose, Color, LogOpen, LogClose and LogTest; they must be added before
        // the page loads to be visible to it.
        mWebView.addJavascriptInterface( new JavaScriptInterface(mactivity),"JSInterface");
        mWebView.addJavascriptInterface( new JavaScriptInterface2(mactivity),"Android");
        mWebView.addJavascriptInterface( new JavaScriptInterface_LaunchOpen(mactivity),"LaunchOpen");
        mWebView.addJavascriptInterface( new JavaScriptInterface_LaunchClose(mactivity),"LaunchClose");
        mWebView.addJavascriptInterface( new JavaScriptInterface_Color(mactivity),"Color");
        mWebView.addJavascriptInterface( new JavaScriptInterface_LogOpen(mactivity),"LogOpen");
        mWebView.addJavascriptInterface( new JavaScriptInterface_LogClose(mactivity),"LogClose");
        mWebView.addJavascriptInterface( new JavaScriptInterface_LogTest(mactivity),"LogTest");
        // Network images stay blocked until onProgressChanged reports 100 and turns them back on.
        mWebView.getSettings().setBlockNetworkImage(true);//先阻擋網路圖片,載入完成後再解除
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        // Setting multiple windows support together with a chrome client lets window.open and
        // target=_blank go to ChromeClients.onCreateWindow.
        mWebView.setWebChromeClient(new ChromeClients());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of web contents is turned on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        // Routes all navigation and sub-resource loads through WebViewCacheInterceptorInst and
        // only logs load errors.
        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                /**
                 * 頁面開始加載的時間
                 */
                mStart = System.currentTimeMillis();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                /**
                 * 頁面加載完成的時間
                 * 加載url 計算出來的結果，就是頁面加載的耗時
                 */
                Log.e("time", (System.currentTimeMillis() - mStart) + " url= "+url);
                // Logs the cookies for the finished URL.
                CookieManager cookieManager = CookieManager.getInstance();
                String TestCookies = cookieManager.getCookie(url);
                Log.d("webapp", "Cookies= " + TestCookies);

            }
            // Returning true means the WebView does not load the link itself; the interceptor's
            // loadUrl performs the navigation instead.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView,request.getUrl().toString());
                return true;
            }

            // Older string-based variant, kept so pre-Lollipop devices use the same interceptor
            // path.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView,url);
                return true;
            }

            // Every sub-resource request is offered to the interceptor; per the WebView contract,
            // a null return lets the WebView fetch it normally.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

                return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);

            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);

            }

            // Any SSL error cancels that load; no certificate exception is ever accepted.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }


            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.d("webapp", "onReceivedError: ------->request: " + request +":"+error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d("webapp", "onReceivedError: ------->errorCode: " + errorCode + " description:" + description + "  failingUrl:  " + failingUrl);

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                Log.d("webapp", "onReceivedHttpError: ------->request: " + request.getUrl());
                Log.d("webapp", "onReceivedHttpError: ------->request: " + errorResponse.getReasonPhrase() + "errorResponse: "+errorResponse.getStatusCode());

            }
        });

        // The user agent is set before the first load so the page request carries the same user
        // agent string as the app's Retrofit client.
        mWebView.getSettings().setUserAgentString(RetrofitClient.getUserAgent());
        // Starts the page; apiURL was chosen either by handler or by onCreate for Transform2.
        WebViewCacheInterceptorInst.getInstance().loadUrl(mWebView,apiURL);
        LogUtils.d("apiURL= "+apiURL);
        // Runs after loading starts, so the refreshed list only affects the next start-up.
        Updated();
    }


    /**
     * Re-checks the stored server URL on a new thread; success starts the page with apiURL
     * unchanged, and failure falls back to probing the whole saved list through isExist.
     */
    private void Transform2(final String UrlSE){
        Log.d("webapp","Transform2= "+UrlSE);
        new Thread(() -> {
            mHttpVolley.get(UrlSE+"/wps/system/domainRoute?device=1", new HttpVolley.VolleyCallback() {
                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onSuccessResponse(String result) {
                    Log.d("webapp","Transform2 onSuccessResponse= "+result+"  url= "+UrlSE);
                        // Marks the URL as chosen so that handler ignores any probe messages that
                        // arrive later.
                        ischeck = true;
                        Log.d("webapp","Transform2 main 讀取中======" + apiURL);
                        AppTestApp.instance.setAPIURL(apiURL);
                        initView();

                }

                @Override
                public void onFailResponse(String result) {
                    Log.d("webapp","Transform2 onFailResponse= "+result+"  url= "+UrlSE);
                    // A stored URL that no longer answers sends start-up down the same path as a
                    // first run or an update request.
                    isExist(getFilesDir()+"/"+ AppTestApp.appNames);
                }
            });
        }).start();
    };
    //webview start

    private ValueCallback<Uri> uploadMessage;
    /**
     * Callback for the Lollipop and later file chooser; it must receive a result or null, or the
     * page's file input stops responding.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request codes shared by startActivityForResult, onActivityResult and the permission request;
     * the two activity codes must stay distinct.
     */
    private final static int REQUEST_CODE_ALBUM = 1;
    private final static int REQUEST_CODE_CAMERA = 2;
    private final static int REQUEST_CODE_PERMISSION_CAMERA = 3;
    /**
     * Path of the last camera photo handed to the page; the next camera pick deletes this file
     * before taking a new one.
     */
    private String mLastPhothPath;
    /**
     * Path the camera app is told to write to; read back in onActivityResult when the camera
     * returns.
     */
    private String mCurrentPhotoPath;

    /**
     * Asks the user for camera or album after the page opens a file chooser; each path ends in
     * onActivityResult, and cancelling the dialog answers the stored callback with null.
     */
    public void uploadPicture(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.uploadPicture));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // 一定要調用這句，否則<input file> 就是死的，其它的input就不能再次選擇了。
                if(uploadMessage != null){
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                if(uploadMessageAboveL != null){
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                }
            }
        });
        builder.setPositiveButton(getResources().getString(R.string.camera), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // With an earlier photo on record, the file is deleted off the UI thread and
                // mHandler then opens the camera on the UI thread.
                if(!TextUtils.isEmpty(mLastPhothPath)){
                    mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File file = new File(mLastPhothPath);
                            file.delete();
                            // mHandler's handleMessage ignores the message contents and always
                            // calls takePhoto.
                            mHandler.sendEmptyMessage(1);
                        }
                    });
                    mThread.start();
                }else{
                    // Without the camera permission a request is made, and
                    // onRequestPermissionsResult continues to takePhoto or cancels.
                    if (ActivityCompat.checkSelfPermission(WebActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                        takePhoto();
                    }else{
                        ActivityCompat.requestPermissions(WebActivity.this, new String[]{
                                Manifest.permission.CAMERA}, REQUEST_CODE_PERMISSION_CAMERA);
                    }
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
     * Opens any app that can return an openable image; the chosen Uri comes back in
     * onActivityResult under REQUEST_CODE_ALBUM.
     */
    private void chooseAlbumPic(){
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), REQUEST_CODE_ALBUM);
    }

    /**
     * Field-initialised on the main thread, so takePhoto runs there after the background delete
     * finishes.
     */
    Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            takePhoto();
        }
    };

    /**
     * Completes a pending file chooser: a cancelled result delivers null, a successful one
     * delivers the album Uri or the file Uri of the new photo, and each callback is cleared after
     * use.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_ALBUM || requestCode == REQUEST_CODE_CAMERA){
            // A result with no pending callback is dropped, which also covers the synthetic cancel
            // sent from onRequestPermissionsResult when nothing is waiting.
            if(uploadMessage == null && uploadMessageAboveL == null){
                return;
            }

            if(resultCode != RESULT_OK){
                if(uploadMessage != null){
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                if(uploadMessageAboveL != null){
                    uploadMessageAboveL.onReceiveValue(null);
                    uploadMessageAboveL = null;
                }
            }

            // Both versions of the callback are checked, so the Uri goes to whichever chooser API
            // the page used.
            if(resultCode == RESULT_OK){
                Uri result = null;
                if(requestCode == REQUEST_CODE_ALBUM){
                    if(data != null){
                        // A null Intent leaves result null, which is still delivered below.
                        result = data.getData();
                    }
                }else if(requestCode == REQUEST_CODE_CAMERA){
                    // The camera returns no Uri itself; the photo is at the path chosen in
                    // takePhoto.
                    if(!TextUtils.isEmpty(mCurrentPhotoPath)){
                        File imgFile = new File(mCurrentPhotoPath);
                        Uri localUri = Uri.fromFile(imgFile);
                        // The media scanner broadcast adds the new file to the gallery.
                        Intent localIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, localUri);
                        this.sendBroadcast(localIntent);
                        result = Uri.fromFile(imgFile);
                        // Remembered so the next camera choice deletes this photo before creating
                        // another.
                        mLastPhothPath = mCurrentPhotoPath;
                    }
                }

                if(uploadMessage != null){
                    uploadMessage.onReceiveValue(result);
                    uploadMessage = null;
                }
                if(uploadMessageAboveL != null){
                    // The newer callback takes an array; a single pick is wrapped as a one-element
                    // array.
                    uploadMessageAboveL.onReceiveValue(new Uri[] {result});
                    uploadMessageAboveL = null;
                }
            }
        }
    }

    /**
     * Opens the camera app with a fresh, random file name in the app's external pictures directory
     * and records that path for onActivityResult.
     */
    private void takePhoto(){
        Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String imgPath = String.valueOf(UUID.randomUUID());
        // Example name: a random UUID string followed by "_upload.png".
        File imgFile =    new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                imgPath + "_upload.png");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            takeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri imgUri = FileProvider.getUriForFile(this, "prod.app_bongvip.com.fileProvider", imgFile);
            takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
        }else{
            takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imgFile));
        }
        // Set before starting the camera so onActivityResult can find the photo file.
        mCurrentPhotoPath = imgFile.getAbsolutePath();
        startActivityForResult(takeIntent, REQUEST_CODE_CAMERA);
    }
    /**
     * Handles the camera permission answer; empty results, as after an interrupted request, return
     * without doing anything.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults == null || grantResults.length == 0){
            return;
        }
        if(requestCode == REQUEST_CODE_PERMISSION_CAMERA){
            if( grantResults[0] == PackageManager.PERMISSION_GRANTED){
                takePhoto();
            }else{
                // On denial the pending chooser is released by feeding a cancelled camera result
                // through onActivityResult.
                onActivityResult(REQUEST_CODE_CAMERA, RESULT_CANCELED, null);
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.PERMISSION1))
                        .setMessage(getResources().getString(R.string.PERMISSION2))
                        .setNegativeButton(getResources().getString(R.string.PERMISSION3), null)
                        .setPositiveButton(getResources().getString(R.string.PERMISSION4), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens this app's system settings page so the user can grant the
                                // permission manually.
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

    /**
     * Base WebView settings applied in onCreate before any page loads.
     */
    @SuppressLint("JavascriptInterface")
    private void initSettings(){
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Fixed at 100% so the system font size does not scale the page text.
        settings.setTextZoom(100);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("UTF-8");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }


        // Only fetches the CookieManager singleton; nothing is configured on it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager.getInstance();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Compatibility mode lets an HTTPS page load some HTTP sub-resources, as the WebView
            // decides.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

    }

    /**
     * Chrome callbacks for the main WebView: popup windows, load progress and file choosers.
     */
    class ChromeClients extends WebChromeClient {
        /**
         * Each new window gets a throwaway WebView that is never shown; its client only inspects
         * the first URL and sends it elsewhere.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            WebView testWeb = new WebView(WebActivity.this);
            testWeb.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url){
                    // Links without "http" anywhere in them go to an external app via
                    // startAlipayActivity; the rest open in OpenWebActivity.
                    if(!url.contains("http")){
                        startAlipayActivity(url);
                    }else{
                        // The static openCheck blocks a second OpenWebActivity until the main
                        // page's progress next reaches 100.
                        if(openCheck){

                        }else{
                            openCheck=true;
                            Log.d("webapp","open 打開克服囉222");
                        Intent intent = new Intent(WebActivity.this,OpenWebActivity.class);
                        intent.putExtra("Url",url);
                        startActivity(intent);}
                    }
                    return true;
                }
            });
            // The new WebView must be set on the transport and the message sent to its target, or
            // the WebView never receives the popup.
            WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
            transport.setWebView(testWeb);
            resultMsg.sendToTarget();
            // True tells the WebView that a window was provided.
            return true;
        }



        /**
         * At 100% the loading screen is closed, images are allowed again and the popup guard is
         * reset.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            Log.e("newProgress",""+newProgress);
            if (newProgress >= 100) {
                Log.e("newProgress",newProgress+ "  影藏了");
                try {
                    // Wrapped in try because this can run after the dialog or activity is gone;
                    // the error is only logged.
                    rl_loading.setVisibility(View.GONE);
                    dialog.cancel();
                    openCheck=false;

                }catch (Exception e){
                    Log.e("webapp","exception = "+e);
                }
                // Undoes the image block set in initView, so images load only after the page
                // itself is complete.
                mWebView.getSettings().setBlockNetworkImage(false);
                if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
                    mWebView.getSettings().setLoadsImagesAutomatically(true);
                }
            }
        }

        /**
         * Stores the chooser callback and opens the camera or album prompt; returning true means
         * this class will always answer the callback.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            Log.d("webapp","onShowFileChooser");
            uploadMessageAboveL = filePathCallback;
            uploadPicture();
            return true;
        }

        /**
         * Same flow for the older chooser method on pre-Lollipop WebViews, which call it by name
         * without an override.
         */
        public void openFileChooser(ValueCallback<Uri> valueCallbacks, String acceptType, String capture) {
            Log.d("webapp","openFileChooser");
            uploadMessage = valueCallbacks;
            uploadPicture();
        }
    }
    /**
     * Deletes a file, or a directory after first deleting its contents depth-first, since a
     * directory can only be removed once empty.
     */
    public void deleteFile(File delFile) {
        Log.i("webapp", "delete file path=" + delFile.getAbsolutePath());
        if (delFile.exists()) {
            if (delFile.isFile()) {
                delFile.delete();
            } else if (delFile.isDirectory()) {
                // Each child is deleted recursively before the parent's delete call below.
                File[] files = delFile.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            // Runs for both files and directories; for a file this is a second delete attempt.
            delFile.delete();
        }else{
            Log.d("webapp", "delete file no exists " + delFile.getAbsolutePath());
        }
    }

    /**
     * Deletes the WebView database files and two cache directories under the app's storage.
     */
    public void clearWebViewCache() {

        try {
            this.deleteDatabase("webview.db");
            this.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        //WebView 緩存檔案
        File appCacheDir = new File(this.getFilesDir().getAbsolutePath() + "/appcache");

        Log.d("webapp", "appCacheDir path=" + appCacheDir.getAbsolutePath());

        File webviewCacheDir = new File(this.getCacheDir().getAbsolutePath() + "/webviewCache");

        Log.d("webapp", "webviewCacheDir path=" + webviewCacheDir.getAbsolutePath());

        //刪除webview 緩存目錄
        if (webviewCacheDir.exists()) {
            deleteFile(webviewCacheDir);
        }

        //刪除webview 緩存 緩存目錄
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }
    //webview end


    public class JavaScriptInterface_LogTest {
        /**
         * Bridge named LogTest: appends page text to the on-screen debug TextView.
         */
        private Activity activity;

        public JavaScriptInterface_LogTest(Activity activiy) {
            this.activity = activiy;
        }

        /**
         * Bridge methods run on a WebView background thread, so each view change is posted to the
         * UI thread.
         */
        @JavascriptInterface
        public void setText(final String txt) {
            Log.d("webapp", "setText= " + txt);
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each call adds a new line, so messages accumulate until the debug button
                        // clears them.
                        tvTest.setText(tvTest.getText().toString() + "\n" + txt);
                    }
                });
            } catch (Exception e) {
                Log.e("webapp", "error= " + e);
            }
        }



    }

    /**
     * Bridge named LogClose: hides the debug button and text view.
     */
    public class JavaScriptInterface_LogClose {
        private Activity activity;

        public JavaScriptInterface_LogClose(Activity activiy) {
            this.activity = activiy;
        }

        @JavascriptInterface
        public void Close() {
            Log.d("webapp","LogOpen");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        btnTest.setVisibility(View.GONE);
                        tvTest.setVisibility(View.GONE);
                    }
                });
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
        }



    }
    /**
     * Bridge named LogOpen: shows the debug button and text view.
     */
    public class JavaScriptInterface_LogOpen {
        private Activity activity;

        public JavaScriptInterface_LogOpen(Activity activiy) {
            this.activity = activiy;
        }

        @JavascriptInterface
        public void Open(){
            Log.e("Web","LogOpen");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        btnTest.setVisibility(View.VISIBLE);
                        tvTest.setVisibility(View.VISIBLE);
                    }
                });
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
        }



    }


    /**
     * Bridge named Color: lets the page set the status bar color.
     */
    public class JavaScriptInterface_Color {
        private Activity activity;

        public JavaScriptInterface_Color(Activity activiy) {
            this.activity = activiy;
        }

        @JavascriptInterface
        public void setColors(final String colorCODE) {
            Log.d("webapp","setColors= "+colorCODE);
            try {
                // Parsed on the bridge thread, so an unsupported color string throws here and is
                // logged, and no update is posted.
                int color = Color.parseColor(colorCODE);
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        StatusBarCompat.setStatusBarColor(WebActivity.this, color);
                    }
                });
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
        }



    }

    /**
     * Bridge named LaunchClose: lets the page close the loading screen itself rather than waiting
     * for 100% progress.
     */
    public class JavaScriptInterface_LaunchClose {
        private Activity activity;

        public JavaScriptInterface_LaunchClose(Activity activiy) {
            this.activity = activiy;
        }

        @JavascriptInterface
        public void Close(){
            Log.d("webapp","Close");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        // This variant cancels only the dialog; the rl_loading layout stays
                        // visible.
                        dialog.cancel();
                    }
                });
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
        }

        /**
         * Waits delayTime milliseconds and then hides both the loading layout and the dialog.
         */
        @JavascriptInterface
        public void Close(final int delayTime){

            Log.d("webapp","Close "+delayTime);
            try {
                // The sleep blocks the WebView's bridge thread for delayTime milliseconds before
                // the UI update is posted.
                Thread.sleep(delayTime);
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        rl_loading.setVisibility(View.GONE);
                        dialog.cancel();
                    }
                });
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
        }



    }

    /**
     * Bridge named LaunchOpen: shows the loading layout and dialog again, for example during a
     * page transition.
     */
    public class JavaScriptInterface_LaunchOpen {
        private Activity activity;

        public JavaScriptInterface_LaunchOpen(Activity activiy) {
            this.activity = activiy;
        }

        @JavascriptInterface
        public void Open(){
            Log.d("webapp","Open");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        rl_loading.setVisibility(View.VISIBLE);
                        dialog.show();
                    }
                });
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
        }



    }


    /**
     * Bridge named Android: forwards a link to startAlipayActivity, so page script can open
     * another app.
     */
    public class JavaScriptInterface2 {
        private Activity activity;

        public JavaScriptInterface2(Activity activiy) {
            this.activity = activiy;
        }

        @JavascriptInterface
        public void openAndroid(String openUrl) {
            Log.d("webapp","openUrl= "+openUrl);
            startAlipayActivity(openUrl);
        }



    }

    /**
     * Bridge named JSInterface: clears the WebView cache, history, form data, the app cache
     * directory, the interceptor cache and all cookies.
     */
    public class JavaScriptInterface {
        private Activity activity;

        public JavaScriptInterface(Activity activiy) {
            this.activity = activiy;
        }

        @JavascriptInterface
        public void clearCache(){
            Log.d("webapp","clearCache1  web");
            try {
                // Each WebView call is posted separately to the UI thread; they run in order,
                // after this method has already returned.
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.clearCache(true);
                    }
                });
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
            Log.d("webapp","clearCache2");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.clearHistory();
                    }
                });
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
            Log.d("webapp","clearCache3");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.clearFormData();
                    }
                });
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
            Log.d("webapp","clearCache4");
            try {
                // Removes the whole cache directory tree, including the directory itself.
                deleteFile(getCacheDir());
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
            Log.d("webapp","clearCache5");
            // The toast is shown before the last two steps have run.
            ToastUtils.show(getResources().getString(R.string.cleanCache));
            Log.d("webapp","clearCache6");
            try {
                WebViewCacheInterceptorInst.getInstance().clearCache();
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
            Log.d("webapp","clearCache7");
            try {
                // CookieSyncManager must be created before removeAllCookie on older Android
                // versions.
                CookieSyncManager.createInstance(WebActivity.this);
                CookieManager.getInstance().removeAllCookie();
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
            Log.d("webapp","clearCache8");
        }

        /**
         * Same clearing steps, then runs callJS in the page so the page learns that clearing has
         * finished.
         */
        @JavascriptInterface
        public void clearCache(final String callJS){
            Log.d("webapp","clearCache1  web");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.clearCache(true);
                    }
                });
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
            Log.d("webapp","clearCache2");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.clearHistory();
                    }
                });
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
            Log.d("webapp","clearCache3");
            try {
                mWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.clearFormData();
                    }
                });
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
            Log.d("webapp","clearCache4");
            try {
                deleteFile(getCacheDir());
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
            Log.d("webapp","clearCache5");
            ToastUtils.show(getResources().getString(R.string.cleanCache));
            Log.d("webapp","clearCache6");
            try {
                WebViewCacheInterceptorInst.getInstance().clearCache();
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
            Log.d("webapp","clearCache7");
            try {
                CookieSyncManager.createInstance(WebActivity.this);
                CookieManager.getInstance().removeAllCookie();
            }catch (Exception e){
                Log.e("webapp","error= "+e);
            }
            Log.d("webapp","clearCache8");

            try {
                // Below API 18 the script runs through a javascript: URL; otherwise
                // evaluateJavascript runs it and returns its result to the callback.
                if (version < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted after the clearing posts, so the script runs after the cache,
                            // history and form data are cleared.
                            mWebView.loadUrl("javascript:"+callJS);
                        }
                    });
                } else {
                    mWebView.post(new Runnable() {
                        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                        @Override
                        public void run() {
                            // The "javascript:" prefix is kept in the evaluated text as well.
                            mWebView.evaluateJavascript("javascript:"+callJS, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String value) {
                                    Log.e("WebActivity ", "callJS onReceiveValue= "+value);
                                }
                            });
                        }
                    });
                }
                Log.e("WebActivity ", "callJS= "+callJS);
            }catch (Exception e){
                Log.e("WebActivity ", "callJS error= "+e);
            }
        }

    }
    /**
     * Turns each matching local broadcast into a system notification whose text is the broadcast's
     * message extra.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("webapp","main 收到通知");
            try{
                if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                    // Either extra may be missing; a null message just gives a notification with
                    // empty text.
                    String messge = intent.getStringExtra(KEY_MESSAGE);
                    String extras = intent.getStringExtra(KEY_EXTRAS);
                    StringBuilder showMsg = new StringBuilder().append(KEY_MESSAGE + " : " + messge + "\n");
                    if (!StringUtil.isEmpty(extras)) {
                        showMsg.append( KEY_EXTRAS + " : " + extras + "\n");
                    }
                    Log.d("webapp","main 收到通知");


                    NotificationManager notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE);

                    Intent notificationIntent = new Intent( WebActivity.this, WebActivity.class );
                    // SINGLE_TOP makes tapping the notification reuse this activity when it is
                    // already on top, instead of stacking a new copy.
                    notificationIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );

                    // A fixed id means each new notification replaces the previous one instead of
                    // adding another.
                    final int notificationId = 1;

                    // FLAG_UPDATE_CURRENT reuses a single PendingIntent for request code 0 and
                    // refreshes its extras each time.
                    PendingIntent pendingIntent = PendingIntent.getActivity( WebActivity.this, 0, notificationIntent,  PendingIntent.FLAG_UPDATE_CURRENT );

                    Notification notification = new Notification.Builder(WebActivity.this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("My notification")
                            .setContentText(messge)
                            .setContentIntent(pendingIntent)
                            .build();
                    // Adds the default notification sound to whatever defaults the builder set.
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    // Plain assignment replaces any flags the builder set; auto-cancel removes the
                    // notification once it is tapped.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notificationManager.notify( notificationId, notification);



                }}catch (Exception e){
                Log.e("webapp","error= "+e);
            }
        }
    }
}
