/*
 * Works out the device vendor from Build.MANUFACTURER and Build.BRAND, then uses it to choose
 * which vendor settings screens to open for auto-start, alongside checks and requests for overlay
 * permission and battery-optimization exemption. current() is recomputed on every call and nothing
 * is cached, so displayName() and autoStartCandidates() each re-derive the vendor. Every launcher
 * adds FLAG_ACTIVITY_NEW_TASK so a non-Activity Context can be passed, and catches Throwable so a
 * failure becomes a boolean instead of a crash. A true result from an open or request method only
 * means startActivity did not throw, not that the user granted anything.
 */
package com.obvorix.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * 针对国内 ROM（小米/华为/OPPO/vivo/魅族/三星）的工具：识别 ROM、跳转到对应的
 * “自启动/关联启动”管理页，以及悬浮窗权限、电池优化忽略（请求白名单）的跳转与查询。
 */
final class RomUtils {

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private RomUtils() {}

    enum Rom { XIAOMI, HUAWEI, OPPO, VIVO, MEIZU, SAMSUNG, OTHER }

    /**
     * Null fields become empty strings so toLowerCase() cannot throw, and empty strings match
     * nothing, giving OTHER. The first matching check wins, so order matters. For example,
     * manufacturer "OnePlus" lowercases to "oneplus", misses the xiaomi and huawei checks, and
     * matches b.contains("oneplus"), giving OPPO.
     */
    static Rom current() {
        String m = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        String b = Build.BRAND == null ? "" : Build.BRAND.toLowerCase();
        if (m.contains("xiaomi") || b.contains("xiaomi") || b.contains("redmi") || b.contains("poco"))
            return Rom.XIAOMI;
        if (m.contains("huawei") || b.contains("huawei") || b.contains("honor"))
            return Rom.HUAWEI;
        if (m.contains("oppo") || b.contains("oppo") || b.contains("realme") || b.contains("oneplus"))
            return Rom.OPPO;
        if (m.contains("vivo") || b.contains("vivo") || b.contains("iqoo"))
            return Rom.VIVO;
        if (m.contains("meizu") || b.contains("meizu"))
            return Rom.MEIZU;
        if (m.contains("samsung") || b.contains("samsung"))
            return Rom.SAMSUNG;
        return Rom.OTHER;
    }

    /**
     * Human-readable vendor label for the UI. OTHER falls through to the default generic label.
     */
    static String displayName() {
        switch (current()) {
            case XIAOMI:  return "小米 / Redmi";
            case HUAWEI:  return "华为 / 荣耀";
            case OPPO:    return "OPPO / realme / 一加";
            case VIVO:    return "vivo / iQOO";
            case MEIZU:   return "魅族";
            case SAMSUNG: return "三星";
            default:      return "本机系统";
        }
    }

    // ---------- 权限查询 ----------

    /** 悬浮窗权限（SYSTEM_ALERT_WINDOW），API23+ 必须用户手动开启。 */
    static boolean canDrawOverlays(Context ctx) {
        // Below API 23 the overlay permission is granted at install time, so it is reported as
        // held. Any exception from the check is reported as not granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        try {
            return Settings.canDrawOverlays(ctx);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** 跳转到系统“悬浮窗权限”页。跳不到则跳应用详情。 */
    static boolean openOverlaySettings(Context ctx) {
        // Below API 23 there is no overlay permission page, so this returns false without falling
        // back to app details.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        try {
            Intent it = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + ctx.getPackageName()));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
            return true;
        } catch (Throwable ignored) {
            // If the overlay page cannot be started, the result reflects whether the app details
            // page opened instead.
            return openAppDetails(ctx);
        }
    }

    // ---------- 自启动/关联启动 ----------

    /**
     * 依次尝试当前 ROM 的“自启动权限管理”候选页。返回 true 表示真的跳到了某一页，
     * 全部无法解析时返回 false。
     */
    static boolean openAutoStartSettings(Context ctx) {
        // Candidates are tried in array order, and the first one that resolves and starts wins.
        // resolveActivity skips components absent on this ROM build. If startActivity still
        // throws, for example because the activity is not exported, the catch moves on to the next
        // candidate.
        for (Intent candidate : autoStartCandidates(ctx)) {
            try {
                // Adding the flag to each candidate is harmless because autoStartCandidates()
                // builds fresh Intent objects on every call.
                candidate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (candidate.resolveActivity(ctx.getPackageManager()) != null) {
                    ctx.startActivity(candidate);
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Each list is ordered from the most specific page to broader fallbacks. For OTHER, the
     * generic battery-optimization list comes first, then the main Settings screen, which are
     * standard platform actions rather than vendor components.
     */
    private static Intent[] autoStartCandidates(Context ctx) {
        switch (current()) {
            case XIAOMI:
                return new Intent[]{
                        // MIUI 自启动管理
                        component("com.miui.securitycenter",
                                "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                        component("com.miui.securitycenter",
                                "com.miui.powercenter.PowerSettings"),
                        component("com.miui.securitycenter",
                                "com.miui.securitycenter.MainActivity")
                };
            case HUAWEI:
                return new Intent[]{
                        component("com.huawei.systemmanager",
                                "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                        component("com.huawei.systemmanager",
                                "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                        component("com.huawei.systemmanager",
                                "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity")
                };
            case OPPO:
                return new Intent[]{
                        component("com.coloros.safecenter",
                                "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                        component("com.coloros.safecenter",
                                "com.coloros.safecenter.startupapp.StartupAppListActivity"),
                        component("com.oneplus.security",
                                "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
                        component("com.oppo.safe",
                                "com.oppo.safe.permission.startup.StartupAppListActivity")
                };
            case VIVO:
                return new Intent[]{
                        component("com.vivo.permissionmanager",
                                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                        component("com.iqoo.secure",
                                "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
                        component("com.vivo.abe",
                                "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity")
                };
            case MEIZU:
                return new Intent[]{
                        component("com.meizu.safe",
                                "com.meizu.safe.permission.SmartBGActivity"),
                        component("com.meizu.safe",
                                "com.meizu.safe.security.SHOW_APPSEC")
                };
            case SAMSUNG:
                return new Intent[]{
                        component("com.samsung.android.lool",
                                "com.samsung.android.sm.ui.battery.BatteryActivity"),
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                };
            default:
                return new Intent[]{
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                        new Intent(Settings.ACTION_SETTINGS)
                };
        }
    }

    /**
     * Builds an explicit intent with no action. It can only start if that package and class exist
     * on the device.
     */
    private static Intent component(String pkg, String cls) {
        Intent it = new Intent();
        it.setComponent(new ComponentName(pkg, cls));
        return it;
    }

    // ---------- 电池优化（doze 白名单）----------

    static boolean isIgnoringBatteryOptimizations(Context ctx) {
        // Below API 23 there is no Doze whitelist, so the app is treated as already exempt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as not exempt. An exception, by contrast, returns
            // true, so callers will not prompt in that case.
            return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Opens the system prompt asking the user to exempt this package. Because true only means the
     * prompt was launched, call isIgnoringBatteryOptimizations afterwards to learn the outcome.
     */
    static boolean requestIgnoreBatteryOptimizations(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        try {
            Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + ctx.getPackageName()));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ---------- 应用详情页 ----------

    static boolean openAppDetails(Context ctx) {
        // Opens the last-resort page, which openOverlaySettings() also falls back to. Returns
        // false when even this screen cannot be started.
        try {
            Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(it);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
