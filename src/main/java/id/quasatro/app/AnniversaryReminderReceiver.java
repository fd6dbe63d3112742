/*
 * Shows a wedding anniversary notification each time this receiver gets a broadcast. On Android
 * 8.0 and later it first registers its notification channel, then builds the notification for that
 * channel id and posts it under a fixed id.
 */
package id.quasatro.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Broadcast receiver untuk send notification ulang tahun pernikahan.
 */
public class AnniversaryReminderReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "anniversary_reminder";
    private static final String CHANNEL_NAME = "Anniversary Reminder";
    private static final int NOTIF_ID = 9001;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service the broadcast is dropped silently.
        if (nm == null) return;

        // Creating a channel that already exists is allowed, so this runs on every broadcast;
        // below API 26 there are no channels and the builder ignores the id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Pengingat ulang tahun pernikahan");
            nm.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_quasatro)
                .setContentTitle("💍 Selamat Ulang Tahun Pernikahan!")
                .setContentText("Semoga pernikahan kalian selalu menjadi berkah dan sakinah 🌙")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Semoga pernikahan kalian selalu menjadi berkah, mawaddah, dan rahmah. " +
                                "Terus jaga cinta dan ibadah bersama 🤲"))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        // A constant id means a later broadcast replaces an anniversary notification still on
        // screen instead of adding a second one.
        nm.notify(NOTIF_ID, builder.build());
    }
}
