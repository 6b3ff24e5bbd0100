/*
 * Tests the floating ball service together with FloatPanelActivity in its float and manage modes.
 * setUp pins WebShell's start address to FALLBACK_URL so loaded URLs are predictable, and it
 * resets the shared static flags. The first test walks through the service's life: the
 * notification target, the single overlay view, a tap that opens the panel, a second tap that
 * closes it by broadcast, and destroy clearing isRunning. The others check the URL mode suffix and
 * how each mode reacts to copy, close, back and the close broadcast.
 */
package com.obvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** 悬浮球服务与它打开的浮动面板、管理面板。 */
@RunWith(RobolectricTestRunner.class)
public class FloatBallTest {

    @Before
    public void setUp() {
        Fixtures.reset(WebShell.FALLBACK_URL);
    }

    private static FloatPanelActivity panel(String mode) {
        Intent it = new Intent().putExtra(FloatPanelActivity.EXTRA_MODE, mode);
        return Robolectric.buildActivity(FloatPanelActivity.class, it).setup().get();
    }

    @Test
    public void ballTapOpensFloatPanelAndClosesItWhenOpen() {
        ServiceController<FloatingBallService> c =
                Robolectric.buildService(FloatingBallService.class).create();
        assertTrue(FloatingBallService.isRunning());
        // The notification's PendingIntent is unwrapped to the Intent it was built from, to check
        // its target and extra.
        Intent open = shadowOf(shadowOf(c.get()).getLastForegroundNotification().contentIntent)
                .getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(MainActivity.EXTRA_OPEN_BALL_GUIDE, false));

        WindowManager wm = (WindowManager) c.get().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl swm = Shadow.extract(wm);
        List<View> views = swm.getViews();
        // Exactly one window means the ball is the only view the service adds.
        assertEquals(1, views.size());
        View ball = views.get(0);

        ball.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FloatPanelActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(FloatPanelActivity.MODE_FLOAT,
                started.getStringExtra(FloatPanelActivity.EXTRA_MODE));

        // Building the panel is what makes isOpen true; the first tap only recorded a start
        // intent.
        FloatPanelActivity p = panel(FloatPanelActivity.MODE_FLOAT);
        assertTrue(FloatPanelActivity.isOpen);
        ball.performClick();
        // The close broadcast is delivered through the main looper, so the looper must be idled
        // before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(p.isFinishing());
        // The second tap must not start another panel.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        c.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FloatingBallService.isRunning());
    }

    @Test
    public void floatPanelLoadsFloatModeAndClosesAfterCopyOrClose() throws Exception {
        FloatPanelActivity p = panel(FloatPanelActivity.MODE_FLOAT);
        assertEquals(WebShell.FALLBACK_URL + "?mode=float",
                shadowOf(Fixtures.web(p)).getLastLoadedUrl());
        Fixtures.js(p, "AndroidBall", "onCopied");
        assertEquals(p.getString(R.string.ball_copied), ShadowToast.getTextOfLatestToast());
        // The panel is still open at 200 ms and has finished by 240 ms, so after a copy the float
        // panel waits for a delay between those bounds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(p.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        assertTrue(p.isFinishing());

        FloatPanelActivity q = panel(FloatPanelActivity.MODE_FLOAT);
        Fixtures.js(q, "AndroidBall", "closePanel");
        assertTrue(q.isFinishing());

        FloatPanelActivity r = panel(FloatPanelActivity.MODE_FLOAT);
        // onKeyDown returning true means the panel handled back itself.
        assertTrue(r.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(r.isFinishing());
    }

    @Test
    public void managePanelLoadsMgrModeAndStaysOpenAfterCopy() throws Exception {
        // With no mode extra the panel falls back to manage mode, as the ?mode=mgr suffix shows.
        FloatPanelActivity p = Robolectric.buildActivity(FloatPanelActivity.class).setup().get();
        assertEquals(WebShell.FALLBACK_URL + "?mode=mgr",
                shadowOf(Fixtures.web(p)).getLastLoadedUrl());
        Fixtures.js(p, "AndroidBall", "onCopied");
        assertEquals(p.getString(R.string.ball_copied), ShadowToast.getTextOfLatestToast());
        // A full second after the close broadcast the manage panel is still open, so only float
        // mode reacts to it.
        p.sendBroadcast(new Intent(FloatPanelActivity.ACTION_CLOSE_PANEL).setPackage(p.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(p.isFinishing());
    }
}
