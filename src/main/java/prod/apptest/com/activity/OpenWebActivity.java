/*
 * Supplies constant answers to BaseNativeWebActivity's hooks, false for each boolean one and its
 * own class as the window class, then starts the page once the base onCreate has run.
 */
package prod.apptest.com.activity;

import android.os.Bundle;

import prod.apptest.com.R;

/** Shows the page named by the "Url" extra in BaseNativeWebActivity's web view. */
public class OpenWebActivity extends BaseNativeWebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initView; a missing extra gives null.
        apiURL = getIntent().getStringExtra("Url");
        initView();
    }

    @Override
    protected String getTag() {
        return "OpenWebActivity";
    }

    @Override
    protected boolean isAutoCloseSplash() {
        return false;
    }

    @Override
    protected int getWebViewId() {
        return R.id.webview;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_webs;
    }

    @Override
    protected boolean forceOpenBrowser() {
        return false;
    }

    @Override
    protected Class getOpenWindowClass() {
        return OpenWebActivity.class;
    }

    @Override
    protected boolean isSupportStaticAssets() {
        return false;
    }
}
