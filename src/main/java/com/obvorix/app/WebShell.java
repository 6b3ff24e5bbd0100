/*
 * Chooses and loads the start page shared by every WebView screen: a probe of the remote
 * version.json picks, once per process, between the remote entry and the bundled asset entry, and
 * the result is cached. Callers run warmUp early and then load, which waits briefly for the probe
 * through startUrl. When the chosen URL is https and migration has not run, load first opens a
 * local probe page, copies selected localStorage keys into SharedPreferences, and only then
 * installs the shared client and loads the real page. That client injects the cached values into
 * remote pages as they start, falls back to the local entry once on a main-frame error, and sends
 * other http(s) links to an outside app.
 */
package com.obvorix.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 网页壳。
 * <p>
 * 先探测 {@link #REMOTE_BASE}version.json：能通就加载远程网页；
 * 拿不到（断网、不可达）就走打进安装包的本地兜底。
 * <p>
 * 主界面与悬浮面板共用这一处配置。
 */
final class WebShell {

    /** 远程网页入口。 */
    static final String REMOTE_URL = "https://www.app-shell.example/m/index.html";
    /** 远程页的公共前缀：此前缀下的页面留在 WebView 内并注入登录态。 */
    static final String REMOTE_PREFIX = "https://www.app-shell.example/m/";
    /** 远程根地址：探测 version.json 是否可达。 */
    static final String REMOTE_BASE = "https://www.app-shell.example/m/";
    /** 本地兜底入口。 */
    static final String FALLBACK_URL = "file:///android_asset/m/index.html";
    /** 本地探针页：迁移时从中读取已有的 localStorage。 */
    static final String PROBE_URL = "file:///android_asset/m/migrate_probe.html";
    /**
     * Prefix of bundled asset pages; navigation under it stays inside the WebView.
     */
    static final String ASSET_PREFIX = "file:///android_asset/";

    /** 迁移状态。 */
    private static final String PREF = "web_shell_migrate";
    /**
     * Written together with the payload once capture finishes, even when nothing was found, so
     * later loads skip the probe page.
     */
    private static final String PREF_DONE = "done_v1";
    private static final String PREF_DATA = "payload";

    /** 需要迁移的 localStorage key。 */
    static final String[] MIGRATE_KEYS = {
        "authToken", "userInfo", "quickReplyDeviceId", "quickReplyLicense",
        "quickReplyPCData3", "updateBannerDismissedAt", "updateLastPopupAt"
    };

    /** 启动地址缓存：只探测一次，后续所有 WebView 使用同一个地址。 */
    private static volatile String sStartUrl = null;
    /** 启动探测门闩：{@link #warmUp()} 创建，{@link #startUrl()} 等待。 */
    private static volatile CountDownLatch sWarmUpLatch = null;

    private WebShell() {}

    /** 加载网页入口，所有网页界面都通过这里进入。 */
    static void load(final WebView web, final Context ctx,
                     final String suffix, final Runnable onClose) {
        // A null suffix is treated as empty; for example the remote entry plus "?mode=float"
        // yields the remote index with that query.
        final String url = startUrl() + (suffix == null ? "" : suffix);
        // 去远程且尚未迁移：先加载本地探针页读出 localStorage，再跳转远程。
        boolean needMigrate = url.startsWith("https://") && !isMigrated(ctx);
        // A file URL (the fallback was chosen) or a finished migration skips the probe page and
        // loads directly.
        if (!needMigrate) {
            installClient(web, ctx, onClose);
            web.loadUrl(url);
            return;
        }
        // This temporary client reacts only when the probe page finishes; inside the capture
        // callback it is replaced by the shared client before the real URL loads.
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String u) {
                if (u != null && u.startsWith(PROBE_URL)) {
                    captureFrom(v, ctx, new Runnable() {
                        @Override
                        public void run() {
                            installClient(web, ctx, onClose);
                            web.loadUrl(url);
                        }
                    });
                }
            }
        });
        web.loadUrl(PROBE_URL);
    }

    /** 是否已完成登录态迁移。 */
    static boolean isMigrated(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getBoolean(PREF_DONE, false);
    }

    /** 从源通道（本地探针页）读取已有 key，缓存今后注入远程用。 */
    static void captureFrom(WebView src, Context ctx, final Runnable onDone) {
        // The built script reads each name in MIGRATE_KEYS, wrapped in single quotes, and returns
        // a JSON string holding only the keys that exist; a key whose read throws is skipped.
        final SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        StringBuilder js = new StringBuilder();
        js.append("(function(){var o={};[");
        for (int i = 0; i < MIGRATE_KEYS.length; i++) {
            if (i > 0) js.append(',');
            js.append('\'').append(MIGRATE_KEYS[i]).append('\'');
        }
        js.append("].forEach(function(k){try{var v=localStorage.getItem(k);")
          .append("if(v!==null)o[k]=v;}catch(e){}});return JSON.stringify(o);})()");

        // evaluateJavascript delivers the result on the UI thread as a JSON-encoded value, so a
        // returned string arrives quoted and escaped.
        src.evaluateJavascript(js.toString(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String raw) {
                // JS 字符串返回值带 JSON 包裹，需要再解析一次；解析失败按 "{}" 处理。
                String json = "{}";
                if (raw != null) {
                    try {
                        String v = raw;
                        // A quoted result is unwrapped by parsing it as the value of a one-field
                        // object; for example the raw text "{\"k\":\"v\"}" with its outer quotes
                        // becomes {"k":"v"}.
                        if (v.length() >= 2 && v.charAt(0) == '"') {
                            v = new JSONObject("{\"v\":" + v + "}").getString("v");
                        }
                        // Parsing again checks that the text is a JSON object; anything else, such
                        // as a raw result of null, throws and leaves json as "{}".
                        new JSONObject(v);
                        json = v;
                    } catch (Exception e) {
                        Log.w("WebShell", "迁移数据解析失败，按无数据处理");
                    }
                }
                // Migration is marked done even after a parse failure, so a failed capture never
                // blocks later loads; onDone then loads the real page.
                sp.edit().putString(PREF_DATA, json).putBoolean(PREF_DONE, true).apply();
                Log.i("WebShell", "登录态迁移完成，缓存 " + json.length() + " 字节");
                if (onDone != null) onDone.run();
            }
        });
    }

    /** 生成注入脚本：把已迁移登录态写回新通道 localStorage（已有的不覆盖）。 */
    static String migrateInjectScript(Context ctx) {
        try {
            String json = ctx.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .getString(PREF_DATA, "{}");
            // A length of 2 or less covers "{}", meaning nothing was captured, so no script is
            // injected.
            if (json == null || json.length() <= 2) return "";
            // The stored JSON is embedded directly as an object literal, and a key already present
            // in the page's storage is left untouched, so values the page saved itself take
            // precedence.
            return "(function(){try{var d=" + json + ";Object.keys(d).forEach(function(k){"
                    + "try{if(localStorage.getItem(k)===null)localStorage.setItem(k,d[k]);}"
                    + "catch(e){}});}catch(e){}})();";
        } catch (Exception e) {
            return "";
        }
    }

    /** 在后台线程预先探测启动地址，只启动一次。 */
    static void warmUp() {
        // Later calls return at once because the latch already exists.
        if (sWarmUpLatch != null) return;
        sWarmUpLatch = new CountDownLatch(1);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    choose();
                } finally {
                    // 无论探测成败都要唤醒等待的线程。
                    sWarmUpLatch.countDown();
                }
            }
        }, "ui-probe");
        t.setDaemon(true);
        t.start();
    }

    /** 返回网页入口。已探测则直接返回；否则最多等待预探测 1.5s，仍无结果就同步探测。 */
    static String startUrl() {
        // Fast path: once the address is cached nothing waits.
        String u = sStartUrl;
        if (u != null) return u;
        CountDownLatch latch = sWarmUpLatch;
        if (latch != null) {
            try {
                // Waits at most 1.5 s, but the probe's 1.2 s connect plus 1.5 s read timeouts can
                // outlast that; then the synchronized choose below blocks until the probe thread
                // finishes and returns its cached result.
                latch.await(1500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller before falling through to the cached
                // value or a direct probe.
                Thread.currentThread().interrupt();
            }
            u = sStartUrl;
            if (u != null) return u;
        }
        // Also reached when warmUp was never called, in which case the probe runs on the calling
        // thread.
        return choose();
    }

    /**
     * 实际选择逻辑。结果缓存，之后所有调用共享同一个地址。
     *   1. 远程可达 → 远程入口；
     *   2. 否则 → 本地兜底。
     */
    private static synchronized String choose() {
        // The re-check inside the lock makes concurrent callers share one probe and one result.
        if (sStartUrl != null) return sStartUrl;
        String chosen = probe() ? REMOTE_URL : FALLBACK_URL;
        sStartUrl = chosen;
        return chosen;
    }

    /**
     * 探测远程 version.json 是否可达，超时设得较短。
     */
    private static boolean probe() {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(REMOTE_BASE + "version.json");
            conn = (HttpURLConnection) u.openConnection();
            conn.setConnectTimeout(1200);
            conn.setReadTimeout(1500);
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // Status 200 to 399 counts as reachable; 404, 500 or any exception, such as a timeout
            // or no network, selects the fallback.
            return code >= 200 && code < 400;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 统一的 WebView 配置。transparent=true 供悬浮面板透明背景用。 */
    static void configure(WebView web, boolean transparent) {
        // False leaves the WebView's default background.
        if (transparent) {
            web.setBackgroundColor(Color.TRANSPARENT);
        }
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);      // localStorage，网页登录态要用
        s.setDatabaseEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        // 混合内容按兼容模式处理：允许图片等被动内容，不加载脚本等主动内容。
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
    }

    /**
     * 统一的 WebViewClient：
     *   - 远程页开始加载时注入缓存的登录态；
     *   - 远程主页面加载失败时退回本地兜底（只退一次）；
     *   - 外部 http(s) 链接交给系统浏览器，其他一律留在 WebView 内。
     */
    static void installClient(final WebView web, final Context ctx, final Runnable onClose) {
        web.setWebViewClient(new WebViewClient() {
            // Per-client flag, so each WebView falls back at most once; a client installed by a
            // later load starts over.
            private boolean fellBack = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // 只在远程页面注入登录态，不污染本地页面。
                if (url == null || !url.startsWith(REMOTE_PREFIX)) return;
                // Runs on every remote page start and re-reads the preferences each time; keys the
                // page already has are not overwritten.
                String script = migrateInjectScript(ctx);
                if (script.isEmpty()) return;
                view.evaluateJavascript(script, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads route to handle, so newer and older callback paths decide links
                // the same way.
                return handle(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handle(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Failures of subresources such as images are ignored; only a failed page load
                // triggers the fallback.
                if (request == null || !request.isForMainFrame()) return;
                // 只处理远程页；本地兜底本身出错无可替换。
                String u = request.getUrl() == null ? "" : request.getUrl().toString();
                if (!u.startsWith(REMOTE_PREFIX)) return;
                if (fellBack) return;
                fellBack = true;
                view.loadUrl(FALLBACK_URL);
            }

            private boolean handle(String url) {
                // Returning false keeps the navigation inside the WebView; true means it was
                // handled here.
                if (url == null) return false;
                // 本地页面：留在 WebView 内
                if (url.startsWith(ASSET_PREFIX)) return false;
                // 远程页面：留在 WebView 内
                if (url.startsWith(REMOTE_PREFIX)) return false;
                // Non-web schemes such as tel: or mailto: are left to the WebView.
                if (!url.startsWith("http://") && !url.startsWith("https://")) return false;
                try {
                    ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    // The close action runs only after the outside activity has started; in the
                    // floating panel it finishes the panel.
                    if (onClose != null) onClose.run();
                } catch (Exception ignore) {
                }
                // Returns true even when no app could open the link, so the WebView never
                // navigates to it itself.
                return true;
            }
        });
    }
}
