package prod.apptest.com.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import okhttp3.mockwebserver.MockWebServer;
import prod.apptest.com.AppTestApp;
import prod.apptest.com.Robo;

@RunWith(RobolectricTestRunner.class)
public class X5ActivityTest {

    private final MockWebServer server = new MockWebServer();
    private ActivityController<X5_Activity> controller;

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    private X5_Activity launch() {
        controller = Robolectric.buildActivity(X5_Activity.class).setup();
        return controller.get();
    }

    private String loaded(X5_Activity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void multiLineLoadsTheFirstAnsweringLineWithTheAffiliateCode() {
        String line = Robo.line(server);
        server.enqueue(Robo.lines(line));
        AppTestApp.merchantUrl = line;
        X5_Activity activity = launch();
        Robo.idleUntil(() -> loaded(activity) != null);
        assertEquals(line + "/m/index.html?affiliateCode=demoaff_1", loaded(activity));
        assertEquals(line, AppTestApp.instance.getLastUrl());
    }
}
