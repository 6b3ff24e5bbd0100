/*
 * Helpers shared by the tests. reset writes static fields of WebShell, FloatingBallService and
 * FloatPanelActivity so each test starts from a known state. web fetches the WebView that
 * activities set as their content, and js calls a JavaScript bridge object by method name, the way
 * page script would.
 */
package com.obvorix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import org.robolectric.util.ReflectionHelpers;

/** 测试共用：重置应用的静态状态，取出界面里的 WebView，调用网页桥接。 */
final class Fixtures {

    private Fixtures() {}

    /** startUrl 为 null 时走真实探测；否则当作探测已得出该地址。 */
    static void reset(String startUrl) {
        ReflectionHelpers.setStaticField(WebShell.class, "sStartUrl", startUrl);
        // A latch already at zero lets any await on it return at once.
        ReflectionHelpers.setStaticField(WebShell.class, "sWarmUpLatch",
                startUrl == null ? null : new CountDownLatch(0));
        ReflectionHelpers.setStaticField(FloatingBallService.class, "sRunning", false);
        FloatPanelActivity.isOpen = false;
    }

    static WebView web(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** 像网页一样调用 name 桥接上的方法。 */
    static Object js(Activity a, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(web(a)).getJavascriptInterface(name);
        // Takes the first public method with that name, so overloads are not told apart, and args
        // must match its parameters.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
