/*
 * Tests MainActivity's AndroidBallHost bridge and its handling of the floating ball choice. setUp
 * pins WebShell to the packaged page, resets the static flags and denies the overlay permission,
 * so each test grants it explicitly when needed. The checks cover the JSON status string, saving
 * the choice and starting or stopping the service, opening BallGuideActivity from the bridge or
 * from an intent extra, what onResume does with a saved choice, and back key handling.
 */
package com.obvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void setUp() {
        Fixtures.reset(WebShell.FALLBACK_URL);
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        ShadowSettings.setCanDrawOverlays(false);
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startLoadsPackagedPageWhenRemoteDoesNotAnswer() {
        // null clears the pinned address so the real probe runs; here the remote does not answer
        // and the packaged page is loaded.
        Fixtures.reset(null);
        MainActivity a = main();
        assertEquals(WebShell.FALLBACK_URL, shadowOf(Fixtures.web(a)).getLastLoadedUrl());
    }

    @Test
    public void ballStatusReportsChoiceServiceAndPermission() throws Exception {
        MainActivity a = main();
        // The string is compared whole, so field order and spelling must match exactly.
        assertEquals("{\"enabled\":false,\"running\":false,\"overlay\":false}",
                Fixtures.js(a, "AndroidBallHost", "ballStatus"));
        ShadowSettings.setCanDrawOverlays(true);
        FloatBallPrefs.setEnabled(a, true);
        assertEquals("{\"enabled\":true,\"running\":false,\"overlay\":true}",
                Fixtures.js(a, "AndroidBallHost", "ballStatus"));
    }

    @Test
    public void setBallEnabledNeedsOverlayThenSavesAndStartsOrStops() throws Exception {
        MainActivity a = main();
        // Services started while building the activity are cleared, so the later null check sees
        // only what the bridge call did.
        shadowApp.clearStartedServices();
        // Without overlay permission the call returns false and neither saves the choice nor
        // starts the service.
        assertEquals(false, Fixtures.js(a, "AndroidBallHost", "setBallEnabled", true));
        assertFalse(FloatBallPrefs.isEnabled(a));
        assertNull(shadowApp.getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, Fixtures.js(a, "AndroidBallHost", "setBallEnabled", true));
        assertTrue(FloatBallPrefs.isEnabled(a));
        assertEquals(FloatingBallService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());

        // Turning the ball off returns true and stops the service.
        assertEquals(true, Fixtures.js(a, "AndroidBallHost", "setBallEnabled", false));
        assertFalse(FloatBallPrefs.isEnabled(a));
        assertEquals(FloatingBallService.class.getName(),
                shadowApp.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bridgeAndExtraOpenBallGuide() throws Exception {
        MainActivity a = main();
        Fixtures.js(a, "AndroidBallHost", "openBallGuide");
        assertEquals(BallGuideActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        Intent it = new Intent(app, MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN_BALL_GUIDE, true);
        MainActivity b = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        assertEquals(BallGuideActivity.class.getName(),
                shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        // The extra is removed once it has been handled, so the activity's intent no longer asks
        // for the guide.
        assertFalse(b.getIntent().hasExtra(MainActivity.EXTRA_OPEN_BALL_GUIDE));
    }

    @Test
    public void resumeDropsChoiceWithoutOverlayAndRestartsBallWithIt() {
        // A saved true without overlay permission is reset to false during startup, and no service
        // starts.
        FloatBallPrefs.setEnabled(app, true);
        main();
        assertFalse(FloatBallPrefs.isEnabled(app));
        assertNull(shadowApp.getNextStartedService());

        FloatBallPrefs.setEnabled(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(FloatBallPrefs.isEnabled(app));
        assertEquals(FloatingBallService.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
        c.pause();
        // Marks the service as already running, so the next resume must not start it a second
        // time.
        ReflectionHelpers.setStaticField(FloatingBallService.class, "sRunning", true);
        c.resume();
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void backGoesBackInWebHistoryOnly() {
        MainActivity a = main();
        WebView web = Fixtures.web(a);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With history, back is consumed and goBack runs once; without history, the goBack count
        // stays at 1.
        shadowOf(web).setCanGoBack(true);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).setCanGoBack(false);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
