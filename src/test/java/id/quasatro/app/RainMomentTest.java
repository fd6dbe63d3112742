/*
 * Runs BlessedMomentWeatherWorker against the StandIn weather service for a saved place. No rain
 * posts nothing and records a status. Rain posts at most once a day and three times a week. The
 * weather code set through the server's admin path decides the outcome: 1 counts as no rain, 61 as
 * rain.
 */
package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.testing.TestListenableWorkerBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RainMomentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = ctx.getSharedPreferences("quasatro_native", 0);

    @Test
    public void rainAtTheSavedPlacePostsAMomentAtMostDailyAndThriceAWeek() throws Exception {
        StandIn.start();
        ShadowNotificationManager nm = shadowOf(ctx.getSystemService(NotificationManager.class));
        prefs.edit().putLong("lat", Double.doubleToLongBits(-7.7956)).putLong("lon", Double.doubleToLongBits(110.3695))
                .putString("label", "Kota Yogyakarta").commit();

        weather(1);
        run();
        assertEquals(0, nm.size());
        // The status names the saved place's label.
        assertEquals("Cuaca dicek: belum hujan di Kota Yogyakarta", prefs.getString("moment_rain_status", ""));

        weather(61);
        run();
        assertEquals(1, nm.size());
        // A second run on the same day posts nothing new.
        run();
        assertEquals(1, nm.size());
        for (int sent = 2; sent <= 4; sent++) {
            // Backdating the last notification by 25 hours lifts the daily limit for the next run.
            prefs.edit().putLong("moment_rain_last_notified_ms", System.currentTimeMillis() - 25 * 3_600_000L).commit();
            run();
            // The count goes 2, then 3, then stays at 3, because the fourth rain of the week hits
            // the weekly limit.
            assertEquals(Math.min(sent, 3), nm.size());
        }
        assertEquals("Hujan terdeteksi tapi limit mingguan tercapai (3x/minggu)", prefs.getString("moment_rain_status", ""));
    }

    private static void weather(int code) throws Exception {
        // PUT sets the weather code the service returns for these coordinates.
        StandIn.call("PUT", "https://api.open-meteo.com/admin/weather",
                "{\"latitude\":-7.7956,\"longitude\":110.3695,\"weathercode\":" + code + ",\"temperature\":26.5}");
    }

    private void run() throws Exception {
        // The cast to Worker allows doWork to run synchronously here.
        Worker worker = (Worker) TestListenableWorkerBuilder.from(ctx, BlessedMomentWeatherWorker.class).build();
        ListenableWorker.Result[] result = new ListenableWorker.Result[1];
        StandIn.runAndJoin(() -> result[0] = worker.doWork());
        // Every run reports success, whether or not it notified.
        assertEquals(ListenableWorker.Result.success(), result[0]);
    }
}
