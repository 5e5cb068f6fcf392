/*
 * Robolectric tests of the application class and the helpers it starts, from manifest reading and
 * saved-state reset to request headers, lock recovery, URL cleaning, DES and device UUIDs. Several
 * tests edit the package's metadata through metaData() and call app.onCreate() again, so start-up
 * reruns with the new values.
 */
package prod.apptest.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import prod.apptest.com.api.RetrofitClient;
import prod.apptest.com.api.SystemService;
import prod.apptest.com.api.modal.Domain;
import prod.apptest.com.utils.DeviceUuidFactory;
import prod.apptest.com.utils.EncryptUtils;
import tracking.ActivityTracker;

@RunWith(RobolectricTestRunner.class)
public class AppTestAppTest {

    /**
     * Robolectric builds the manifest's application, so the cast requires the manifest to name
     * AppTestApp.
     */
    private final AppTestApp app = (AppTestApp) RuntimeEnvironment.getApplication();

    @Test
    public void onCreateReadsTheManifestAndBuildsThePreferenceKeys() {
        // Expected values come from the test manifest; merchantUrl uses port 18080, the port that
        // AppLaunch's line server listens on.
        assertEquals("demo", AppTestApp.merchant);
        assertEquals("demo", AppTestApp.appNames);
        assertEquals("http://127.0.0.1:18080", AppTestApp.merchantUrl);
        assertEquals("1.0.0", AppTestApp.version);
        assertEquals(1, AppTestApp.deviceType);
        assertFalse(AppTestApp.Companion.getSingleLine());
        // " Demo_Aff_1 " lowercased, trimmed, its first "_" removed
        assertEquals("demoaff_1", AppTestApp.Companion.getAffiliateCode());
        // Each key is a prefix, "demo" and a suffix, so saved routes and last URLs are kept apart
        // per configured name.
        assertEquals("cache_demo_domainRoute", AppTestApp.Companion.getCacheKey());
        assertEquals("access_demo_domainRoute", AppTestApp.Companion.getDomainRouteAccessKey());
        assertEquals("cache_demo_lastUrl", AppTestApp.Companion.getLastUrlKey());
        assertEquals("access_demo_lastUrl", AppTestApp.Companion.getLastUrlAccessKey());
    }

    @Test
    public void anAffiliateCodeOfZeroMeansNone() {
        metaData().putString("affiliateCode", "0");
        // Rerunning start-up picks up the edited metadata; "0" becomes an empty code rather than
        // "0".
        app.onCreate();
        assertEquals("", AppTestApp.Companion.getAffiliateCode());
    }

    @Test
    public void aChangedVersionResetsTheSavedRoutesAndLastUrl() {
        Domain domain = new Domain();
        domain.setDomainName("http://line.example");
        app.saveDomainRoutes(Collections.singletonList(domain));
        app.saveLastUrl("http://line.example", true);
        app.onCreate();
        assertEquals("http://line.example", app.getLastUrl());
        assertEquals(1, app.getDomainRoute().size());

        // apply() updates the in-memory preferences at once, so the next start sees "0.9". Because
        // that differs from the manifest's 1.0.0, the start clears the routes and the last URL and
        // resets its access time to -1, the value for which friendly_time answers "update".
        app.preferences.edit().putString("VERSION", "0.9").apply();
        app.onCreate();
        assertEquals("", app.getLastUrl());
        assertEquals(-1L, app.getAccessLastUrl());
        assertTrue(app.getDomainRoute().isEmpty());
    }

    @Test
    public void requestsCarryTheUserAgentBuiltAtStartAndTheMerchant() throws Exception {
        String agent = RetrofitClient.getUserAgent();
        // "; wv" is the marker Android web views put in their default agent, so the agent must not
        // carry it.
        assertFalse(agent.contains("; wv"));
        assertTrue(agent, agent.endsWith("/" + Build.BRAND + " AppShellVer:1.0.0 UUID/" + DeviceUuidFactory.Companion.getUuid()));
        try (MockWebServer server = new MockWebServer()) {
            // Answers are served in order: the first call gets "a", the second "b".
            server.enqueue(Robo.lines("a"));
            server.enqueue(Robo.lines("b"));
            String base = Robo.line(server);
            List<Domain> first = RetrofitClient.getRetrofitInstance(base).create(SystemService.class)
                    .getDomainRoute(1).execute().body().getValue().getDomainList();
            RetrofitClient.getRetrofitShortTimeoutInstance(base).create(SystemService.class).getDomainRoute(2).execute();
            assertEquals("a", first.get(0).getDomainName());
            for (String device : new String[]{"1", "2"}) {
                // takeRequest returns requests in arrival order, so device 1 comes before 2, and
                // both clients must send the same headers.
                RecordedRequest request = server.takeRequest();
                assertEquals("/wps/system/domainRoute?device=" + device, request.getPath());
                assertEquals(agent, request.getHeader("User-Agent"));
                assertEquals("no-cache", request.getHeader("Cache-Control"));
                assertEquals("demo", request.getHeader("Merchant"));
            }
        }
    }

    @Test
    public void withAnAdjustTokenActivitiesAreTrackedAndOtherSdksStart() throws Exception {
        // Counted first, so only callbacks added by the rerun below are searched.
        int before = lifecycleCallbacks().size();
        metaData().putString("ADJUST_APP_TOKEN", "abcdefghijkl");
        metaData().putString("APPSFLYER_KEY", "devkey");
        metaData().putString("com.openinstall.APP_KEY", "oikey");
        app.onCreate();
        assertTrue(lifecycleCallbacks().subList(before, lifecycleCallbacks().size()).stream()
                .anyMatch(c -> c instanceof ActivityTracker));
        assertEquals("oikey", AppTestApp.Companion.getOpenInstallKey());
    }

    @Test
    public void aLockedWebViewDataLockIsReplaced() throws Exception {
        File dir = new File(app.getDataDir(), "app_webview_x");
        dir.mkdirs();
        File lock = new File(dir, "webview_data.lock");
        // Four bytes of content, so a length of 0 afterwards shows the file was replaced by an
        // empty one.
        Files.write(lock.toPath(), "held".getBytes());
        // The lock stays held for the whole call, so the check meets a locked file; it is released
        // before the assertions.
        try (RandomAccessFile holder = new RandomAccessFile(lock, "rw"); FileLock held = holder.getChannel().lock()) {
            AppTestApp.Companion.checkWebViewDataLock(app, "_x");
        }
        assertTrue(lock.exists());
        assertEquals(0, lock.length());
    }

    @Test
    public void cleanUrlRules() {
        // Without a scheme, https is added; the path, a trailing space and a later "http" in the
        // path are dropped; false keeps the path and the query.
        assertEquals("https://a.com", RetrofitClient.getCleanURL("a.com/x/y"));
        assertEquals("http://a.com", RetrofitClient.getCleanURL("http://a.com/x "));
        assertEquals("https://a.com", RetrofitClient.getCleanURL("https://a.com/http/x"));
        assertEquals("http://a.com/x?b=1", RetrofitClient.getCleanURL("http://a.com/x?b=1", false));
    }

    @Test
    public void desRoundTripWithAnEightByteKey() throws Exception {
        // "12345678" is eight bytes, the DES key length; the sealed text must differ from the
        // input and decrypt back to it.
        String sealed = EncryptUtils.encryptDES("device-uuid", "12345678");
        assertNotEquals("device-uuid", sealed);
        assertEquals("device-uuid", EncryptUtils.decryptDES(sealed, "12345678"));
    }

    @Test
    public void oneUuidPerInstallKeptInDeviceStats() {
        // Clearing the cached value makes the first factory resolve the UUID; the second must
        // return the same one, which is also stored in the preferences.
        DeviceUuidFactory.Companion.setUuid(null);
        String uuid = new DeviceUuidFactory(app).getUuid();
        assertEquals(uuid, new DeviceUuidFactory(app).getUuid());
        assertEquals(uuid, app.getSharedPreferences(DeviceUuidFactory.PREFS_FILE, 0)
                .getString(DeviceUuidFactory.PREFS_DEVICE_ID, null));
    }

    private Bundle metaData() {
        try {
            // Robolectric's mutable package info; edits show up when the app next reads its
            // metadata.
            return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<Object> lifecycleCallbacks() throws Exception {
        // Application keeps its registered callbacks in this private field, read here by
        // reflection.
        Field f = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        f.setAccessible(true);
        return (List<Object>) f.get(app);
    }
}
