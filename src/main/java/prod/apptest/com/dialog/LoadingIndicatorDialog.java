/*
 * Inflates dialog_loading and keeps its message and progress views. GlobalConfig.loadingConfig is
 * read only in the constructor, so later changes reach only dialogs built afterwards. BaseActivity
 * makes one per activity, hides it when a page finishes and dismisses it in onDestroy.
 */
package prod.apptest.com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import globals.GlobalConfig;
import loading.LoadingConfig;
import prod.apptest.com.R;

/** A spinner with a message, shaped by GlobalConfig.loadingConfig. */
public class LoadingIndicatorDialog extends Dialog {

    private final TextView message;
    private final ProgressBar progress;

    public LoadingIndicatorDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
        // findViewById finds these views only because setContentView ran above.
        message = findViewById(R.id.loading_message);
        progress = findViewById(R.id.loading_progress);
        LoadingConfig config = GlobalConfig.loadingConfig;
        if (config != null) {
            message.setText(config.getLoadingText());
            // LoadingConfig's default of -1 for both sides equals MATCH_PARENT, so an untouched
            // config makes the window fill the screen.
            getWindow().setLayout(config.getWidth(), config.getHeight());
            if (config.getTouchOutside()) {
                // touches outside the dialog reach the page behind it
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }
        }
    }

    public void setMessage(CharSequence text) {
        message.setText(text);
    }

    public void setFakeProgress(int value) {
        progress.setProgress(value);
    }
}
