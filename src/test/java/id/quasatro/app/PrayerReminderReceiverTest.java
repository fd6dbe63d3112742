/*
 * Fires the reminder receiver with Intents like the scheduler's and checks the notification it
 * posts. The checks cover the title, the channel picked from prayer and adzan sound, the channel's
 * sound taken from a raw resource, a tap that opens MainActivityJava, and the re-arming of the
 * reminder for the next day. onReceive runs inside StandIn.runAndJoin so that threads the receiver
 * starts finish before any assertion.
 */
package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerReminderReceiverTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AlarmManager am = ctx.getSystemService(AlarmManager.class);
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the host's default is false
    }

    @Test
    public void subuhAlarmPostsAdzanNotificationOpeningAppAndRearmsTomorrow() throws Exception {
        // Arms a real alarm first, so the test fires exactly the Intent the scheduler built.
        PrayerAlarmScheduler.schedule(ctx, am, "Subuh", "04:30", 0, 0, "Subuh udah masuk", "Yuk shalat", "subuh");
        Intent fired = shadowOf(shadowOf(am).getScheduledAlarms().get(0).operation).getSavedIntent();
        StandIn.runAndJoin(() -> new PrayerReminderReceiver().onReceive(ctx, fired));

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Subuh udah masuk", n.extras.getString(Notification.EXTRA_TITLE));
        // Subuh with the "subuh" sound gets its own adzan channel. The channel's sound URI is
        // built from the package name and the raw resource id.
        assertEquals("quasatro_subuh_adzan_v1", n.getChannelId());
        assertEquals("android.resource://id.quasatro.app/" + R.raw.adzan_subuh,
                String.valueOf(nm.getNotificationChannel(n.getChannelId()).getSound()));
        // The notification's tap Intent targets the app's main activity class.
        assertEquals(MainActivityJava.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // No stored place, so no network: tomorrow's alarm comes from the stored time.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 4);
        tomorrow.set(Calendar.MINUTE, 30);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // Only one alarm remains, so firing the reminder replaced today's alarm instead of adding
        // a second one.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
        // Expected trigger is tomorrow at exactly 04:30:00.000 local time, built the same way in
        // the lines above.
        assertEquals(tomorrow.getTimeInMillis(), shadowOf(am).getScheduledAlarms().get(0).getTriggerAtMs());
    }

    @Test
    public void channelFollowsPrayerAndAdzanSound() throws Exception {
        // Maghrib with "umum" gets the umum adzan channel, whose sound is the adzan_umum raw
        // resource.
        assertEquals("quasatro_umum_adzan_v1", post("Maghrib", "umum"));
        assertEquals("android.resource://id.quasatro.app/" + R.raw.adzan_umum,
                String.valueOf(nm.getNotificationChannel("quasatro_umum_adzan_v1").getSound()));
        // A matching sound alone doesn't pick an adzan channel: Subuh with umum, Dzuhur with subuh
        // and an empty sound all fall back to the plain reminder channel.
        assertEquals("quasatro_prayer_reminders", post("Subuh", "umum"));
        assertEquals("quasatro_prayer_reminders", post("Dzuhur", "subuh"));
        assertEquals("quasatro_prayer_reminders", post("Isya", ""));
    }

    private String post(String prayer, String adzanSound) throws Exception {
        // Clears earlier notifications so that get(0) below is the one from this post.
        nm.cancelAll();
        // A minimal Intent with only prayer, time and sound, without the title or slot the
        // scheduler adds.
        StandIn.runAndJoin(() -> new PrayerReminderReceiver().onReceive(ctx, new Intent(ctx, PrayerReminderReceiver.class)
                .putExtra("prayer", prayer).putExtra("time", "12:00").putExtra("adzanSound", adzanSound)));
        return shadowOf(nm).getAllNotifications().get(0).getChannelId();
    }
}
