/*
 * Checks BallGuideActivity and the RomUtils rules behind it under Robolectric, by faking the
 * manufacturer and brand, the overlay permission, the battery optimization state and which
 * activities exist. Controls are found by the start of their text, so the tests depend on the
 * exact labels. Each click is checked through the next activity the shadow application recorded.
 * Once checkActivities is on, starting an unregistered page throws, and that is what drives the
 * fallback paths.
 */
package com.obvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** 悬浮球设置页，以及它依赖的 RomUtils 规则。 */
@RunWith(RobolectricTestRunner.class)
public class BallGuideTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** 按文字取设置页上的控件。 */
    private static TextView view(BallGuideActivity a, String prefix) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // content holds the ScrollView, whose first child is the LinearLayout of controls,
        // matching the structure built in onCreate.
        ViewGroup box = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < box.getChildCount(); i++) {
            // Every child on this page is a TextView or a Button, and Button extends TextView, so
            // the cast holds.
            TextView v = (TextView) box.getChildAt(i);
            if (v.getText().toString().startsWith(prefix)) return v;
        }
        // The prefix is used as the message, so a failure names the control that was not found.
        throw new AssertionError(prefix);
    }

    /** 像真机一样：要打开的页面不存在时 startActivity 抛异常。 */
    private static void onlyRegisteredPagesOpen() {
        // Without this, Robolectric records any started intent even when nothing would handle it.
        shadowOf(app()).checkActivities(true);
    }

    private static Intent clickAndGetStarted(BallGuideActivity a, String label) {
        view(a, label).performClick();
        // Returns null when the click started nothing.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void pageShowsRomAndStatesAndEachButtonOpensItsPage() {
        ShadowBuild.setManufacturer("OnePlus");
        ShadowBuild.setBrand("OnePlus");
        ActivityController<BallGuideActivity> c =
                Robolectric.buildActivity(BallGuideActivity.class).setup();
        BallGuideActivity a = c.get();
        // Finding the control is itself the assertion, because view throws when no text starts
        // with the prefix.
        view(a, "本机系统：OPPO / realme / 一加");
        view(a, "悬浮窗权限：未开启");
        view(a, "电池优化：未忽略");

        // The states change only after setup, so the pause and resume that follow check that
        // onResume reads them again.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app().getPackageName(), true);
        c.pause().resume();
        view(a, "悬浮窗权限：已开启");
        view(a, "电池优化：已忽略");

        // Each settings intent is expected to carry the app's own package as a package: URI.
        String pkg = "package:" + app().getPackageName();
        Intent it = clickAndGetStarted(a, "开启悬浮窗权限");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, it.getAction());
        assertEquals(pkg, it.getDataString());
        it = clickAndGetStarted(a, "忽略电池优化");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.getAction());
        assertEquals(pkg, it.getDataString());
        it = clickAndGetStarted(a, "应用详情");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.getAction());
        assertEquals(pkg, it.getDataString());

        // 一加的候选页在这里都不存在
        onlyRegisteredPagesOpen();
        // null means no intent was recorded, and the toast confirms the false-return path.
        assertEquals(null, clickAndGetStarted(a, "打开自启动设置"));
        assertEquals("未找到本机的自启动设置页", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoStartTriesCandidatesInOrderUntilOneResolves() {
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setBrand("Redmi");
        // Two candidates are registered but the first one is expected, which shows that candidates
        // are tried in order and the first that resolves wins.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.miui.securitycenter", "com.miui.powercenter.PowerSettings"));
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName(
                "com.miui.securitycenter", "com.miui.securitycenter.MainActivity"));
        onlyRegisteredPagesOpen();
        BallGuideActivity a = Robolectric.buildActivity(BallGuideActivity.class).setup().get();
        Intent it = clickAndGetStarted(a, "打开自启动设置");
        assertEquals("com.miui.powercenter.PowerSettings", it.getComponent().getClassName());
    }

    @Test
    public void romComesFromFirstMatchingMakerOrBrand() {
        // Each row holds the manufacturer, the brand and the expected RomUtils.current() name;
        // null for both falls through to OTHER.
        String[][] cases = {
                {"HONOR", "HONOR", "HUAWEI"},
                {"vivo", "iQOO", "VIVO"},
                {"OnePlus", "OnePlus", "OPPO"},
                {null, null, "OTHER"},
        };
        for (String[] c : cases) {
            ShadowBuild.setManufacturer(c[0]);
            ShadowBuild.setBrand(c[1]);
            assertEquals(c[2], RomUtils.current().name());
        }
        // The loop leaves the null row in effect, so the display name is the generic label.
        assertEquals("本机系统", RomUtils.displayName());
    }

    @Test
    public void overlaySettingsFallBackToAppDetails() {
        final Intent[] started = new Intent[1];
        // A ContextWrapper that fails only the overlay permission page lets the test see which
        // intent the fallback starts.
        Context ctx = new ContextWrapper(app()) {
            @Override
            public void startActivity(Intent intent) {
                if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                    throw new android.content.ActivityNotFoundException();
                }
                started[0] = intent;
            }
        };
        // openOverlaySettings is expected to report success when the fallback page opened.
        assertTrue(RomUtils.openOverlaySettings(ctx));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started[0].getAction());
    }
}
