package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnniversaryReminderReceiverTest {
    @Test
    public void postsAnniversaryNotificationOnItsChannel() {
        Context ctx = RuntimeEnvironment.getApplication();
        new AnniversaryReminderReceiver().onReceive(ctx, new Intent(ctx, AnniversaryReminderReceiver.class));

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(9001);
        assertEquals("anniversary_reminder", n.getChannelId());
        assertEquals("Anniversary Reminder", nm.getNotificationChannel("anniversary_reminder").getName());
        assertEquals("💍 Selamat Ulang Tahun Pernikahan!", n.extras.getString(Notification.EXTRA_TITLE));
    }
}
