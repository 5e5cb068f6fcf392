/*
 * Tests how X5_Activity chooses its page. In multi-line mode the merchant line is tested, a last
 * URL saved within 24 hours is reused, a backup domain supplies new lines when none answer, and a
 * retry dialog appears when nothing does; single-line mode loads the merchant URL directly. Static
 * fields on AppTestApp (merchantUrl, backupDomain and the single-line flag) are set before
 * launch() and read while the activity starts. Further tests cover connectivity broadcasts,
 * fullscreen driven by orientation, and the "Android" JavaScript bridge. Every loaded URL asserted
 * carries affiliateCode=demoaff_1.
 */
package prod.apptest.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import prod.apptest.com.AppTestApp;
import prod.apptest.com.R;
import prod.apptest.com.Robo;
import prod.apptest.com.js.JSAndroid;

@RunWith(RobolectricTestRunner.class)
public class X5ActivityTest {

    private final MockWebServer server = new MockWebServer();
    private ActivityController<X5_Activity> controller;

    @Before
    public void setUp() throws Exception {
        server.start();
        // networkErrorShown is static, so it is cleared before each test; otherwise its value from
        // an earlier test would remain.
        X5_Activity.networkErrorShown = false;
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    /**
     * Builds and resumes the activity with no extras; the line check it starts may still be
     * running when this returns, so callers wait where needed.
     */
    private X5_Activity launch() {
        controller = Robolectric.buildActivity(X5_Activity.class).setup();
        return controller.get();
    }

    /**
     * Returns the last URL handed to the activity's webView, or null before anything has loaded.
     */
    private String loaded(X5_Activity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void multiLineLoadsTheFirstAnsweringLineWithTheAffiliateCode() {
        String line = Robo.line(server);
        server.enqueue(Robo.lines(line));
        // The merchant line is the mock server, whose single answer lists itself. The page loaded
        // is that line plus /m/index.html with the affiliate code, and the line is saved as the
        // last URL.
        AppTestApp.merchantUrl = line;
        X5_Activity activity = launch();
        Robo.idleUntil(() -> loaded(activity) != null);
        assertEquals(line + "/m/index.html?affiliateCode=demoaff_1", loaded(activity));
        assertEquals(line, AppTestApp.instance.getLastUrl());
    }

    @Test
    public void aLastUrlSavedWithin24HoursOpensAtOnce() {
        String line = Robo.line(server);
        server.enqueue(Robo.lines(line));
        // A last URL saved now falls within the 24-hour window, so it loads during setup and the
        // assertion needs no waiting.
        AppTestApp.instance.saveLastUrl(line, true);
        X5_Activity activity = launch();
        assertEquals(line + "/m/index.html?affiliateCode=demoaff_1", loaded(activity));
    }

    @Test
    public void whenNoLineAnswersTheBackupDomainSuppliesNewLines() throws Exception {
        // A server that is started and then shut down leaves a port that no longer answers, so the
        // merchant line fails and the backup domain, the live server, must supply the lines. Two
        // responses are queued for the backup's requests.
        MockWebServer dead = new MockWebServer();
        dead.start();
        AppTestApp.merchantUrl = Robo.line(dead);
        dead.shutdown();
        String line = Robo.line(server);
        AppTestApp.backupDomain = line;
        server.enqueue(Robo.lines(line));
        server.enqueue(Robo.lines(line));
        X5_Activity activity = launch();
        Robo.idleUntil(() -> loaded(activity) != null);
        assertEquals(line + "/m/index.html?affiliateCode=demoaff_1", loaded(activity));
    }

    @Test
    public void whenNothingAnswersTheRetryDialogRunsTheCheckAgain() {
        String line = Robo.line(server);
        AppTestApp.merchantUrl = line;
        AppTestApp.backupDomain = line;
        // Two 500 answers make both the merchant line and the backup fail, which raises the retry
        // dialog titled msg_load_error_simple.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setResponseCode(500));
        X5_Activity activity = launch();
        Robo.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_load_error_simple),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message ends with a code in parentheses: digits, a hyphen, and two groups of four
        // hex-or-hyphen characters, for example "(12-ab3f-0c1d)".
        assertTrue(message, message.matches(".*\\(\\d+-[0-9a-f-]{4}-[0-9a-f-]{4}\\)"));

        // A good answer is queued before the click, so the repeated check succeeds and the page
        // loads.
        server.enqueue(Robo.lines(line));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idleUntil(() -> loaded(activity) != null);
        assertEquals(line + "/m/index.html?affiliateCode=demoaff_1", loaded(activity));
    }

    @Test
    public void singleLineLoadsMerchantUrlWithItsAffiliateCodeReplaced() {
        // Single-line mode skips line testing. The merchant URL's affiliateCode=old becomes
        // demoaff_1, while the other query parameters, such as tab=2, keep their place.
        AppTestApp.Companion.setSingleLine(true);
        AppTestApp.merchantUrl = "http://single.example/page?affiliateCode=old&tab=2";
        X5_Activity activity = launch();
        Robo.idleUntil(() -> loaded(activity) != null);
        assertEquals("http://single.example/page?affiliateCode=demoaff_1&tab=2", loaded(activity));
    }

    @Test
    public void networkLostShowsRetryAndNetworkBackShowsRestoredAndLoading() {
        AppTestApp.Companion.setSingleLine(true);
        X5_Activity activity = launch();
        Robo.idleUntil(() -> loaded(activity) != null);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network followed by CONNECTIVITY_ACTION counts as lost. The wait checks
        // the dialog's type, not just that one exists, so a different kind of dialog being latest
        // does not end it.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robo.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A connected Wi-Fi network then counts as restored: the network_restored toast appears,
        // and the loading indicator shows the start_loading text.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Robo.idleUntil(() -> activity.getString(R.string.network_restored).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.loadingIndicator.isShowing());
        assertEquals(activity.getString(R.string.start_loading),
                ((TextView) activity.loadingIndicator.findViewById(R.id.loading_message)).getText().toString());
    }

    @Test
    public void landscapeIsFullscreenAndPortraitIsNot() {
        AppTestApp.Companion.setSingleLine(true);
        X5_Activity activity = launch();
        // configurationChange delivers each orientation to the running activity. Landscape sets
        // FLAG_FULLSCREEN and portrait clears it.
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        assertTrue(fullscreen(activity));
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(config);
        assertFalse(fullscreen(activity));
    }

    @Test
    public void windowAndroidBridge() {
        AppTestApp.Companion.setSingleLine(true);
        X5_Activity activity = launch();
        // Items are stored in the "app_preference" preferences under a "JS_" prefix, and a removed
        // key reads back as "" rather than null.
        JSAndroid bridge = (JSAndroid) shadowOf(activity.webView).getJavascriptInterface("Android");
        bridge.storageSetItem("token", "abc");
        assertEquals("abc", bridge.storageGetItem("token"));
        assertEquals("abc", activity.getSharedPreferences("app_preference", 0).getString("JS_token", null));
        bridge.storageRemoveItem("token");
        assertEquals("", bridge.storageGetItem("token"));
        assertEquals("1.0.0", bridge.getVersion());

        // openWebView starts OpenWebActivity with the Url extra.
        bridge.openWebView("http://page.example/a");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenWebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("http://page.example/a", opened.getStringExtra("Url"));

        bridge.openAndroid("intent://pay#Intent;scheme=alipays;package=com.pay;end");
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals("alipays://pay", external.getDataString());
        assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE));

        // The event call only has to return normally; closeWebView finishes the activity.
        bridge.appFlyerLogEvent("purchase", "{\"amount\":1}");
        bridge.closeWebView();
        assertTrue(activity.isFinishing());
    }

    private static boolean fullscreen(X5_Activity activity) {
        // Masks the window flags down to FLAG_FULLSCREEN alone, so other flag bits do not affect
        // the result.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
