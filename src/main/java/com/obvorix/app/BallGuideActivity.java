/*
 * Builds a settings screen in code as a vertical column of status lines and buttons inside a
 * scroll view, and hands every button press to RomUtils to open a system settings page. The
 * overlay and battery lines are created empty in onCreate and filled in onResume, so they show
 * current values each time the user returns from a settings page. The auto-start button shows a
 * toast when RomUtils reports that it opened no page.
 */
package com.obvorix.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 悬浮球设置页：显示本机系统，悬浮窗权限与电池优化状态，并跳转到对应的系统设置页。
 */
public class BallGuideActivity extends Activity {

    /**
     * Filled in onResume rather than onCreate; the lifecycle runs onCreate first, so these are set
     * before onResume reads them.
     */
    private TextView overlayState;
    private TextView batteryState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px of padding on every side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(pad, pad, pad, pad);

        box.addView(text("本机系统：" + RomUtils.displayName()));

        overlayState = text("");
        box.addView(overlayState);
        box.addView(button("开启悬浮窗权限", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RomUtils.openOverlaySettings(BallGuideActivity.this);
            }
        }));

        box.addView(text("自启动：允许本应用在后台自动启动，悬浮球才不会被系统关掉。"));
        box.addView(button("打开自启动设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openAutoStartSettings returns false when none of its candidate pages could be
                // started, and that is the only case that shows the toast.
                if (!RomUtils.openAutoStartSettings(BallGuideActivity.this)) {
                    Toast.makeText(BallGuideActivity.this,
                            "未找到本机的自启动设置页", Toast.LENGTH_SHORT).show();
                }
            }
        }));

        batteryState = text("");
        box.addView(batteryState);
        box.addView(button("忽略电池优化", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RomUtils.requestIgnoreBatteryOptimizations(BallGuideActivity.this);
            }
        }));

        box.addView(button("应用详情", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RomUtils.openAppDetails(BallGuideActivity.this);
            }
        }));

        // The ScrollView keeps the lower buttons reachable on short screens; tests find the column
        // as the scroll view's first child.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 用户从系统设置页回来时重新读取状态
        overlayState.setText("悬浮窗权限："
                + (RomUtils.canDrawOverlays(this) ? "已开启" : "未开启"));
        batteryState.setText("电池优化："
                + (RomUtils.isIgnoringBatteryOptimizations(this) ? "已忽略" : "未忽略"));
    }

    private TextView text(String s) {
        TextView tv = new TextView(this);
        tv.setText(s);
        return tv;
    }

    private Button button(String label, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(click);
        return b;
    }
}
