/*
 * idleUntil checks its condition, runs queued main-looper work and sleeps 20 ms between checks,
 * failing with an AssertionError after 15 seconds. lines and line build MockWebServer answers and
 * base URLs for the route lookup.
 */
package prod.apptest.com;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** Test helpers: the main looper idled until a condition holds, and line-server answers. */
public final class Robo {

    private Robo() {
    }

    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interrupts are rethrown unchecked, so callers need not declare them.
                throw new RuntimeException(e);
            }
        }
    }

    /** The line server's answer listing the given lines. */
    public static MockResponse lines(String... lines) {
        StringBuilder sb = new StringBuilder("{\"value\":{\"domainList\":[");
        for (int i = 0; i < lines.length; i++) {
            // lines("a", "b") gives
            // {"value":{"domainList":[{"domainName":"a"},{"domainName":"b"}]}}, and no names give
            // an empty list; names go in unescaped, so they must not contain quotes.
            sb.append(i == 0 ? "" : ",").append("{\"domainName\":\"").append(lines[i]).append("\"}");
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(sb.append("]}}").toString());
    }

    public static String line(MockWebServer server) {
        return "http://127.0.0.1:" + server.getPort();
    }
}
