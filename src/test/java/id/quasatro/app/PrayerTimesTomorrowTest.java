/*
 * Checks that a fired Maghrib reminder is re-armed at tomorrow's Maghrib time for the stored
 * place, taken from a prayer-times service. Named places go through the myquran city list and then
 * the daily schedule for the closest city; Kairo goes to aladhan with coordinates. With no service
 * answering, an offline estimate is used. Expected times come from the StandIn server's request
 * log, and fireAndReadAlarm checks that each re-armed alarm falls tomorrow at the time its Intent
 * carries.
 */
package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerTimesTomorrowTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE, the same file the app code reads.
     */
    private final SharedPreferences prefs = ctx.getSharedPreferences("quasatro_native", 0);

    @Test
    public void firedReminderIsReArmedAtTomorrowsTimeOfTheLocationsService() throws Exception {
        // start returns at once if the server is already listening from an earlier test.
        StandIn.start();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // An older stored time, so any other result shows that a fresh lookup happened.
        prefs.edit().putString("reminder_last_time_Maghrib_0", "18:30").commit();

        place(-6.9175, 107.6191, "Kota Bandung");
        String kemenag = fireAndReadAlarm();
        // The city list is the second-to-last myquran request and the schedule is the last. The
        // test takes Bandung's id from the list by the exact name "KOTA BANDUNG".
        JSONArray log = StandIn.log("api.myquran.com");
        JSONArray cities = log.getJSONObject(log.length() - 2).getJSONObject("response").getJSONArray("data");
        String bandung = null;
        for (int i = 0; i < cities.length(); i++) {
            if (cities.getJSONObject(i).getString("lokasi").equals("KOTA BANDUNG")) bandung = cities.getJSONObject(i).getString("id");
        }
        JSONObject jadwal = log.getJSONObject(log.length() - 1);
        // The schedule request uses the matched city's id and tomorrow's date as yyyy/MM/dd.
        assertEquals("/v2/sholat/jadwal/" + bandung + "/" + tomorrow("yyyy/MM/dd"), jadwal.getString("path"));
        assertEquals(jadwal.getJSONObject("response").getJSONObject("data").getJSONObject("jadwal").getString("maghrib"), kemenag);
        // The app's start re-arms the stored time: this one, not the older 18:30.
        prefs.edit().putBoolean("reminder_on_time_Maghrib", true).commit();
        PrayerAlarmScheduler.rescheduleStored(ctx);
        // rescheduleStored now arms the time the receiver saved from the service, which shows the
        // lookup result was written back to preferences.
        assertEquals(kemenag, shadowOf(shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms().get(0).operation)
                .getSavedIntent().getStringExtra("time"));

        // The closest name wins (1203: KAB. BANDUNG BARAT, not KOTA BANDUNG listed before it); a
        // label that names no city gets the offline estimate, not another city's schedule.
        place(-6.8432, 107.4853, "Kab. Bandung Barat");
        fireAndReadAlarm();
        // 1203 is the id of KAB. BANDUNG BARAT in the StandIn server's city data.
        assertEquals("/v2/sholat/jadwal/1203/" + tomorrow("yyyy/MM/dd"), StandIn.last("api.myquran.com").getString("path"));
        place(-6.8432, 107.4853, "Lokasi aktif");
        fireAndReadAlarm();
        // The last myquran request is the city list, so no schedule was fetched for a label
        // matching no city.
        assertEquals("/v2/sholat/kota/semua", StandIn.last("api.myquran.com").getString("path"));

        place(30.0444, 31.2357, "Kairo");
        String aladhan = fireAndReadAlarm();
        JSONObject timings = StandIn.last("api.aladhan.com");
        assertEquals("/v1/timings/" + tomorrow("dd-MM-yyyy"), timings.getString("path"));
        // Coordinates go as six-decimal query values with method=3, and the date is in the path as
        // dd-MM-yyyy.
        assertEquals("latitude=30.044400&longitude=31.235700&method=3", timings.getString("query"));
        assertEquals(timings.getJSONObject("response").getJSONObject("data").getJSONObject("timings").getString("Maghrib"), aladhan);

        // With no service the scheduler's offline estimate is used (not the stored 18:30).
        StandIn.stop();
        // The finally block restarts the server so that later tests still find it.
        try {
            String offline = fireAndReadAlarm();
            assertNotEquals("18:30", offline);
            // The offline estimate must land within 10 minutes of aladhan's Maghrib for the same
            // place and date.
            assertTrue(offline + " vs " + aladhan, Math.abs(minutes(offline) - minutes(aladhan)) <= 10);
        } finally {
            StandIn.start();
        }
    }

    private void place(double lat, double lon, String label) {
        // Coordinates are stored as the raw long bits of the doubles, the form these preferences
        // hold them in.
        prefs.edit().putLong("lat", Double.doubleToLongBits(lat)).putLong("lon", Double.doubleToLongBits(lon))
                .putString("label", label).commit();
    }

    /** Fires the Maghrib reminder as the alarm does; checks the one alarm set is tomorrow at its time. */
    private String fireAndReadAlarm() throws Exception {
        // Built like the scheduler's Intent for the on-time Maghrib reminder in slot 0, carrying
        // the old 18:30.
        Intent fired = new Intent(ctx, PrayerReminderReceiver.class).putExtra("prayer", "Maghrib")
                .putExtra("time", "18:30").putExtra("title", "Maghrib").putExtra("slot", 0);
        StandIn.runAndJoin(() -> new PrayerReminderReceiver().onReceive(ctx, fired));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly one alarm must exist, so each firing replaces the previous re-arm instead of
        // stacking.
        assertEquals(1, alarms.size());
        String time = shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("time");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, minutes(time) / 60);
        at.set(Calendar.MINUTE, minutes(time) % 60);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // Compares exact milliseconds: tomorrow at the returned HH:mm with zero seconds.
        assertEquals(at.getTimeInMillis(), alarms.get(0).triggerAtTime);
        return time;
    }

    /**
     * Parses a two-digit "HH:mm" into minutes after midnight. For example, "18:45" gives 18*60+45
     * = 1125.
     */
    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    private static String tomorrow(String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        // Locale.ROOT keeps the digits ASCII whatever the default locale is.
        return new SimpleDateFormat(pattern, Locale.ROOT).format(c.getTime());
    }
}
