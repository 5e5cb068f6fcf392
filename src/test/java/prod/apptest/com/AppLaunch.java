/*
 * Starts the local line server, builds and resumes X5_Activity, then runs the main looper until
 * the web view has loaded a URL, a dialog has appeared or 15 seconds have passed, and prints what
 * it found without asserting anything.
 */
package prod.apptest.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import linestub.LineServer;
import prod.apptest.com.activity.X5_Activity;

/**
 * Not a test by name (surefire skips it): `mvn test -Dtest=AppLaunch` starts the app from its manifest
 * with the line-server stand-in on the manifest's merchant_url, opens the launcher and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunch {
    @Test
    public void launch() throws Exception {
        HttpServer server = LineServer.start(18080, AppTestApp.merchantUrl);
        try (ActivityController<X5_Activity> c = Robolectric.buildActivity(X5_Activity.class).setup()) {
            X5_Activity a = c.get();
            long end = System.currentTimeMillis() + 15000;
            while (shadowOf(a.webView).getLastLoadedUrl() == null && ShadowDialog.getLatestDialog() == null
                    && System.currentTimeMillis() < end) {
                // Idling runs posted main-thread work, and the short sleep lets network threads
                // answer.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            Dialog d = ShadowDialog.getLatestDialog();
            // "none" is printed when no dialog exists or the dialog has no android.R.id.message
            // view.
            System.out.println("LAUNCHED " + a.getClass().getName()
                    + "\n  web view loads: " + shadowOf(a.webView).getLastLoadedUrl()
                    + "\n  toast: " + ShadowToast.getTextOfLatestToast()
                    + "\n  dialog: " + (d == null || d.findViewById(android.R.id.message) == null ? "none"
                            : ((TextView) d.findViewById(android.R.id.message)).getText()));
        } finally {
            // In finally, so the port is freed even when the launch throws; 0 stops the server
            // without waiting.
            server.stop(0);
        }
    }
}
