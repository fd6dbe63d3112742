/*
 * Drives AutomaticLocationRefreshWorker end to end under Robolectric. Each run feeds a GPS fix
 * until the worker finishes, then the test checks three things: the coordinates and label saved in
 * "quasatro_native", the requests StandIn logged for api.myquran.com, and the alarms armed for
 * enabled prayer reminders. A shadow Geocoder, registered through @Config, decides which place
 * name the worker resolves for a fix. The tests show the steps the worker follows: it needs
 * location permission first, then maps the place name to a city id, then fetches that city's
 * schedule. The fetched times become the reminder alarms.
 */
package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationRefreshTest.HostGeocoder.class)
public class LocationRefreshTest {
    /**
     * The host's geocoder finds a place (none when place is null): Robolectric's answers only an
     * instance the test holds.
     */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Static, so each test sets it before running the worker, and the shadow instance the
         * framework creates reads it.
         */
        static String place;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // A null place returns no address, which is the case where the worker has no place
            // name to use.
            if (place == null) return Collections.emptyList();
            // Only the sub-admin and admin areas are filled, so any name the worker derives comes
            // from these two fields.
            Address a = new Address(new Locale("id", "ID"));
            a.setSubAdminArea(place);
            a.setAdminArea("Jawa Timur");
            return Collections.singletonList(a);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("quasatro_native", 0);

    @Test
    public void movedDeviceSavesPlaceAndReArmsEnabledRemindersAtTheServicesTimes() throws Exception {
        HostGeocoder.place = "Kota Surabaya";
        StandIn.start();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Coordinates are stored as the long bits of doubles. The previous place is Jakarta, and
        // two reminders are on: Subuh at its time and Isya 15 minutes before.
        prefs.edit().putLong("lat", Double.doubleToLongBits(-6.2)).putLong("lon", Double.doubleToLongBits(106.816666))
                .putString("label", "Kota Jakarta").putBoolean("reminder_on_time_Subuh", true)
                .putBoolean("reminder_before_enabled_Isya", true).putInt("reminder_before_minutes_Isya", 15).commit();
        Location here = at(-7.2575, 112.7521);

        // Without location permissions the run still succeeds, but it only records a status text
        // and leaves the stored place and the alarms untouched.
        run(here);
        assertEquals("Lokasi background belum aktif: izin lokasi belum diberikan", prefs.getString("auto_location_status", ""));
        // A delta of 0 requires the stored bits to still decode to exactly the old latitude.
        assertEquals(-6.2, Double.longBitsToDouble(prefs.getLong("lat", 0)), 0);
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());

        // Both the fine and the background location permissions are granted before the second run.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        run(here);
        assertEquals(-7.2575, Double.longBitsToDouble(prefs.getLong("lat", 0)), 0);
        assertEquals(112.7521, Double.longBitsToDouble(prefs.getLong("lon", 0)), 0);
        // The label becomes the geocoder's sub-admin area.
        assertEquals("Kota Surabaya", prefs.getString("label", ""));

        JSONArray log = StandIn.log("api.myquran.com");
        // The last logged request is the one this run made.
        JSONObject served = log.getJSONObject(log.length() - 1);
        // Formats today as yyyy/MM/dd with the ROOT locale so the digits match the request path
        // exactly.
        String today = new java.text.SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).format(new java.util.Date());
        assertEquals("/v2/sholat/jadwal/1601/" + today, served.getString("path")); // 1601: KOTA SURABAYA
        JSONObject jadwal = served.getJSONObject("response").getJSONObject("data").getJSONObject("jadwal");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // One alarm for each of the two enabled reminders.
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent armed = shadowOf(alarm.operation).getSavedIntent();
            String prayer = armed.getStringExtra("prayer");
            int slot = armed.getIntExtra("slot", -1);
            // Subuh is armed in slot 0 and Isya in slot 1; the slot tells an on-time alarm from an
            // advance one.
            assertEquals(prayer + slot, prayer.equals("Subuh") ? "Subuh0" : "Isya1");
            // Each trigger is the served schedule's time for that prayer moved back slot × 15
            // minutes: 0 for Subuh, 15 for Isya. It falls today if still ahead, otherwise
            // tomorrow.
            assertEquals(nextAt(jadwal.getString(prayer.toLowerCase(Locale.ROOT)), slot * 15), alarm.triggerAtTime);
        }
    }

    @Test
    public void placeTakesTheClosestCityNameAndAnUnnamedPlaceTheOfflineTimes() throws Exception {
        StandIn.start();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Only Maghrib is switched on here, so a single alarm is expected at the end.
        prefs.edit().putBoolean("reminder_on_time_Maghrib", true).commit();
        String today = new java.text.SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).format(new java.util.Date());

        HostGeocoder.place = "Kabupaten Bandung Barat";
        run(at(-6.8432, 107.4853));
        // 1203: KAB. BANDUNG BARAT, not KOTA BANDUNG listed before it
        assertEquals("/v2/sholat/jadwal/1203/" + today, StandIn.last("api.myquran.com").getString("path"));

        // No name for the new place: no other city's schedule is asked for, the reminder still gets a time.
        HostGeocoder.place = null;
        // Counts the logged requests before the run so the assertion after it can prove the run
        // added none.
        int served = StandIn.log("api.myquran.com").length();
        run(at(-3.3194, 114.5908));
        // With no place name, the label falls back to "Lokasi aktif".
        assertEquals("Lokasi aktif", prefs.getString("label", ""));
        assertEquals(served, StandIn.log("api.myquran.com").length());
        // The single Maghrib alarm is armed all the same.
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
    }

    private static Location at(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    private void run(Location here) throws Exception {
        // Each run builds a new worker on its own single-thread executor; startWork returns a
        // future for the result.
        ListenableWorker worker = TestWorkerBuilder.from(app, AutomaticLocationRefreshWorker.class, Executors.newSingleThreadExecutor()).build();
        ListenableFuture<ListenableWorker.Result> result = worker.startWork();
        // The worker waits for a fix delivered on the main looper.
        while (!result.isDone()) {
            // The fix is simulated again on every turn, since the worker may start listening after
            // an earlier fix was sent.
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
            shadowOf(Looper.getMainLooper()).idle();
            // The 20 ms pause between turns gives the worker thread time to make progress.
            Thread.sleep(20);
        }
        // Any result other than success fails the run.
        assertEquals(ListenableWorker.Result.success(), result.get());
    }

    private static long nextAt(String hhmm, int minutesBefore) {
        Calendar at = Calendar.getInstance();
        // Reads the hour from characters 0–1 and the minutes from 3–4 of "HH:mm".
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        // Calendar carries a negative minute into the previous hour: "19:05" with 15 minutes
        // before sets minute −10, which becomes 18:50.
        at.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3, 5)) - minutesBefore);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        // A time not after now moves to the same time tomorrow, matching how the next trigger is
        // chosen.
        if (!at.after(Calendar.getInstance())) at.add(Calendar.DAY_OF_MONTH, 1);
        return at.getTimeInMillis();
    }
}
