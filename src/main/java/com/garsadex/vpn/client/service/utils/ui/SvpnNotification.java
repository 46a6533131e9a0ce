package com.garsadex.vpn.client.service.utils.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

/** The ongoing VPN status notification: shown while connected, its icon telling online or offline. */
public class SvpnNotification {
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "svpn_status";
    private static Class<?> activityClass;
    private static int onlineIcon;
    private static int offlineIcon;
    private static int titleRes;
    private static int textRes;
    private static int appIcon;

    private final Context context;
    private final NotificationManager manager;

    public SvpnNotification(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void setActivityClass(Class<?> cls) {
        activityClass = cls;
    }

    public static void setLaunchActivity(Class<?> cls) {
        activityClass = cls;
    }

    public static void setResources(int onlineIconRes, int offlineIconRes, int titleStr, int textStr, int appIconRes) {
        onlineIcon = onlineIconRes;
        offlineIcon = offlineIconRes;
        titleRes = titleStr;
        textRes = textStr;
        appIcon = appIconRes;
    }

    public void setConnected(boolean connected) {
        if (connected) {
            show(true);
        } else {
            cancelNotification();
        }
    }

    public void setOnline(boolean online) {
        show(online);
    }

    public void cancelNotification() {
        manager.cancel(NOTIFICATION_ID);
    }

    private void show(boolean online) {
        if (onlineIcon == 0) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(titleRes), NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(online ? onlineIcon : offlineIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), appIcon))
                .setContentTitle(context.getString(titleRes))
                .setContentText(context.getString(textRes))
                .setOngoing(true);
        if (activityClass != null) {
            Intent intent = new Intent(context, activityClass).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
