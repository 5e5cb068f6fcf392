/*
 * Exposes methods to web page JavaScript through a WebView bridge, and each method acts on the
 * activity passed to the constructor. A page can hand a URI to the system or to OpenWebActivity,
 * finish the hosting activity, read the app version, keep strings in the app's private
 * SharedPreferences, and log analytics events through AppsFlyer. The three storage calls prefix
 * every key, so page keys stay apart from entries in the same preferences file that lack that
 * prefix.
 */
package prod.apptest.com.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

import prod.apptest.com.AppTestApp;
import prod.apptest.com.R;
import prod.apptest.com.activity.OpenWebActivity;

public class JSAndroid {

    /**
     * Log tag, also used inside each debug line so the call reads as the page writes it.
     */
    private static final String TAG = "window.Android";

    private static final String STORAGE_PREFIX = "JS_";

    private Activity activity;

    public JSAndroid(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void openAndroid(String url) {
        Log.d(TAG, "call: " + TAG + ".openAndroid(" + url + ")");
        // Any failure, such as a malformed URI or no activity able to handle the intent, is only
        // logged, so the page gets no error back.
        try {
            // Clearing component and selector and adding BROWSABLE makes the system resolve the
            // intent by action, data and categories alone, not by a class named in the URI.
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory("android.intent.category.BROWSABLE");
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "openAndroid failure", e);
        }
    }

    @JavascriptInterface
    public void openWebView(String url) {
        Log.d(TAG, "call: " + TAG + ".openWebView(" + url + ")");
        try {
            // The URL is passed unchanged as the "Url" extra for OpenWebActivity to load.
            Intent intent = new Intent(activity.getApplicationContext(), OpenWebActivity.class);
            intent.putExtra("Url", url);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "openWebView failure", e);
        }
    }

    @JavascriptInterface
    public void closeWebView() {
        Log.d(TAG, "call: " + TAG + ".closeWebView()");
        try {
            // Finishes the activity that owns this bridge, which closes the page that called it.
            activity.finish();
        } catch (Exception e) {
            Log.e(TAG, "closeWebView failure", e);
        }
    }

    @JavascriptInterface
    public String getVersion() {
        Log.d(TAG, "call: " + TAG + ".getVersion()");
        return AppTestApp.version;
    }

    @JavascriptInterface
    public void storageSetItem(String key, String value) {
        Log.d(TAG, "call: " + TAG + ".storageSetItem(" + key + ", " + value + ")");
        // apply() writes to disk asynchronously, so the call returns at once; reads in this
        // process already see the new value.
        getPref().edit().putString(getPrefKey(key), value).apply();
    }

    @JavascriptInterface
    public String storageGetItem(String key) {
        Log.d(TAG, "call: " + TAG + ".storageGetItem(" + key + ")");
        // A key that was never set comes back as an empty string rather than null.
        return getPref().getString(getPrefKey(key), "");
    }

    @JavascriptInterface
    public void storageRemoveItem(String key) {
        Log.d(TAG, "call: " + TAG + ".storageRemoveItem(" + key + ")");
        getPref().edit().remove(getPrefKey(key)).apply();
    }

    @JavascriptInterface
    public void appFlyerLogEvent(String key, String values) {
        // values must be a JSON object string; for example {"price":9.9} becomes a map with price
        // mapped to 9.9, since Gson reads numbers into Object as Double.
        Gson gson = new Gson();
        Type gsonType = new TypeToken<Map<String, Object>>(){}.getType();
        Map<String, Object> eventValues = gson.fromJson(values, gsonType);
        // The outcome arrives asynchronously through the listener and is only logged, so the page
        // learns nothing about it.
        AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), key, eventValues,
                new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Event sent successfully");
            }

            @Override
            public void onError(int errorCode, String errorDescription) {
                Log.d(TAG, "Event failed to be sent:\n" +
                        "Error code: " + errorCode + "\n"
                        + "Error description: " + errorDescription
                );
            }
        });
    }

    /**
     * For example, key "token" is stored as "JS_token".
     */
    private String getPrefKey(String key) {
        return STORAGE_PREFIX + key;
    }

    /**
     * The file name comes from a string resource, and the application context gives the same file
     * that the rest of the app opens under that name.
     */
    private SharedPreferences getPref() {
        String pref = activity.getString(R.string.app_preference);
        return activity.getApplicationContext().getSharedPreferences(pref, Context.MODE_PRIVATE);
    }
}
