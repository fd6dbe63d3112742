/*
 * Checks that showing a moment through BlessedMomentReceiver.show also logs it. The test runs show
 * inside StandIn.runAndJoin, then reads the last entry logged for "logs.example". It expects the
 * log path, the moment's type, title and body, and a firing time within a minute of the test
 * start.
 */
package id.quasatro.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MomentLogTest {
    @Test
    public void shownMomentIsRecordedByTheLog() throws Exception {
        StandIn.start();
        Context ctx = RuntimeEnvironment.getApplication();
        long start = System.currentTimeMillis();
        StandIn.runAndJoin(() -> BlessedMomentReceiver.show(ctx, "Jumat berkah", "Perbanyak shalawat", "jumat_pagi"));

        JSONObject entry = StandIn.last("logs.example");
        assertEquals("/api/quasatro/amalan/log", entry.getString("path"));
        JSONObject moment = entry.getJSONObject("request");
        assertEquals("jumat_pagi", moment.getString("momentType"));
        assertEquals("Jumat berkah", moment.getString("title"));
        assertEquals("Perbanyak shalawat", moment.getString("body"));
        // The pattern's X takes an ISO offset such as "Z", so the timestamp parses to an absolute
        // time in any device zone.
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        long firedAt = iso.parse(moment.getString("firedAt")).getTime();
        // Allows up to 60,000 ms between the test start and the recorded firedAt.
        assertEquals(start, firedAt, 60_000);
    }
}
