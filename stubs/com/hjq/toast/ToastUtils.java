/*
 * Stand-in for the toast library com.hjq.toast (not served by the registry): shows real Android
 * toasts with the app's layout, gravity and offsets.
 */
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.Toast;

public final class ToastUtils {

    private static Application application;
    private static int gravity = -1;
    private static int xOffset;
    private static int yOffset;
    private static int layoutId;

    private ToastUtils() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static void setGravity(int gravity, int xOffset, int yOffset) {
        ToastUtils.gravity = gravity;
        ToastUtils.xOffset = xOffset;
        ToastUtils.yOffset = yOffset;
    }

    /** The layout's TextView carries the id android:id/message. */
    public static void setView(int layoutId) {
        ToastUtils.layoutId = layoutId;
    }

    public static void show(CharSequence text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> show(text));
            return;
        }
        Toast toast = new Toast(application);
        if (layoutId != 0) {
            toast.setView(LayoutInflater.from(application).inflate(layoutId, null));
        }
        if (gravity != -1) {
            toast.setGravity(gravity, xOffset, yOffset);
        }
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setText(text);
        toast.show();
    }
}
