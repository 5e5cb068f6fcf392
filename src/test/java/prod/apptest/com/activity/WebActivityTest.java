/*
 * Tests WebActivity's launch path, where no Url is passed and the page comes from a server line
 * that was stored earlier or found by testing a list. Each test seeds AppTestApp's stored server
 * URL and its time, and sometimes the "demo" list file, then launches and checks the loaded URL,
 * the stored values and the list file that is rewritten in the background. tearDown destroys the
 * activity only if one was launched, and always shuts the server down.
 */
package prod.apptest.com.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateFormat;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockWebServer;
import prod.apptest.com.AppTestApp;
import prod.apptest.com.R;
import prod.apptest.com.Robo;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * The activity keeps its line list in this file; tests poll it through listText, and one
     * writes it before launch.
     */
    private final File list = new File(RuntimeEnvironment.getApplication().getFilesDir(), "demo");
    private ActivityController<WebActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    /**
     * The line choice finishes asynchronously, so this waits until the WebView has loaded some
     * URL; callers then assert which URL it was.
     */
    private WebView launch() {
        controller = Robolectric.buildActivity(WebActivity.class).setup();
        WebView web = controller.get().findViewById(R.id.webview);
        Robo.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    /**
     * Any failure, including a missing file, returns "", so polling conditions simply stay false
     * until the file appears with the expected text.
     */
    private String listText() {
        try {
            return new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Produces the string form that setTimes takes for the stored server time.
     */
    private static String time(long at) {
        return DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date(at)).toString();
    }

    @Test
    public void firstLaunchTestsTheAssetLinesAndStoresTheFirstToAnswer() throws Exception {
        server.start(18080);
        String line = "http://127.0.0.1:18080";
        server.enqueue(Robo.lines(line));
        server.enqueue(Robo.lines(line, "http://next.example"));
        // before is set one second early so that a timestamp taken in the same instant still
        // passes the >= check.
        long before = System.currentTimeMillis() - 1000;
        WebView web = launch();
        assertEquals(line, shadowOf(web).getLastLoadedUrl());
        assertEquals(line, AppTestApp.instance.getServerURL());
        assertTrue(AppTestApp.instance.getAccessLastUrl() >= before);
        // The second answer's list, which includes next.example, is written to the list file in
        // the background. The first request went to domainRoute with device=1.
        Robo.idleUntil(() -> listText().contains("next.example"));
        assertEquals("/wps/system/domainRoute?device=1", server.takeRequest().getPath());
    }

    @Test
    public void aServerStoredWithinTheWindowIsCheckedAndReused() throws Exception {
        server.start();
        String line = Robo.line(server);
        server.enqueue(Robo.lines(line));
        server.enqueue(Robo.lines());
        // A stored URL timed now falls inside the reuse window, so the activity checks that server
        // with one request and then loads it directly.
        AppTestApp.instance.setserverURL(line);
        AppTestApp.instance.setTimes(time(System.currentTimeMillis()));
        WebView web = launch();
        assertEquals(line, shadowOf(web).getLastLoadedUrl());
        assertEquals("/wps/system/domainRoute?device=1", server.takeRequest().getPath());
        // an empty list from the server writes the asset's list back
        Robo.idleUntil(() -> listText().contains("127.0.0.1:18080"));
        // After trimming, the file must equal app.json exactly, not merely contain its line.
        assertEquals(new String(RuntimeEnvironment.getApplication().getAssets().open("app.json").readAllBytes()).trim(), listText());
    }

    @Test
    public void anOldServerIsReplacedByTestingTheStoredList() throws Exception {
        server.start();
        String line = Robo.line(server);
        // Writes a list in the JSON shape value.domainList[].domainName, with the server as its
        // only entry.
        Files.write(list.toPath(), ("{\"value\":{\"domainList\":[{\"domainName\":\"" + line + "\"}]}}").getBytes());
        server.enqueue(Robo.lines(line));
        server.enqueue(Robo.lines(line));
        AppTestApp.instance.setserverURL("http://old.example");
        AppTestApp.instance.setTimes(time(System.currentTimeMillis() - 2 * 86400000L));
        WebView web = launch();
        assertEquals(line, shadowOf(web).getLastLoadedUrl());
        assertEquals(line, AppTestApp.instance.getServerURL());
    }

    @Test
    public void backBeforeAnyPageAsksBeforeExit() {
        // The controller is kept in the field so that tearDown destroys this activity too.
        controller = Robolectric.buildActivity(WebActivity.class).setup();
        controller.get().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bridgesBackUploadAndNotifications() throws Exception {
        server.start();
        String line = Robo.line(server);
        server.enqueue(Robo.lines(line));
        server.enqueue(Robo.lines(line));
        // A line stored just now is reused after one check, which gives the bridges a loaded page.
        AppTestApp.instance.setserverURL(line);
        AppTestApp.instance.setTimes(time(System.currentTimeMillis()));
        WebView web = launch();
        WebActivity activity = controller.get();

        ((WebActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("JSInterface")).clearCache();
        ((WebActivity.JavaScriptInterface_LogTest) shadowOf(web).getJavascriptInterface("LogTest")).setText("hi");
        ((WebActivity.JavaScriptInterface_Color) shadowOf(web).getJavascriptInterface("Color")).setColors("not a colour");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.cleanCache), ShadowToast.getTextOfLatestToast());
        assertTrue(((TextView) activity.findViewById(R.id.webviewtext)).getText().toString().endsWith("hi"));

        AtomicReference<Uri[]> picked = new AtomicReference<>(new Uri[0]);
        ValueCallback<Uri[]> callback = picked::set;
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, null);
        // Cancelling the chooser answers the callback with null.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(picked.get());

        // The broadcast text becomes notification id 1.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent(WebActivity.MESSAGE_RECEIVED_ACTION).putExtra(WebActivity.KEY_MESSAGE, "hello"));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("hello", shadowOf(shadowOf(manager).getNotification(1)).getContentText());

        // With no history, back shows the exit dialog, and its positive button finishes the
        // activity.
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
