package prod.apptest.com.utils;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import prod.apptest.com.AppTestApp;

public final class Calculation {

    /** How WebActivity writes times, and how AppTestApp.setTimes and friendly_time read them. */
    public static final String TIME_PATTERN = "yyyy-MM-dd kk:mm:ss";

    private Calculation() {
    }

    /**
     * Compares now ("yyyy-MM-dd kk:mm:ss") with the time that AppTestApp.setTimes stored:
     * "update" when none is stored or it is 24 hours old or more, else how many minutes ago it was.
     */
    public static String friendly_time(String now) {
        long stored = AppTestApp.instance.getAccessLastUrl();
        try {
            long elapsed = new SimpleDateFormat(TIME_PATTERN, Locale.US).parse(now).getTime() - stored;
            if (stored == -1 || elapsed >= DateUtils.DAY_IN_MILLIS) {
                return "update";
            }
            return (elapsed / 60000) + " min";
        } catch (ParseException e) {
            return "update";
        }
    }
}
