/*
 * Runs the app under Robolectric the way a home screen would: it resolves this package's launcher
 * activity from the manifest and drives it through create, start and resume. It then prints the
 * class that started, the start address WebShell reports, and the last address the WebView loaded.
 */
package com.obvorix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * 应用的启动入口（Robolectric 代替手机）：像桌面启动器一样按清单找到并启动主界面，
 * 打印其 WebView 加载的地址。用法见 README。
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when the manifest has no launcher entry for the package,
        // and the next line then throws.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0);
        Class<? extends Activity> cls =
                Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(cls,
                launcher.setClassName(ri.activityInfo.packageName, ri.activityInfo.name))
                .create().start().resume().get();
        // Runs pending main-thread tasks so that any load posted during startup has happened
        // before the URL is read.
        ShadowLooper.idleMainLooper();
        // Relies on the activity having set the WebView as the first child of its content frame.
        WebView web = (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("started " + cls.getName());
        System.out.println("entry " + WebShell.startUrl());
        System.out.println("loaded " + shadowOf(web).getLastLoadedUrl());
    }
}
