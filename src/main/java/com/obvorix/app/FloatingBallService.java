/*
 * Runs as a foreground service that places a small round view above other apps and reacts to taps
 * on it. onCreate first posts the ongoing notification and then adds the view; if adding the view
 * throws, the service stops itself. A tap reads the static FloatPanelActivity.isOpen flag: if a
 * panel is open it broadcasts a close request, otherwise it starts a new panel in float mode.
 * sRunning is set only after the view is attached and cleared in onDestroy, so isRunning tells
 * whether the ball is on screen.
 */
package com.obvorix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * 悬浮球服务：前台运行，在其他应用上层显示一个圆形悬浮球。
 * <p>
 * 点按悬浮球打开浮动面板；面板已打开时再点按则关闭面板。
 * 通知栏点按回到主界面并打开悬浮球设置页。
 */
public class FloatingBallService extends Service {

    private static final String CHANNEL_ID = "float_ball";
    private static final int NOTIFY_ID = 1;

    /**
     * Static so callers can check it without binding to the service; volatile so a write is
     * visible to any thread that reads it.
     */
    private static volatile boolean sRunning = false;

    private WindowManager wm;
    private View ball;

    /** 悬浮球是否正在显示。 */
    static boolean isRunning() {
        return sRunning;
    }

    static void start(Context ctx) {
        Intent it = new Intent(ctx, FloatingBallService.class);
        // From API 26 a start from the background must use startForegroundService, and the service
        // must then call startForeground promptly, which onCreate does before anything else.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(it);
        } else {
            ctx.startService(it);
        }
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, FloatingBallService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called before showBall so the foreground requirement is met even when the overlay cannot
        // be added.
        startForeground(NOTIFY_ID, buildNotification());
        try {
            showBall();
        } catch (Throwable t) {
            // 没有悬浮窗权限等情况：不显示，直接结束
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // shows the ball again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showBall() {
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // A 48 dp square; at density 3.0 the ball is 144 px wide and high.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#CC2F80ED"));
        ball = new View(this);
        ball.setBackground(circle);
        ball.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBallTap();
            }
        });

        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for windows over other apps; older
        // releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE keeps key input and the keyboard with the app underneath, while the
        // ball still receives taps.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pinned to the vertical middle of the end edge; there is no drag handling, so it stays
        // there.
        lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        wm.addView(ball, lp);
        sRunning = true;
    }

    /** 点按悬浮球：面板开着就关掉，否则以浮动模式打开。 */
    private void onBallTap() {
        if (FloatPanelActivity.isOpen) {
            // Setting the package limits delivery to receivers inside this app.
            sendBroadcast(new Intent(FloatPanelActivity.ACTION_CLOSE_PANEL)
                    .setPackage(getPackageName()));
            return;
        }
        // NEW_TASK is required because the start comes from a Service context, not from an
        // Activity.
        Intent it = new Intent(this, FloatPanelActivity.class)
                .putExtra(FloatPanelActivity.EXTRA_MODE, FloatPanelActivity.MODE_FLOAT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class)
                .putExtra(MainActivity.EXTRA_OPEN_BALL_GUIDE, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_IMMUTABLE exists only from API 23, hence the check; FLAG_UPDATE_CURRENT replaces
        // the extras of an existing PendingIntent with the same request code 0.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, piFlags);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists changes nothing, so repeating this on each
            // onCreate has no further effect; IMPORTANCE_LOW shows the notification without sound.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "悬浮球",
                    NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        return b.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("悬浮球运行中")
                .setContentText("点按打开悬浮球设置")
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        // Cleared first so isRunning turns false even if removing the view fails.
        sRunning = false;
        if (wm != null && ball != null) {
            try {
                wm.removeView(ball);
            } catch (Throwable t) {
            }
        }
        ball = null;
        super.onDestroy();
    }
}
