/*
 * assistActivity hooks a global-layout listener onto the content frame's first child, and that
 * registration alone keeps the object alive. Each layout pass resizes the child to the window's
 * visible height.
 */
package prod.apptest.com.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/** Sizes the content view to the visible frame, so a soft keyboard over a full-screen window does not cover the page. */
public class AndroidBug5497Workaround {

    private final View child;
    private final FrameLayout.LayoutParams params;
    private int usableHeightPrevious;

    private AndroidBug5497Workaround(Activity activity) {
        // Call after setContentView, or getChildAt returns null and the next line throws.
        FrameLayout content = activity.findViewById(android.R.id.content);
        child = content.getChildAt(0);
        params = (FrameLayout.LayoutParams) child.getLayoutParams();
        child.getViewTreeObserver().addOnGlobalLayoutListener(this::resize);
    }

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private void resize() {
        Rect visible = new Rect();
        child.getWindowVisibleDisplayFrame(visible);
        int usableHeight = visible.bottom - visible.top;
        // E.g. a frame of 1920 pixels shrinking to 1120 under a keyboard sets the height to 1120
        // once; repeats and zero are skipped, so the relayout cannot trigger itself in a loop.
        if (usableHeight != usableHeightPrevious && usableHeight > 0) {
            params.height = usableHeight;
            child.requestLayout();
            usableHeightPrevious = usableHeight;
        }
    }
}
