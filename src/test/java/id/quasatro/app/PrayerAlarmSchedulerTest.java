/*
 * Checks, through Robolectric's shadow AlarmManager, how the prayer-alarm scheduler arms, records,
 * cancels and rebuilds alarms from the "quasatro_native" preferences. Each test reads back what
 * was armed from the shadow's scheduled list and from the saved Intents of the PendingIntents.
 * Trigger times are compared as local HH:mm through clock. setUp grants the exact-alarm permission
 * before each test, and the last test withdraws it to show that nothing gets armed.
 */
package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerAlarmSchedulerTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AlarmManager am = ctx.getSystemService(AlarmManager.class);
    /**
     * The preference file name must be the one the scheduler uses, because the tests seed and
     * inspect its keys directly.
     */
    private final SharedPreferences prefs = ctx.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        // The first two tests depend on this grant; noAlarmWithoutExactAlarmPermission turns it
        // back off.
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the host's default is false
    }

    @Test
    public void scheduleArmsExactAlarmBeforeNextOccurrenceAcrossMidnightAndCancelRemovesIt() {
        long before = System.currentTimeMillis();
        // Arms Isya at 00:05, 10 minutes before, in slot 1, with an empty adzan sound. The slot
        // shows up in the preference key and in cancel below.
        PrayerAlarmScheduler.schedule(ctx, am, "Isya", "00:05", 10, 1, "Isya 10 menit lagi", "Siap-siap", "");

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getScheduledAlarms().get(0);
        assertTrue(alarm.allowWhileIdle && alarm.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT);
        // The trigger must land within the next 24 hours. 00:05 minus 10 minutes is 23:55 of the
        // day before, so the scheduler has to pick the next 23:55 still ahead of now, not one
        // already past.
        assertTrue(alarm.getTriggerAtMs() > before && alarm.getTriggerAtMs() <= before + 86_400_000L);
        assertEquals("23:55", clock(alarm.getTriggerAtMs()));
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("Isya", fired.getStringExtra("prayer"));
        assertEquals(10, fired.getIntExtra("minutesBefore", 0));
        // The key joins prayer and slot, and the stored value is the prayer time itself, not the
        // trigger time.
        assertEquals("00:05", prefs.getString("reminder_last_time_Isya_1", null));

        // cancel names only prayer and slot, and that is enough to remove the alarm armed above.
        PrayerAlarmScheduler.cancel(ctx, am, "Isya", 1);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void rescheduleStoredReadsNewKeysBeforeLegacyOnes() {
        prefs.edit()
                // new keys: on time and 15 minutes before
                .putBoolean("reminder_on_time_Subuh", true).putBoolean("reminder_before_enabled_Subuh", true)
                .putInt("reminder_before_minutes_Subuh", 15)
                .putString("reminder_last_time_Subuh_0", "04:30").putString("reminder_last_adzan_Subuh_0", "subuh")
                .putString("reminder_last_time_Subuh_1", "04:30")
                // the new key turned off wins over the legacy flag
                .putBoolean("reminder_on_time_Dzuhur", false).putBoolean("reminder_enabled_Dzuhur", true)
                .putString("reminder_last_time_Dzuhur_0", "12:00")
                // legacy: offset 0 is on time, an offset above 0 is the before-reminder with those minutes
                .putBoolean("reminder_enabled_Ashar", true).putString("reminder_last_time_Ashar_0", "15:10")
                .putBoolean("reminder_enabled_Maghrib", true).putInt("reminder_offset_Maghrib", 20)
                .putString("reminder_last_time_Maghrib_0", "18:00").putString("reminder_last_time_Maghrib_1", "18:00")
                .commit();
        PrayerAlarmScheduler.rescheduleStored(ctx);

        Map<String, String> armed = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Keys each alarm by prayer, slot and adzan sound, such as "Subuh0subuh". A missing
            // sound prints as "null" through string concatenation, and a missing slot would show
            // as -1.
            armed.put(i.getStringExtra("prayer") + i.getIntExtra("slot", -1) + i.getStringExtra("adzanSound"), clock(a.getTriggerAtMs()));
        }
        // Subuh is armed on time with its stored sound, plus 15 minutes before (04:30 to 04:15).
        // Dzuhur is absent because its new key is false. Legacy Ashar with no offset is on time in
        // slot 0 at 15:10. Legacy Maghrib with offset 20 arms only slot 1, at 18:00 minus 20 =
        // 17:40, even though slot 0 has a stored time.
        assertEquals(new TreeMap<>(Map.of("Subuh0subuh", "04:30", "Subuh1null", "04:15", "Ashar0null", "15:10", "Maghrib1null", "17:40")), armed);
    }

    @Test
    public void noAlarmWithoutExactAlarmPermission() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // A Subuh reminder that would otherwise be re-armed, so an empty list shows the permission
        // check blocks rescheduleStored as well as schedule.
        prefs.edit().putBoolean("reminder_on_time_Subuh", true).putString("reminder_last_time_Subuh_0", "04:30").commit();
        PrayerAlarmScheduler.schedule(ctx, am, "Dzuhur", "12:00", 0, 0, "Dzuhur", "Yuk", "umum");
        PrayerAlarmScheduler.rescheduleStored(ctx);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    /**
     * Formats epoch milliseconds as zero-padded HH:mm in the JVM's default time zone. For example,
     * a trigger at 23:55 local gives "23:55".
     */
    static String clock(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
}
