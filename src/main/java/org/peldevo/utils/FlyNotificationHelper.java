/*
 * Creates notification channels and notifications, and pushes badge counts to several launchers
 * through each launcher's own broadcast or content-provider call. builder is shared: it registers
 * the channel when there is one and sets the app icon. show posts a notification whose tap opens
 * MainActivity with jumpUrl and each extraData field as string extras.
 */
package org.peldevo.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONObject;
import org.peldevo.lyClient.MainActivity;
import org.peldevo.lyClient.R;

public class FlyNotificationHelper {
    /**
     * 创建通知渠道（Android O以下返回null）
     */
    public static NotificationChannel createChannel(String id, String name, String description) {
        // Channels exist from API 26. A null channel makes builder use the channel-less
        // constructor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(description);
        channel.setShowBadge(true);
        return channel;
    }

    /**
     * 前台服务常驻通知
     */
    public static Notification startForeground(Context context, NotificationChannel channel, int id) {
        return builder(context, channel)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("消息通知服务运行中")
                .setOngoing(true)
                .build();
    }

    /**
     * 显示一条消息通知，点击后以jumpUrl和extraData各字段打开MainActivity
     */
    public static void show(Context context, NotificationChannel channel, int msgId, String ticker, String title,
                            String text, String jumpUrl, int badgeNumber, JSONObject extraData) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets a service or application context start the activity. CLEAR_TOP brings an
        // existing MainActivity forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("jumpUrl", jumpUrl);
        if (extraData != null) {
            Iterator<String> keys = extraData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns every value into a string: {"id":5} becomes the extra id="5",
                // and nested objects become JSON text.
                intent.putExtra(key, extraData.optString(key));
            }
        }
        // msgId as request code gives each message its own PendingIntent. FLAG_UPDATE_CURRENT
        // replaces the extras of an earlier one with the same id.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, msgId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = builder(context, channel)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // A negative badgeNumber leaves the count unset.
        if (badgeNumber >= 0) {
            builder.setNumber(badgeNumber);
        }
        // Posting with a msgId already in use replaces that notification.
        manager(context).notify(msgId, builder.build());
    }

    //华为、荣耀桌面角标
    public static void setHuaWeiBadgeNumber(Context context, int number) {
        Bundle extra = new Bundle();
        extra.putString("package", context.getPackageName());
        extra.putString("class", launcherClassName(context));
        extra.putInt("badgenumber", number);
        callLauncher(context, "content://com.huawei.android.launcher.settings/badge/", "change_badge", extra);
    }

    //索尼桌面角标
    public static void setSonyBadgeNumber(Context context, int number) {
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", launcherClassName(context));
        // A count of 0 sets the show flag to false, which hides the badge.
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", number > 0);
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(number));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());
        context.sendBroadcast(intent);
    }

    //三星、LG桌面角标
    public static void setSamsungBadgeNumber(Context context, int number) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", number);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName(context));
        context.sendBroadcast(intent);
    }

    //联想ZUK桌面角标
    public static void setZukBadgeNumber(Context context, int number) {
        Bundle extra = new Bundle();
        extra.putInt("app_badge_count", number);
        callLauncher(context, "content://com.android.badge/badge", "setAppBadgeCount", extra);
    }

    private static Notification.Builder builder(Context context, NotificationChannel channel) {
        Notification.Builder builder;
        if (channel != null) {
            // Registering an existing channel id again does not reset the user's settings for it,
            // so doing it on every build is harmless.
            manager(context).createNotificationChannel(channel);
            builder = new Notification.Builder(context, channel.getId());
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(R.mipmap.ic_launcher);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String launcherClassName(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Empty string when the package has no launch intent.
        return launch == null ? "" : launch.getComponent().getClassName();
    }

    //桌面不存在时不做任何改变
    private static void callLauncher(Context context, String uri, String method, Bundle extra) {
        // Exceptions, such as an unknown provider, are caught and logged, so badge calls never
        // fail the caller.
        try {
            context.getContentResolver().call(Uri.parse(uri), method, null, extra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
