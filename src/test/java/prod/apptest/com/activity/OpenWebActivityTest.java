/*
 * Drives OpenWebActivity under Robolectric. setUp launches it with a Url extra, and each test then
 * checks what the page's WebView, JavaScript bridges, chrome client, back handling, file chooser
 * or broadcast receiver does. State is read through Robolectric shadows: the WebView shadow
 * records loaded URLs, evaluated JavaScript and registered bridges, while ShadowDialog and
 * ShadowToast expose the latest dialog and toast. Work posted to the main looper only runs when
 * the looper is idled, so idle() follows each action whose effect is then asserted. Tests that
 * need a network start a MockWebServer, some on the fixed port 18080, and shut it down in a
 * finally block.
 */
package prod.apptest.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import prod.apptest.com.AppTestApp;

import prod.apptest.com.R;
import prod.apptest.com.api.RetrofitClient;
import prod.apptest.com.Robo;

@RunWith(RobolectricTestRunner.class)
public class OpenWebActivityTest {

    /**
     * The tests only check that this address is handed to the WebView and becomes the last loaded
     * URL, never what it serves.
     */
    static final String URL = "http://127.0.0.1:9/page";
    private ActivityController<OpenWebActivity> controller;
    private OpenWebActivity activity;
    private WebView web;

    @Before
    public void setUp() {
        // openCheck is static, so it outlives any single activity; it is reset before every build
        // so a value left by another test cannot carry into this one.
        BaseNativeWebActivity.openCheck = false;
        // setup() runs the create, start and resume steps, so onCreate has already read the Url
        // extra and started loading before any test body runs.
        controller = Robolectric.buildActivity(OpenWebActivity.class,
                new Intent(Intent.ACTION_VIEW).putExtra("Url", URL)).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
    }

    @After
    public void tearDown() {
        // Each activity is driven all the way to destroyed, so the next test builds a fresh one
        // rather than sharing a live instance.
        controller.pause().stop().destroy();
    }

    /**
     * Returns the object registered on the WebView under this JavaScript name, or null if there is
     * none; callers cast it to the bridge class they expect, so a wrong name fails as a
     * NullPointerException at the call.
     */
    private Object bridge(String name) {
        return shadowOf(web).getJavascriptInterface(name);
    }

    /**
     * Presses one button, such as DialogInterface.BUTTON_POSITIVE, on the latest dialog, which
     * must be an androidx AlertDialog or the cast fails. It then idles so that handlers posted by
     * the click run before the caller asserts.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper so far, so results that bridges, clicks or
        // broadcasts post become visible to assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheUrlExtraWithTheAppUserAgent() {
        // Both values come from onCreate: the Url extra is the last URL loaded, and the WebView's
        // user agent is set to RetrofitClient's.
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(RetrofitClient.getUserAgent(), web.getSettings().getUserAgentString());
    }

    @Test
    public void pageBridges() {
        ((BaseNativeWebActivity.JavaScriptInterface) bridge("JSInterface")).clearCache("done()");
        idle();
        assertEquals(activity.getString(R.string.cleanCache), ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:done()", shadowOf(web).getLastEvaluatedJavascript());

        // LaunchOpen shows both the loading view and a dialog, and LaunchClose, called here with
        // 1, hides both again.
        View loading = activity.findViewById(R.id.loading);
        ((BaseNativeWebActivity.JavaScriptInterface_LaunchOpen) bridge("LaunchOpen")).Open();
        idle();
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((BaseNativeWebActivity.JavaScriptInterface_LaunchClose) bridge("LaunchClose")).Close(1);
        idle();
        assertEquals(View.GONE, loading.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ((BaseNativeWebActivity.JavaScriptInterface_Color) bridge("Color")).setColors("#FF0000");
        idle();
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());

        // LogOpen shows the log view and LogClose hides it. The text ending in a newline followed
        // by "hello" shows that setText appends a line rather than replacing the content.
        TextView log = activity.findViewById(R.id.webviewtext);
        ((BaseNativeWebActivity.JavaScriptInterface_LogOpen) bridge("LogOpen")).Open();
        ((BaseNativeWebActivity.JavaScriptInterface_LogTest) bridge("LogTest")).setText("hello");
        idle();
        assertEquals(View.VISIBLE, log.getVisibility());
        assertTrue(log.getText().toString().endsWith("\nhello"));
        ((BaseNativeWebActivity.JavaScriptInterface_LogClose) bridge("LogClose")).Close();
        idle();
        assertEquals(View.GONE, log.getVisibility());

        ((BaseNativeWebActivity.JavaScriptInterface2) bridge("Android")).openAndroid("intent://x#Intent;scheme=weixin;end");
        assertEquals("weixin://x", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backGoesBackElseAsksBeforeExit() {
        // With history, back only calls goBack, exactly once.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        // Without history, back shows a confirm dialog instead, and its positive button finishes
        // the activity.
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBeforeAnyPageAsksBeforeExit() {
        // Built with no Url extra, so the WebView has no history and back falls through to the
        // exit dialog.
        ActivityController<OpenWebActivity> empty = Robolectric.buildActivity(OpenWebActivity.class).setup();
        empty.get().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        empty.pause().stop().destroy();
    }

    @Test
    public void withoutAStoredListTheAssetLinesAreTested() throws Exception {
        // The port is fixed at 18080 so that the server answers at the address the queued
        // responses name. Two responses are queued for the requests the line check makes.
        MockWebServer server = new MockWebServer();
        server.start(18080);
        try {
            server.enqueue(Robo.lines("http://127.0.0.1:18080"));
            server.enqueue(Robo.lines("http://127.0.0.1:18080"));
            RetrofitClient.getRetrofitInstance("http://127.0.0.1:18080"); // as the launcher's line check leaves it
            // The path is the stored list file under filesDir, which a fresh test has not written,
            // so the activity falls back to the lines bundled in its assets.
            activity.isExist(new File(activity.getFilesDir(), AppTestApp.appNames).getPath());
            // Passes once the WebView has loaded the line that answered, which is the mock
            // server's own address.
            Robo.idleUntil(() -> "http://127.0.0.1:18080".equals(shadowOf(web).getLastLoadedUrl()));
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aPageHostAnsweringHtmlLeavesTheListAlone() throws Exception {
        MockWebServer server = new MockWebServer();
        // The page host answers HTML rather than a line list. The first request must reach the
        // route path appended to the Url extra, /page/wps/system/domainRoute?device=1.
        server.enqueue(new MockResponse().setBody("<html></html>"));
        server.start();
        try {
            ActivityController<OpenWebActivity> page = Robolectric.buildActivity(OpenWebActivity.class,
                    new Intent().putExtra("Url", Robo.line(server) + "/page")).setup();
            assertEquals("/page/wps/system/domainRoute?device=1", server.takeRequest().getPath());
            // This waits 1.5 seconds of wall time while the looper keeps idling, giving the
            // background work time to finish before the test checks that no list file was written.
            long end = System.currentTimeMillis() + 1500;
            Robo.idleUntil(() -> System.currentTimeMillis() > end);
            assertFalse(new File(activity.getFilesDir(), AppTestApp.appNames).exists());
            page.pause().stop().destroy();
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void uploadFromAlbumCameraOrCancel() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // The same callback serves every round. picked starts as an empty array, so a null seen
        // later proves the callback was actually called with null.
        AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = picked::set;

        chrome.onShowFileChooser(web, callback, null);
        click(DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent album = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        Uri image = Uri.parse("content://media/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(image, picked.get()[0]);

        chrome.onShowFileChooser(web, callback, null);
        // Cancelling the chooser dialog must still answer the callback, here with null.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertNull(picked.get());

        chrome.onShowFileChooser(web, callback, null);
        // Without the camera permission, the positive button requests CAMERA rather than opening
        // the camera.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // picked is reset to a non-null value so that the null passed on denial can be seen.
        picked.set(new Uri[0]);
        // A denial for request code 3 answers the callback with null and shows a dialog whose
        // positive button opens the app's settings page, package:prod.apptest.com.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(picked.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("package:prod.apptest.com", shadowOf(activity).getNextStartedActivity().getDataString());

        // Once CAMERA is granted, the positive button starts ACTION_IMAGE_CAPTURE with an
        // EXTRA_OUTPUT Uri, which is checked by its FileProvider authority.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chrome.onShowFileChooser(web, callback, null);
        click(DialogInterface.BUTTON_POSITIVE);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("prod.app_bongvip.com.fileProvider", output.getAuthority());
    }

    @Test
    public void aNewWindowOpensOnceOrAsAnIntent() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // onCreateWindow receives a Message that carries a WebViewTransport; the chrome client
        // places the new WebView in it, and the test reads it back.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView window = transport.getWebView();
        // The popup's first https navigation starts a new OpenWebActivity with that Url. A second
        // navigation starts nothing, so a popup hands off only once.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://other.example/x");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenWebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://other.example/x", opened.getStringExtra("Url"));
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://other.example/y");
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "intent://p#Intent;scheme=alipays;end");
        assertEquals("alipays://p", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aReceivedMessageIsNotified() {
        // A local broadcast with KEY_MESSAGE becomes notification id 1 carrying that text, and its
        // content intent reopens OpenWebActivity.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(BaseNativeWebActivity.MESSAGE_RECEIVED_ACTION).putExtra(BaseNativeWebActivity.KEY_MESSAGE, "hello"));
        idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("hello", shadowOf(notification).getContentText());
        assertEquals(OpenWebActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void fullProgressHidesTheLoadingViewAndDialog() {
        ((BaseNativeWebActivity.JavaScriptInterface_LaunchOpen) bridge("LaunchOpen")).Open();
        idle();
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(web.getSettings().getBlockNetworkImage());
    }
}
