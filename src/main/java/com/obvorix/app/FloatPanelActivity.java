/*
 * Hosts the shared web page in a full-screen WebView, as a transparent floating panel when the
 * launching intent's mode extra is exactly "float" and in manager mode otherwise. onCreate picks
 * the mode, prepares the window and a close receiver in float mode only, then hands the WebView to
 * WebShell for configuration and for loading with a "?mode=" query suffix. The page calls back
 * through the Bridge object registered as AndroidBall, which shows a toast and closes the panel on
 * the UI thread. The static isOpen flag tracks whether an instance sits between onResume and
 * onPause, and onDestroy tears down the receiver and the WebView.
 */
package com.obvorix.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * 悬浮球的浮动面板。
 * <p>
 * 浮动模式下是一个透明、占满屏的界面，面板内容仍然是网页版（`?mode=float` 精简模式）；
 * 其他情况按管理模式（`?mode=mgr`）加载。
 */
public class FloatPanelActivity extends Activity {

    public static final String EXTRA_MODE = "mode";
    /**
     * Set true in onResume and false in onPause and onDestroy; volatile so reads from other
     * threads see the latest write. It is shared by every instance, so it reflects whichever
     * instance last resumed, paused or was destroyed.
     */
    static volatile boolean isOpen = false;
    /**
     * Non-null only while registered; it stays null in manager mode or when registration throws,
     * which lets onDestroy skip unregistering.
     */
    private BroadcastReceiver closeReceiver;
    public static final String MODE_MGR = "mgr";
    public static final String MODE_FLOAT = "float";
    public static final String ACTION_CLOSE_PANEL = "com.obvorix.app.CLOSE_FLOAT_PANEL";

    private WebView web;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any other value, including a missing extra, falls back to manager mode.
        String mode = MODE_FLOAT.equals(getIntent().getStringExtra(EXTRA_MODE))
                ? MODE_FLOAT : MODE_MGR;
        boolean floatMode = MODE_FLOAT.equals(mode);

        if (floatMode) {
            applyPanelWindow();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            registerCloseReceiver();
        }

        web = new WebView(this);
        setContentView(web, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Starts the start-URL probe early if it is not already running, so WebShell.load below is
        // less likely to wait on it.
        WebShell.warmUp();
        WebShell.configure(web, floatMode);
        web.addJavascriptInterface(new Bridge(floatMode), "AndroidBall");
        // Only float mode passes a close action: when WebShell hands an external link to another
        // app, the panel finishes, while in manager mode the screen stays open.
        final Runnable exit = floatMode ? new Runnable() {
            @Override
            public void run() { finish(); }
        } : null;
        WebShell.load(web, this, "?mode=" + mode, exit);
    }

    /**
     * 透明层：铺满全屏，不让背后变暗。
     */
    private void applyPanelWindow() {
        // Failures here are swallowed, so the panel still opens with the default window
        // attributes.
        try {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.dimAmount = 0f;
            getWindow().setAttributes(lp);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } catch (Throwable t) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes the panel instead of walking the WebView's history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOpen = true;
    }

    @Override
    protected void onPause() {
        isOpen = false;
        super.onPause();
    }

    /**
     * 注册关闭广播监听，收到 {@link #ACTION_CLOSE_PANEL} 即关闭面板。
     * <p>
     * 只在浮动模式（floatMode）下注册。
     */
    private void registerCloseReceiver() {
        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_CLOSE_PANEL.equals(intent.getAction())) {
                    finish();
                }
            }
        };
        try {
            // From Android 13 the receiver is registered as not exported, so other apps cannot
            // deliver the close action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE_PANEL),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE_PANEL));
            }
        } catch (Throwable t) {
            // Clearing the field keeps onDestroy from unregistering a receiver that was never
            // registered.
            closeReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (closeReceiver != null) {
            try {
                unregisterReceiver(closeReceiver);
            } catch (Throwable t) {
            }
            closeReceiver = null;
        }
        isOpen = false;
        // The bridge is removed and a blank page loaded before destroy, so no script from the old
        // page can still reach the bridge; any failure is ignored and the field is cleared
        // regardless.
        if (web != null) {
            try {
                web.removeJavascriptInterface("AndroidBall");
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
     * 网页通过它通知 Android “这次复制完成”（浮动模式下顺便把面板收起），或直接关闭面板。
     */
    private class Bridge {
        /**
         * Captured at construction, so onCopied closes the panel only in float mode.
         */
        private final boolean floatMode;

        Bridge(boolean floatMode) {
            this.floatMode = floatMode;
        }

        /**
         * JavaScript-interface methods run on a WebView background thread, so the toast and any
         * closing are posted to the UI thread.
         */
        @JavascriptInterface
        public void onCopied() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(FloatPanelActivity.this,
                                getString(R.string.ball_copied),
                                Toast.LENGTH_SHORT).show();
                    } catch (Throwable t) {
                    }
                    // Closing waits 240 ms after the toast is shown; the null check covers the
                    // case where onDestroy has already cleared web.
                    if (floatMode && web != null) {
                        web.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 240);
                    }
                }
            });
        }

        /**
         * Unlike onCopied, this closes the screen in either mode.
         */
        @JavascriptInterface
        public void closePanel() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }
}
