/*
 * Stores the user's on/off choice for the floating ball as one boolean in a private preferences
 * file; it reads as false until setEnabled has been called.
 */
package com.obvorix.app;

import android.content.Context;

/**
 * 悬浮球开关：用户的选择保存在 SharedPreferences，默认关闭。
 */
final class FloatBallPrefs {

    private static final String PREF = "float_ball";
    private static final String KEY_ENABLED = "enabled";

    private FloatBallPrefs() {}

    static boolean isEnabled(Context ctx) {
        return ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getBoolean(KEY_ENABLED, false);
    }

    static void setEnabled(Context ctx, boolean on) {
        // apply writes to disk in the background, but the in-memory value changes at once, so a
        // following isEnabled in the same process already sees it.
        ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ENABLED, on).apply();
    }
}
