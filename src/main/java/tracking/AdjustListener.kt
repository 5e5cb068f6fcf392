/*
 * Both callbacks write one info entry through LogUtils and change no state; the attribution entry
 * also names the app's package. A null report appears as "null", since LogUtils appends arguments
 * as text.
 */
package tracking

import android.content.Context
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.OnAttributionChangedListener
import com.adjust.sdk.OnSessionTrackingSucceededListener
import prod.apptest.com.utils.LogUtils

/** Adjust's attribution-changed and session-success listener: logs what Adjust reports. */
class AdjustListener(private val context: Context) : OnAttributionChangedListener,
    OnSessionTrackingSucceededListener {

    override fun onAttributionChanged(attribution: AdjustAttribution?) {
        LogUtils.i("Adjust attribution of {}: {}", context.packageName, attribution)
    }

    override fun onFinishedSessionTrackingSucceeded(sessionSuccess: AdjustSessionSuccess?) {
        LogUtils.i("Adjust session tracked: {}", sessionSuccess)
    }
}
