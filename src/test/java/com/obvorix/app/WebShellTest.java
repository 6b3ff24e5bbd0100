/*
 * Tests WebShell's remote start rules through the activities that use it, with the start address
 * pinned to REMOTE_URL. startMigrated plays the probe page: it checks that the probe was loaded,
 * fires onPageFinished, checks that the read script names the quickReplyLicense key, and returns a
 * localStorage JSON value as the page would. The tests then check where login state is injected,
 * how an unreadable value is treated, when a load error falls back to the packaged page, and which
 * links leave the app.
 */
package com.obvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** WebShell 的远程规则，经由主界面与浮动面板接入的方式运行。 */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {

    @Before
    public void setUp() {
        Fixtures.reset(WebShell.REMOTE_URL);
    }

    /** 启动主界面，跑完探针页，返回 WebView。raw 为网页返回的 localStorage JSON。 */
    private WebView startMigrated(String raw) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = Fixtures.web(a);
        ShadowWebView sw = shadowOf(web);
        assertEquals(WebShell.PROBE_URL, sw.getLastLoadedUrl());
        sw.getWebViewClient().onPageFinished(web, WebShell.PROBE_URL);
        assertTrue(sw.getLastEvaluatedJavascript().contains("'quickReplyLicense'"));
        // The value is passed as evaluateJavascript reports a string result, JSON-encoded, so a
        // stored object arrives quoted and escaped.
        sw.getLastEvaluatedJavascriptCallback().onReceiveValue(raw);
        return web;
    }

    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        // A minimal request whose URL and main-frame flag are the only inputs these tests vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void firstRemoteStartMovesLoginStateAndInjectsItOnRemotePagesOnly() {
        WebView web = startMigrated("\"{\\\"authToken\\\":\\\"t-1\\\"}\"");
        ShadowWebView sw = shadowOf(web);
        // After migration the main page loads REMOTE_URL and the migrated flag is stored.
        assertEquals(WebShell.REMOTE_URL, sw.getLastLoadedUrl());
        assertTrue(WebShell.isMigrated(web.getContext()));

        WebViewClient client = sw.getWebViewClient();
        client.onPageStarted(web, WebShell.REMOTE_URL, null);
        String script = sw.getLastEvaluatedJavascript();
        assertTrue(script.contains("\"authToken\":\"t-1\""));
        // The marker lets the next check show that onPageStarted for the packaged page evaluated
        // nothing.
        web.evaluateJavascript("marker", null);
        client.onPageStarted(web, WebShell.FALLBACK_URL, null);
        assertEquals("marker", sw.getLastEvaluatedJavascript());

        // 已迁移：之后的网页直接进远程
        FloatPanelActivity mgr = Robolectric.buildActivity(FloatPanelActivity.class).setup().get();
        assertEquals(WebShell.REMOTE_URL + "?mode=mgr",
                shadowOf(Fixtures.web(mgr)).getLastLoadedUrl());
    }

    @Test
    public void unreadableLoginStateCountsAsEmptyAndInjectsNothing() {
        // A value that does not parse still marks migration as done and leaves the inject script
        // empty.
        WebView web = startMigrated("not json");
        ShadowWebView sw = shadowOf(web);
        assertTrue(WebShell.isMigrated(web.getContext()));
        assertEquals("", WebShell.migrateInjectScript(web.getContext()));
        web.evaluateJavascript("marker", null);
        sw.getWebViewClient().onPageStarted(web, WebShell.REMOTE_URL, null);
        assertEquals("marker", sw.getLastEvaluatedJavascript());
    }

    @Test
    public void mainFrameRemoteErrorFallsBackOnce() {
        WebView web = startMigrated("\"{}\"");
        ShadowWebView sw = shadowOf(web);
        WebViewClient client = sw.getWebViewClient();

        // A sub-resource error on the remote host and a main-frame error on another host both
        // leave the page alone; only a main-frame error on REMOTE_URL falls back.
        client.onReceivedError(web, request(WebShell.REMOTE_URL + "img.png", false), null);
        client.onReceivedError(web, request("https://cdn.other.example/", true), null);
        assertEquals(WebShell.REMOTE_URL, sw.getLastLoadedUrl());

        client.onReceivedError(web, request(WebShell.REMOTE_URL, true), null);
        assertEquals(WebShell.FALLBACK_URL, sw.getLastLoadedUrl());

        // After one fallback, a second error on the remote page does not fall back again, so the
        // last load stays REMOTE_URL.
        web.loadUrl(WebShell.REMOTE_URL);
        client.onReceivedError(web, request(WebShell.REMOTE_URL, true), null);
        assertEquals(WebShell.REMOTE_URL, sw.getLastLoadedUrl());
    }

    @Test
    public void outsideLinksOpenBrowserAndCloseFloatPanel() {
        // Replaces the remote address pinned in setUp so this panel loads the packaged page.
        Fixtures.reset(WebShell.FALLBACK_URL);
        Intent it = new Intent().putExtra(FloatPanelActivity.EXTRA_MODE, FloatPanelActivity.MODE_FLOAT);
        FloatPanelActivity panel = Robolectric.buildActivity(FloatPanelActivity.class, it).setup().get();
        WebView web = Fixtures.web(panel);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // Packaged asset pages, pages under the remote prefix and a non-web scheme all return
        // false and are left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, WebShell.ASSET_PREFIX + "m/x.html"));
        assertFalse(client.shouldOverrideUrlLoading(web, WebShell.REMOTE_PREFIX + "x.html"));
        assertFalse(client.shouldOverrideUrlLoading(web, "tel:10086"));
        assertFalse(panel.isFinishing());

        // An outside https address returns true, is handed to an ACTION_VIEW intent, and the float
        // panel finishes.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/a", true)));
        Intent view = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/a", view.getDataString());
        assertTrue(panel.isFinishing());
    }
}
