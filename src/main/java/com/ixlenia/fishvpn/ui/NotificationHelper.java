/*
 * Builds and posts the app's status notification under id 1, so each sendNotification call
 * replaces the one shown before. On Android 8.0 and above it registers a channel and uses
 * Notification.Builder with that channel; below that it uses NotificationCompat.Builder. The
 * builder helpers store their result in fields that sendNotification reads straight after, so they
 * must run first. The caller chooses between a custom RemoteViews layout and plain text, and
 * imgRes adjusts the text color or the small icon.
 */
package com.ixlenia.fishvpn.ui;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixlenia.fishvpn.R;

class NotificationHelper extends ContextWrapper {

    private static final String CHANNEL_NAME = "channel name";
    // 在 8.0 及以上的系统，在设置通道时，必须要有一个唯一的通道ID
    private static final String CHANNEL_ID = "com.facefaster.android.box";

    /**
     * Created lazily by getManager and then reused.
     */
    private NotificationManager manager;
    private Notification.Builder mNotifyBuilder;
    private NotificationCompat.Builder mcNotifyBuilder;

    public NotificationHelper(Context context) {
        super(context);
    }

    /**
     * 创建通知通道
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        // The importance passed here is overridden by setImportance before the channel is
        // registered.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);

        //是否绕过请勿打扰模式
        channel.setBypassDnd(true);

        //锁屏不显示通知
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

        channel.setDescription(getResources().getString(R.string.notification_set_description));
        channel.setLightColor(Color.GREEN);

        channel.setName(getResources().getString(R.string.notification_set_channel_name));

        //是否显示角标
        channel.setShowBadge(true);

        channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        // The vibration pattern is kept on the channel, but vibration itself is switched off.
        channel.enableVibration(false);

        //优先级，Importance.DEFAULT表示默认，Min只在下拉列表显示，无声音，无上面显示
        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
        // Registering an ID that already exists updates that channel's name and description
        // instead of adding another, so calling this on every send still leaves one channel.
        getManager().createNotificationChannel(channel);
    }

    /**
     * 通知管理
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    /**
     * 版本大于等于26时显示通知
     */
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.O)
    private void getChannelNotification(String title, String nContent, Boolean useCustomView, int imgRes) {
        RemoteViews contentView = createRemoteViews(title, nContent, imgRes);
        mNotifyBuilder = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(title)
                // Set the hiding feature after clicking
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.notify_white_base)
                .setColor(Color.parseColor("#64b5f6"))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        // The custom layout replaces the standard content; otherwise nContent becomes the plain
        // text line.
        if (useCustomView) {
            mNotifyBuilder.setContent(contentView);
        } else {
            mNotifyBuilder.setContentText(nContent);
        }
    }

    /**
     * 版本小于26时显示通知
     */
    private void getNotification_25(String title, String nContent, Boolean useCustomView, int imgRes) {
        RemoteViews contentView = createRemoteViews(title, nContent, imgRes);
        // This builder takes no channel ID and is used only below Android 8.0, where channels do
        // not exist.
        mcNotifyBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setContentTitle(title)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                // Set the hiding feature after clicking
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setLights(Color.GREEN, 1000, 1000)
                .setSmallIcon(R.drawable.notify_white_base)
                .setColor(Color.parseColor("#64b5f6"))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

        if (useCustomView) {
            mcNotifyBuilder.setContent(contentView);
        } else {
            mcNotifyBuilder.setContentText(nContent);
        }
    }

    /**
     * 自定义通知栏布局
     * : connected / disconnected
     */
    private RemoteViews createRemoteViews(String title, String nContent, int imgRes) {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        contentView.setTextViewText(R.id.notification_title, title);
        contentView.setTextViewText(R.id.notification_content, nContent);
        // -1 colors the content text with the disconnect color; any other value keeps the layout's
        // own colors.
        if (imgRes == -1) {
            contentView.setTextColor(R.id.notification_content, getResources().getColor(R.color.disconnect_color));
        }
        return contentView;
    }

    /**
     * Main notification sending method
     */
    public void sendNotification(String title, String nContent, Boolean useCustomView, int imgRes) {
        //Sets up an intent that launches the main activity if clicked
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        Notification notification = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Android 8.0 and above
            createNotificationChannel();
            getChannelNotification(title, nContent, useCustomView, imgRes);
            Notification.Builder builder = mNotifyBuilder
                    .setTicker(getResources().getString(R.string.notification_set_ticker))
                    .setContentIntent(pendingIntent);
            // 0 swaps the small icon. imgRes is never used as a resource ID itself, so only 0 and
            // -1 have any effect.
            if (imgRes == 0) {
                builder.setSmallIcon(R.drawable.buoy);
            }
            notification = builder.build();
        } else {
            //Below Android 8.0
            getNotification_25(title, nContent, useCustomView, imgRes);
            NotificationCompat.Builder builder = mcNotifyBuilder
                    .setTicker(getResources().getString(R.string.notification_set_ticker))
                    .setContentIntent(pendingIntent);
            if (imgRes == 0) {
                builder.setSmallIcon(R.drawable.buoy);
            }
            notification = builder.build();
            // Clears the default sound, vibration and light flags on the built notification.
            notification.defaults = 0;
        }
        // The fixed id 1 makes this notification replace any earlier one posted by this helper.
        getManager().notify(1, notification);
    }

}
