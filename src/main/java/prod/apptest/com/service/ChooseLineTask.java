/*
 * Picks a working API base URL on a worker thread and hands it, or null when no line answers, to a
 * callback on the main thread. It first re-probes the previous winner if that URL was used within
 * a day. Otherwise it races a shuffled sample of up to 20 known routes in parallel and takes the
 * first one whose response still lists itself. If none does, it asks the backup domains for a
 * fresh route list and, when that list holds an unknown URL, races once more. Each good response
 * also replaces the route list stored in AppTestApp, and the winner becomes both the API URL and
 * the saved last URL.
 */
package prod.apptest.com.service;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.google.android.gms.common.util.CollectionUtils;
import com.hjq.toast.ToastUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import java8.util.concurrent.CompletableFuture;

import prod.apptest.com.AppTestApp;
import prod.apptest.com.R;
import prod.apptest.com.api.RetrofitClient;
import prod.apptest.com.api.SystemService;
import prod.apptest.com.api.modal.Domain;
import prod.apptest.com.api.modal.DomainRoute;
import prod.apptest.com.api.modal.JsonResponse;
import prod.apptest.com.utils.LogUtils;
import prod.apptest.com.utils.StringUtil;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ChooseLineTask extends AsyncTask<Void, Void, String> {

    /**
     * Caps each race; a longer list is shuffled first, so every run probes a different random
     * subset.
     */
    private static final int MAX_LINES = 20;

    /**
     * Held weakly so the task does not keep a closed activity alive; it is used only for the
     * opening toast.
     */
    private final WeakReference<Activity> activityRef;
    private final String baseURL;
    /**
     * Counted down elsewhere; onPostExecute blocks until it reaches zero.
     */
    private final CountDownLatch latch;
    private final Callback callback;
    /**
     * Read when the task is built, then replaced by the split merchant URL list when empty, or by
     * a backup list during chooseLine.
     */
    private List<Domain> domainList;

    public ChooseLineTask(Activity activity, CountDownLatch latch, Callback callback) {
        this.activityRef = new WeakReference<>(activity);
        this.latch = latch;
        this.callback = callback;
        this.baseURL = AppTestApp.merchantUrl;
        this.domainList = AppTestApp.instance.getDomainRoute();
    }

    private Activity getActivity() {
        Activity activity = activityRef.get();
        // Returns null when the activity was collected, is finishing or is destroyed, so the toast
        // is skipped for a dead screen.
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
        LogUtils.i("Fetch domain route");
        // Must run before chooseLine, so that an empty stored route is filled from the merchant
        // URL list first.
        initDomainRoute();
        return chooseLine(true);
    }

    @Override
    protected void onPostExecute(String baseUrl) {
        try {
            // Runs on the main thread and blocks it until the latch reaches zero; an interrupt is
            // ignored, and the callback still gets the result, which may be null.
            latch.await();
        } catch (InterruptedException ignored) {}
        callback.onPostExecute(baseUrl);
    }

    // 初始化或重新賦值 DomainRoute
    private void initDomainRoute() {
        if (CollectionUtils.isEmpty(domainList)) {
            // The separator is a comma plus any run of commas and spaces around it; for example
            // "a.com , b.com,,c.com" gives a.com, b.com and c.com, and trim removes a leading
            // space on the first item.
            String[] domainArr = baseURL.split("\\s*,[,\\s]*");
            List<Domain> routes = new ArrayList<>(domainArr.length);
            for (String d : domainArr) {
                Domain domain = new Domain();
                domain.setDomainName(d.trim());
                routes.add(domain);
            }
            domainList = routes;
            // Persisted so that the built list, not an empty one, is what AppTestApp holds from
            // now on.
            AppTestApp.instance.saveDomainRoutes(domainList);
        }
    }

    /**
     * Returns the previous winner only when it is non-blank, its access time is not -1 and is
     * under a day old (86,400,000 ms), a short-timeout route request to it succeeds, and the
     * returned list still contains it; otherwise returns null.
     */
    private String getLastUrl() {
        String lastUrl = AppTestApp.instance.getLastUrl();
        if (StringUtil.isNotBlank(lastUrl)) {
            long lastAccess = AppTestApp.instance.getAccessLastUrl();
            long currentTime = new Date().getTime();
            if (lastAccess != -1 && (currentTime - lastAccess) < DateUtils.DAY_IN_MILLIS) {
                Retrofit speedConfig;
                SystemService fastService;
                speedConfig = RetrofitClient.getRetrofitShortTimeoutInstance(lastUrl);
                fastService = speedConfig.create(SystemService.class);
                LogUtils.i("Ready speed test last url: {}", lastUrl);
                Call<JsonResponse<DomainRoute>> req = fastService.getDomainRoute(AppTestApp.deviceType);
                try {
                    Response<JsonResponse<DomainRoute>> res = req.execute();
                    if (res.isSuccessful() && res.body() != null) {
                        // The returned list is stored in AppTestApp even when lastUrl is no longer
                        // in it, but this task's own domainList is not changed.
                        saveDomainRoute(res.body().getValue().getDomainList());
                        if (isRouteContains(res.body().getValue().getDomainList(), lastUrl)) {
                            return lastUrl;
                        } else {
                            LogUtils.w("Domain: " + lastUrl + " already be removed from API");
                        }
                    } else {
                        LogUtils.e("Domain route failed: " + lastUrl + " response: " + getErrorBody(res));
                    }
                } catch (Exception e) {
                    LogUtils.e("Domain route failed: " + lastUrl, e);
                }
            } else {
                LogUtils.d("Last url: {} expired", lastUrl);
            }
        }
        return null;
    }

    private boolean isRouteContains(List<Domain> routes, String domain) {
        // Both sides go through getCleanURL and trim before a case-insensitive compare, so case
        // and surrounding spaces never cause a mismatch.
        String cleanUrlTest = RetrofitClient.getCleanURL(domain).trim();
        for (Domain host : routes) {
            if (cleanUrlTest.equalsIgnoreCase(RetrofitClient.getCleanURL(host.getDomainName()).trim())) {
                return true;
            }
        }
        return false;
    }

    // 設置 baseURL
    private String chooseLine(boolean allowGetNewDomainRoute) {
        String lastUrl = getLastUrl();
        if (StringUtil.isNotBlank(lastUrl)) {
            LogUtils.i("Fast domain: {}", lastUrl);
            AppTestApp.instance.setAPIURL(lastUrl);
            AppTestApp.instance.saveLastUrl(lastUrl, false);
            return lastUrl;
        } else {
            // Clears the stored last URL whenever it was absent or failed the check.
            AppTestApp.instance.saveLastUrl("", false);
        }
        // With no routes at all, the task returns null and never asks the backup domains.
        if(domainList != null && domainList.size() != 0){
            Retrofit speedTestConfig;
            SystemService service;
            // Shuffles a copy so the stored order stays intact; for example, 35 routes give 20
            // random probes, while 8 routes give all 8.
            List<Domain> tryTemp = new ArrayList<>(domainList);
            Collections.shuffle(tryTemp);
            tryTemp = tryTemp.subList(0, Math.min(MAX_LINES, tryTemp.size()));
            final List<CompletableFuture<JsonResponse<DomainRoute>>> futures = new ArrayList<>(tryTemp.size());
            // Domains actually tested, index-aligned with futures (blacklisted lines are skipped)
            final List<Domain> tested = new ArrayList<>(tryTemp.size());
            for (Domain domain:tryTemp) {
                String cleanUrlResult = RetrofitClient.getCleanURL(domain.getDomainName());
                // Routes whose clean URL is in AppTestApp.cleanUrls are skipped; if all of them
                // are skipped, futures stays empty and the polling loop never runs.
                if (AppTestApp.cleanUrls.contains(cleanUrlResult)) {
                    continue;
                }
                speedTestConfig  = RetrofitClient.getRetrofitInstance(domain.getDomainName());
                service = speedTestConfig.create(SystemService.class);
                LogUtils.i("Ready speed test: {}", domain.getDomainName());
                Call<JsonResponse<DomainRoute>> req = service.getDomainRoute(AppTestApp.deviceType);
                tested.add(domain);
                // Each request runs on CompletableFuture's default async executor and yields the
                // body only when the returned list names this same domain; errors are logged and
                // turned into null.
                futures.add(CompletableFuture.supplyAsync(() -> {
                    Response<JsonResponse<DomainRoute>> res;
                    try {
                        res = req.execute();
                        // Retrofit gives a null body for a non-2xx response, so such a response is
                        // logged here and then falls through to null.
                        if (!res.isSuccessful()) {
                            LogUtils.e("Domain route failed: " + domain.getDomainName() + " response: " + getErrorBody(res));
                        }
                        if(res.body() != null) {
                            if(isRouteContains(res.body().getValue().getDomainList(), domain.getDomainName())) {
                                return res.body();
                            } else {
                                LogUtils.w("Domain: " + domain.getDomainName() + " already be removed from API");
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.e("Domain route failed: " + domain.getDomainName(), e);
                    }
                    return null;
                }));
            }
            // Indexes of futures that finished without a usable body.
            Set<Integer> discards = new HashSet<>(futures.size());
            boolean done = false;
            String domain = null;
            // Polls in a tight loop without sleeping until one future wins, every future is
            // discarded, or no futures were started.
            while (futures.size() > 0 && !done && discards.size() != futures.size()) {
                int size = futures.size();
                for (int i = 0; i < size; ++i) {
                    CompletableFuture<JsonResponse<DomainRoute>> f = futures.get(i);
                    if (discards.contains(i) || !f.isDone()) continue;
                    try {
                        JsonResponse<DomainRoute> body = f.get();
                        // A null result is discarded and the scan restarts from index 0; for
                        // example, if future 1 of 0..2 fails first, the next pass checks 0 again
                        // before 2.
                        if (body == null) {
                            LogUtils.e("Speed test failure: " + tested.get(i).getDomainName());
                            discards.add(i);
                            break;
                        }
                        // The first non-null body wins: its list replaces the stored route, and
                        // the clean form of the matching entry in the index-aligned tested list
                        // becomes the result.
                        done = true;
                        saveDomainRoute(body.getValue().getDomainList());
                        domain = RetrofitClient.getCleanURL(tested.get(i).getDomainName());
                        LogUtils.i("Save new domain route");
                        break;
                    } catch (Exception e) {
                        // An exception from get also discards that index, but here the scan moves
                        // on to the next index without restarting.
                        LogUtils.e("Speed test failure: " + tested.get(i).getDomainName(), e);
                        discards.add(i);
                    }
                }
            }
            for (CompletableFuture<?> f : futures) {
                // Cancels every future once a winner is chosen or all have failed, so results that
                // arrive later are ignored.
                f.cancel(true);
            }
            LogUtils.i("Speed test finished");
            if (StringUtil.isBlank(domain)) {
                LogUtils.w("Domain route is empty, no line can use");
                // Asks the backup domains only once, and races again only if their list adds a
                // clean URL not already known, so an unchanged list never repeats the same failed
                // probes.
                if (allowGetNewDomainRoute) {
                    List<Domain> newDomain = backupDomainGetDomainRoute();
                    if (hasNewDomainRoute(newDomain)) {
                        this.domainList = newDomain;
                        AppTestApp.instance.saveDomainRoutes(this.domainList);
                        return chooseLine(false);
                    }
                }
                return null;
            } else {
                LogUtils.i("Fast domain: {}", domain);
                // The winning clean URL becomes the API base and the saved last URL.
                AppTestApp.instance.setAPIURL(domain);
                AppTestApp.instance.saveLastUrl(domain, true);
                return domain;
            }
        }else{
            LogUtils.e("Domain route empty");
            return null;
        }
    }

    /**
     * For example, existing {a, b} and new {b, c} give true because c is unknown, while new {a},
     * an empty list or null give false. The set compare is case-sensitive, unlike isRouteContains.
     */
    private boolean hasNewDomainRoute(List<Domain> newDomainList) {
        if (CollectionUtils.isEmpty(newDomainList)) {
            return false;
        }
        Set<String> allExistDomainName = new HashSet<>(domainList.size());
        for (Domain d : domainList) {
            allExistDomainName.add(RetrofitClient.getCleanURL(d.getDomainName()));
        }
        Set<String> allNewDomainName = new HashSet<>(newDomainList.size());
        for (Domain d : newDomainList) {
            allNewDomainName.add(RetrofitClient.getCleanURL(d.getDomainName()));
        }
        return !allExistDomainName.containsAll(allNewDomainName);
    }

    /**
     * Splits AppTestApp.backupDomain like the merchant list and asks every backup domain for a
     * route in parallel, with no blacklist, no cap and no check that the answer lists the asker.
     * It uses the same polling, discard and cancel pattern as chooseLine and returns the first
     * usable body's domain list, or null.
     */
    private List<Domain> backupDomainGetDomainRoute() {
        String[] domainArr = AppTestApp.backupDomain.split("\\s*,[,\\s]*");
        final List<Domain> backupDomain = new ArrayList<>(domainArr.length);
        for (String d : domainArr) {
            Domain domain = new Domain();
            domain.setDomainName(d.trim());
            backupDomain.add(domain);
        }
        int count = backupDomain.size();
        final List<CompletableFuture<JsonResponse<DomainRoute>>> futures = new ArrayList<>(count);
        for (Domain domain : backupDomain) {
            Retrofit speedTestConfig = RetrofitClient.getRetrofitInstance(domain.getDomainName());
            SystemService service = speedTestConfig.create(SystemService.class);
            LogUtils.i("Ready fetch domain route from backup domain: {}", domain.getDomainName());
            Call<JsonResponse<DomainRoute>> req = service.getDomainRoute(AppTestApp.deviceType);
            futures.add(CompletableFuture.supplyAsync(() -> {
                Response<JsonResponse<DomainRoute>> res;
                try {
                    res = req.execute();
                    if (!res.isSuccessful()) {
                        LogUtils.e("Domain route failed: " + domain.getDomainName() + " response: " + getErrorBody(res));
                    }
                    // Any non-null body is returned without checking its contents.
                    return res.body();
                } catch (Exception e) {
                    LogUtils.e("Domain route failed: " + domain.getDomainName(), e);
                }
                return null;
            }));
        }
        Set<Integer> discards = new HashSet<>(futures.size());
        boolean done = false;
        List<Domain> newDomainList = null;
        while (!done && discards.size() != futures.size()) {
            int size = futures.size();
            for (int i = 0; i < size; ++i) {
                CompletableFuture<JsonResponse<DomainRoute>> f = futures.get(i);
                if (discards.contains(i) || !f.isDone()) continue;
                try {
                    JsonResponse<DomainRoute> body = f.get();
                    String backupDomainName = backupDomain.get(i).getDomainName();
                    if (body == null) {
                        LogUtils.e("Speed test failure: " + backupDomainName);
                        discards.add(i);
                        break;
                    }
                    done = true;
                    // A body whose value is null throws here and is discarded like a failed
                    // request.
                    newDomainList = body.getValue().getDomainList();
                    LogUtils.i("Get new domain route from backup domain: {}", backupDomainName);
                    break;
                } catch (Exception e) {
                    LogUtils.e("Speed test failure: " + backupDomain.get(i).getDomainName(), e);
                    discards.add(i);
                }
            }
        }
        for (CompletableFuture<?> f : futures) {
            f.cancel(true);
        }
        LogUtils.i("backup domain get domain route done");
        if (CollectionUtils.isEmpty(newDomainList)) {
            LogUtils.w("backup domain get domain route is empty");
        }
        return newDomainList;
    }

    private void saveDomainRoute(List<Domain> newDomainList) {
        AppTestApp.instance.saveDomainRoutes(newDomainList);
    }

    private String getErrorBody(Response<?> res) {
        try {
            // Builds "code body" text for logging, for example "503 busy"; it is empty when there
            // is no error body and null if reading throws. Reading consumes the error body stream.
            return (res != null && res.errorBody() != null) ? res.code() + " " + res.errorBody().string() : "";
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Receives the chosen base URL, or null when no line worked.
     */
    public interface Callback {
        void onPostExecute(String baseUrl);
    }
}
