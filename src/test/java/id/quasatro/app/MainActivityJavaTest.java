/*
 * Launches MainActivityJava with Robolectric and checks what start-up sets going and what it
 * shows. The first test enables a Subuh reminder, then sorts the launch's alarms by target
 * receiver and checks that three unique works are enqueued. The second saves an inbox item and
 * opens the activity with inbox extras, like a moment notification's tap would. It expects the
 * item to be shown and marked read. The texts helper collects the text of every TextView in the
 * view tree, so assertions can look for labels without depending on the layout.
 */
package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityJavaTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The test WorkManager must exist before the activity starts, because the launch enqueues
        // work.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx);
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the host's default is false
    }

    @Test
    public void launchSetsWorkGoingAndShowsTab() throws Exception {
        ctx.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE).edit()
                .putBoolean("reminder_on_time_Subuh", true).putString("reminder_last_time_Subuh_0", "04:30").commit();
        long before = System.currentTimeMillis();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(ctx, MainActivityJava.class.getName()).putExtra("ba_open_tab", "kiblat");
        // setup() takes the activity through create, start and resume, so the launch work runs
        // before the assertions.
        MainActivityJava activity = Robolectric.buildActivity(MainActivityJava.class, launch).setup().get();

        assertTrue(texts(activity.getWindow().getDecorView()).containsAll(Arrays.asList("QuasaTro", "kiblat")));
        List<String> targets = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Every alarm armed at launch lies in the future.
            assertTrue(a.getTriggerAtMs() > before);
            targets.add(shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName());
        }
        // Natural-order sorting makes the comparison independent of the order the alarms were
        // armed: four moment alarms and one prayer reminder.
        targets.sort(null);
        assertEquals(Arrays.asList(".BlessedMomentReceiver", ".BlessedMomentReceiver", ".BlessedMomentReceiver",
                ".BlessedMomentReceiver", ".PrayerReminderReceiver"), targets);
        for (String work : new String[] {"quasatro_auto_location_refresh", "quasatro_blessed_moment_weather", "quasatro_auto_backup"}) {
            // Each of the three unique works must be enqueued by the launch.
            assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(work).get().get(0).getState());
        }
    }

    @Test
    public void openedFromMomentNotificationShowsInboxItemAndMarksItRead() throws Exception {
        NotificationInboxStore.save(ctx, new JSONObject().put("id", "moment_x_1").put("title", "Momen doa").put("body", "Isi momen"));
        // These are the same extras a moment notification's tap intent carries: the tab name and
        // the inbox item id.
        Intent open = new Intent(ctx, MainActivityJava.class).putExtra("ba_open_tab", "inbox").putExtra("ba_inbox_id", "moment_x_1");
        MainActivityJava activity = Robolectric.buildActivity(MainActivityJava.class, open).setup().get();

        assertTrue(texts(activity.getWindow().getDecorView()).containsAll(Arrays.asList("inbox", "Momen doa", "Isi momen")));
        // Found by id: the launch's update check may add its own item.
        JSONArray items = NotificationInboxStore.list(ctx);
        // read stays false if the id is missing, so the final assertion also proves the item was
        // kept.
        boolean read = false;
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("id").equals("moment_x_1")) read = items.getJSONObject(i).getBoolean("read");
        }
        assertTrue(read);
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Checks TextView and ViewGroup separately and recurses depth first, so every TextView's
        // text is collected in tree order.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
