/*
 * Checks the blessed-moment path under Robolectric: BlessedMomentScheduler.scheduleAll arms exact
 * alarms whose intents carry id, title and body extras, and BlessedMomentReceiver.onReceive turns
 * such an intent into a notification and an inbox item. All tests share one application context
 * and its shadowed AlarmManager and NotificationManager. They read the scheduled alarms back to
 * get the exact intents the receiver would be handed. The weather unique work is checked
 * alongside: scheduleAll enqueues or cancels it according to the "blessed_moments_enabled" switch,
 * whether or not exact alarms are allowed.
 */
package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BlessedMomentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final AlarmManager am = ctx.getSystemService(AlarmManager.class);
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        // The test WorkManager must exist before scheduleAll runs, because scheduleAll enqueues
        // the weather work through WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        // Without this grant scheduleAll arms no moment alarms at all, as
        // noMomentAlarmWithoutExactAlarmPermission shows.
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the host's default is false
    }

    @Test
    public void scheduleAllArmsEachMomentInTheFutureAndTheWeatherWork() throws Exception {
        // Taken before scheduling, so every trigger must land strictly after it and at most 7 days
        // later (7 × 86,400,000 = 604,800,000 ms). That makes each alarm the next occurrence of
        // its moment, never a past one.
        long before = System.currentTimeMillis();
        BlessedMomentScheduler.scheduleAll(ctx);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
        // Ids go into a set, so four distinct ids together with four alarms proves that no moment
        // was armed twice.
        Set<String> ids = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            String id = i.getStringExtra(BlessedMomentReceiver.EXTRA_ID);
            ids.add(id);
            assertFalse(i.getStringExtra(BlessedMomentReceiver.EXTRA_TITLE).isEmpty());
            assertTrue(a.getTriggerAtMs() > before && a.getTriggerAtMs() <= before + 7 * 86_400_000L);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(a.getTriggerAtMs());
            // Ids starting with "jumat" must fall on a Friday, read in the same default time zone
            // Calendar uses for the trigger.
            if (id.startsWith("jumat")) assertEquals(Calendar.FRIDAY, at.get(Calendar.DAY_OF_WEEK));
        }
        assertEquals(4, ids.size());
        assertEquals(4, alarms.size());
        // The same scheduleAll call that arms the alarms also enqueues the weather work.
        assertEquals(WorkInfo.State.ENQUEUED, weatherWork());
    }

    @Test
    public void momentAlarmPostsNotificationSavesUndeletableInboxItemAndRearms() throws Exception {
        BlessedMomentScheduler.scheduleAll(ctx);
        // The first alarm's saved intent is exactly what the receiver gets when that alarm fires.
        Intent fired = shadowOf(shadowOf(am).getScheduledAlarms().get(0).operation).getSavedIntent();
        new BlessedMomentReceiver().onReceive(ctx, fired);

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("quasatro_blessed_moments", n.getChannelId());
        assertEquals(fired.getStringExtra(BlessedMomentReceiver.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TITLE));
        JSONObject item = NotificationInboxStore.list(ctx).getJSONObject(0);
        assertEquals(fired.getStringExtra(BlessedMomentReceiver.EXTRA_BODY), item.getString("body"));
        assertFalse(item.getBoolean("deletable"));
        // The notification's tap intent carries the inbox id under "ba_inbox_id", which links the
        // notification to its stored item.
        assertEquals(item.getString("id"), shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ba_inbox_id"));
        // The receiver arms alarms again after handling one, and the count stays at four, so
        // re-arming does not add duplicates.
        assertEquals(4, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void nothingWhenSwitchedOff() throws Exception {
        BlessedMomentScheduler.scheduleAll(ctx);
        // commit writes synchronously, so the switch is stored before the next scheduleAll reads
        // it.
        ctx.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE).edit().putBoolean("blessed_moments_enabled", false).commit();
        // The intent is captured while the alarms still exist, so the receiver can still be driven
        // with a real alarm intent after they are cancelled.
        Intent fired = shadowOf(shadowOf(am).getScheduledAlarms().get(0).operation).getSavedIntent();
        // With the switch off, a second scheduleAll clears every alarm and cancels the weather
        // work.
        BlessedMomentScheduler.scheduleAll(ctx);
        // The receiver checks the switch too: an alarm firing after moments were turned off posts
        // nothing and saves nothing.
        new BlessedMomentReceiver().onReceive(ctx, fired);

        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertEquals(WorkInfo.State.CANCELLED, weatherWork());
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, NotificationInboxStore.list(ctx).length());
    }

    @Test
    public void noMomentAlarmWithoutExactAlarmPermission() throws Exception {
        // Overrides setUp's grant for this test only.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        BlessedMomentScheduler.scheduleAll(ctx);
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        // The weather work does not depend on exact alarms, so it is still enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, weatherWork());
    }

    private WorkInfo.State weatherWork() throws Exception {
        // get() blocks on the future; the state of the first work info under the unique name is
        // returned.
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("quasatro_blessed_moment_weather").get().get(0).getState();
    }
}
