/*
 * Builds and posts push notifications. The constructor pre-scales the app icon once, fetches the
 * NotificationManager and, on Android O and above, registers the "push_id" channel. Every builder
 * from getPushNotification targets that channel. Callers pass a builder and an id to notify, and
 * clear cancels all of this app's notifications.
 */
package com.quavatia.ituranbaseproj.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.quavatia.ituranbaseproj.R;

public class NotificationHelper {

    /**
     * Channel id shared by createChannel and getPushNotification. On Android O and above,
     * notifications posted to an unregistered channel are not shown, so both must use the same id.
     */
    private final String mNotificationChannel = "push_id";

    private Context mContext;
    private NotificationManager mNotificationManager;
    private Bitmap mNotificationScaledIcon;

    public NotificationHelper(Context context) {
        mContext = context;
        // Scales the icon to 128x128 once per helper; the false flag turns off bilinear filtering.
        mNotificationScaledIcon = Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.big_icon),
                128,
                128,
                false);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
    }

    /**
     * Registering an existing id again does not reset settings the user has changed for that
     * channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {
        CharSequence name = "Ituran Push Channel";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel notificationChannel = new NotificationChannel(mNotificationChannel, name, importance);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        // The first value is a delay and the rest alternate vibrate/pause in ms: wait 100, vibrate
        // 200, pause 300, and so on.
        notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        mNotificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Returns an unposted builder. BigTextStyle shows the full description when expanded, and
     * auto-cancel removes the notification when tapped.
     */
    public NotificationCompat.Builder getPushNotification(String title, String description) {
        return new NotificationCompat.Builder(mContext, mNotificationChannel)
                .setSmallIcon(R.drawable.big_icon)
                .setLargeIcon(mNotificationScaledIcon)
                .setTicker(mContext.getString(R.string.app_name))
                .setContentTitle(title)
                .setWhen(System.currentTimeMillis())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setAutoCancel(true);
    }

    /**
     * Posting again with the same id replaces the existing notification instead of adding a second
     * one.
     */
    public void notify(int id, NotificationCompat.Builder notification) {
        getManager().notify(id, notification.build());
    }

    public void clear() {
        getManager().cancelAll();
    }

    /**
     * Fetches the manager again if the field is null.
     */
    private NotificationManager getManager() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }
}
