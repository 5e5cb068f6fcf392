/*
 * Returns the brand string the platform reports for this device.
 */
package prod.apptest.com.utils;

import android.os.Build;

public final class SystemUtil {

    private SystemUtil() {
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }
}
