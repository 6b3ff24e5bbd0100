/*
 * Main screen that loads the start page into a full-screen WebView with no query suffix and
 * exposes the AndroidBallHost bridge, so the page can read and change the floating-ball state. On
 * each resume it reconciles the saved enabled flag with the overlay permission: the flag is
 * cleared when permission is missing, and the service is started when it is enabled, permitted and
 * not running. The guide activity opens from an intent extra (on creation or through onNewIntent)
 * or from the page. WebView history is saved and restored across recreation instead of reloading.
 */
package com.obvorix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * 主界面：WebView 加载网页版 + 悬浮球设置页。
 */
public class MainActivity extends Activity {

    /**
     * Boolean intent extra; when it is true the guide activity is opened and the extra removed, so
     * the same intent does not trigger it again.
     */
    public static final String EXTRA_OPEN_BALL_GUIDE = "open_ball_guide";

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Begins probing the start URL in the background before the WebView is built.
        WebShell.warmUp();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        web = new WebView(this);
        setContentView(web, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Opaque configuration; only the floating panel asks for a transparent background.
        WebShell.configure(web, false);
        web.addJavascriptInterface(new BallBridge(), "AndroidBallHost");

        // On a fresh start the page goes through WebShell.load and its migration step; after
        // recreation the saved WebView state is restored instead, and load is not called.
        if (savedInstanceState == null) {
            WebShell.load(web, this, "", null);
        } else {
            web.restoreState(savedInstanceState);
        }

        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_OPEN_BALL_GUIDE, false)) {
            startActivity(new Intent(MainActivity.this, BallGuideActivity.class));
            // Removing the extra means later reads of this intent no longer see the request.
            getIntent().removeExtra(EXTRA_OPEN_BALL_GUIDE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getBooleanExtra(EXTRA_OPEN_BALL_GUIDE, false)) {
            startActivity(new Intent(MainActivity.this, BallGuideActivity.class));
            intent.removeExtra(EXTRA_OPEN_BALL_GUIDE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The branches are exclusive: an enabled flag without overlay permission is switched
            // off, while an enabled and permitted flag restarts a stopped service. Exceptions are
            // swallowed so resume always completes.
            if (FloatBallPrefs.isEnabled(this) && !RomUtils.canDrawOverlays(this)) {
                FloatBallPrefs.setEnabled(this, false);
            } else if (FloatBallPrefs.isEnabled(this) && RomUtils.canDrawOverlays(this)
                    && !FloatingBallService.isRunning()) {
                FloatingBallService.start(this);
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through page history first and leaves the activity only when there is nothing
        // to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) {
            web.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (web != null) {
            web.saveState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            try {
                web.removeJavascriptInterface("AndroidBallHost");
                web.stopLoading();
                web.loadUrl("about:blank");
                web.destroy();
            } catch (Throwable t) {
            }
            web = null;
        }
        super.onDestroy();
    }

    /**
     * JS 调原生的桥接。被命名为 AndroidBallHost，调用方：
     *   window.AndroidBallHost.ballStatus();
     * 返回形如：
     *   {"enabled":false,"running":false,"overlay":false}
     */
    private class BallBridge {
        /**
         * Reads the three states fresh on each call and concatenates them into a JSON object
         * string; every value is a boolean, so no escaping is needed.
         */
        @JavascriptInterface
        public String ballStatus() {
            boolean enabled = FloatBallPrefs.isEnabled(MainActivity.this);
            boolean overlay = RomUtils.canDrawOverlays(MainActivity.this);
            boolean running = FloatingBallService.isRunning();
            return "{\"enabled\":" + enabled
                    + ",\"running\":" + running
                    + ",\"overlay\":" + overlay
                    + "}";
        }

        /**
         * Enabling without overlay permission returns false at once and changes nothing; otherwise
         * the preference and service change is posted to the UI thread and true is returned before
         * it has run.
         */
        @JavascriptInterface
        public boolean setBallEnabled(final boolean on) {
            if (on && !RomUtils.canDrawOverlays(MainActivity.this)) {
                return false;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FloatBallPrefs.setEnabled(MainActivity.this, on);
                    if (on) {
                        FloatingBallService.start(MainActivity.this);
                    } else {
                        FloatingBallService.stop(MainActivity.this);
                    }
                }
            });
            return true;
        }

        @JavascriptInterface
        public void openBallGuide() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failure to start the guide is shown as a toast with the exception message
                    // instead of propagating to the page.
                    try {
                        startActivity(new Intent(MainActivity.this, BallGuideActivity.class));
                    } catch (Throwable t) {
                        Toast.makeText(MainActivity.this,
                                "打开设置失败：" + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
