/*
 * Sets the API base URL from the one configured merchant URL without any speed test, then delivers
 * it to a callback once a caller-supplied latch opens. A merchant URL containing "apptesting" is
 * used in its cleaned form directly. Otherwise the result of RetrofitClient.getCleanURL with a
 * false flag is used, and a blank result delivers null. The toast, latch wait and callback work as
 * in ChooseLineTask.
 */
package prod.apptest.com.service;

import android.app.Activity;
import android.os.AsyncTask;

import com.hjq.toast.ToastUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;

import prod.apptest.com.AppTestApp;
import prod.apptest.com.R;
import prod.apptest.com.api.RetrofitClient;
import prod.apptest.com.utils.LogUtils;
import prod.apptest.com.utils.StringUtil;

import retrofit2.Response;

public class SingleLineTask extends AsyncTask<Void, Void, String> {

    private final WeakReference<Activity> activityRef;
    private final CountDownLatch latch;
    private final String baseURL;
    private final Callback callback;

    public SingleLineTask(Activity activity, CountDownLatch latch, Callback callback) {
        this.activityRef = new WeakReference<>(activity);
        this.latch = latch;
        this.callback = callback;
        // Read once from AppTestApp.merchantUrl when the task is built.
        this.baseURL = AppTestApp.merchantUrl;
    }

    private Activity getActivity() {
        Activity activity = activityRef.get();
        // Returns null for a collected, finishing or destroyed activity, so the toast is skipped.
        return (activity == null || activity.isFinishing() || activity.isDestroyed()) ? null : activity;
    }

    @Override
    protected void onPreExecute() {
        Activity activity = getActivity();
        if (activity == null) return;
        ToastUtils.show(activity.getResources().getText(R.string.tip_speed_test));
    }

    @Override
    protected String doInBackground(Void... voids) {
        return chooseLine();
    }

    @Override
    protected void onPostExecute(String baseUrl) {
        // Runs on the main thread and blocks it until the latch reaches zero; an interrupt is
        // ignored, and the callback still runs, possibly with null.
        try {
            latch.await();
        } catch (InterruptedException ignored) {}
        callback.onPostExecute(baseUrl);
    }

    private String checkURLCanAccess() {
        // Returns RetrofitClient.getCleanURL with a false flag; the caller treats a blank result
        // as no usable line.
        return RetrofitClient.getCleanURL(baseURL, false);
    }

    // 設置 baseURL
    private String chooseLine() {
        // A plain substring match anywhere in the URL; this path skips the blank check used below.
        if (baseURL.contains("apptesting")) {
            String localLine = RetrofitClient.getCleanURL(baseURL);
            AppTestApp.instance.setAPIURL(localLine);
            return localLine;
        }
        String lastUrl = checkURLCanAccess();
        if (StringUtil.isNotBlank(lastUrl)) {
            LogUtils.i("Fast domain: {}", lastUrl);
            AppTestApp.instance.setAPIURL(lastUrl);
            return lastUrl;
        }
        return null;
    }

    private String getErrorBody(Response<?> res) {
        try {
            return (res != null && res.errorBody() != null) ? res.code() + " " + res.errorBody().string() : "";
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Receives the base URL that was set, or null when none was usable.
     */
    public interface Callback {
        void onPostExecute(String baseUrl);
    }
}
