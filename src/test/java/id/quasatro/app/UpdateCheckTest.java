/*
 * Publishes release lists to StandIn's admin address, then runs UpdateChecker's launch check and
 * manual check against them. The launch check reports through two places, the notification shade
 * and NotificationInboxStore, and the test expects a release to reach the inbox once even after
 * its notification is cleared. The manual check reports through a callback that receives either a
 * VersionInfo or an error text, never both here. The test is a single sequence, so each step
 * depends on the list and inbox left by the one before.
 */
package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void newestReleaseIsAnnouncedOnceAndAFailedListGivesItsError() throws Exception {
        // StandIn must be running before any release list is published or any check is made.
        StandIn.start();
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        ShadowNotificationManager nm = shadowOf(manager);
        // The newest code in this list is 200, and the launch check is expected to raise nothing
        // for it.
        releases("[" + release(199) + "," + release(200) + "]");
        launchCheck();
        assertEquals(0, nm.size());
        assertEquals(0, updatesInInbox());

        // The codes are out of order: the check must pick 201, the highest, not 150, the last.
        releases("[" + release(200) + "," + release(201) + "," + release(150) + "]");
        UpdateChecker.VersionInfo[] got = new UpdateChecker.VersionInfo[1];
        // Seeding "none" proves the callback really wrote null and the error was not just left
        // unset.
        String[] error = {"none"};
        StandIn.runAndJoin(() -> UpdateChecker.checkNow(ctx, (info, err) -> { got[0] = info; error[0] = err; }));
        // Idling the main looper lets anything posted to it run before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new UpdateChecker.VersionInfo(201, "1.0.201", "https://app-updates.example/q-201.apk", "Catatan 201", false), got[0]);
        assertNull(error[0]);

        launchCheck();
        assertEquals("Update tersedia — v1.0.201", nm.getAllNotifications().get(0).extras.getString("android.title"));
        assertEquals(1, updatesInInbox());
        // Clearing the shade must not bring the same release back: the next launch check shows
        // nothing and the inbox still holds one update.
        manager.cancelAll();
        launchCheck();
        assertEquals(0, nm.size());
        assertEquals(1, updatesInInbox());

        // An empty list must end with a null VersionInfo and this exact error.
        releases("[]");
        StandIn.runAndJoin(() -> UpdateChecker.checkNow(ctx, (info, err) -> { got[0] = info; error[0] = err; }));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got[0]);
        assertEquals("No release published", error[0]);
    }

    private void launchCheck() throws Exception {
        // Every launch check here starts with no stored last-check time, so each call begins from
        // the same state.
        ctx.getSharedPreferences("quasatro_native", 0).edit().remove("update_last_check_ms").commit();
        StandIn.runAndJoin(() -> UpdateChecker.checkOnLaunch(ctx));
    }

    private int updatesInInbox() throws Exception {
        JSONArray inbox = NotificationInboxStore.list(ctx);
        int n = 0;
        // Only entries whose type is "update" are counted; entries of any other type in the inbox
        // are ignored.
        for (int i = 0; i < inbox.length(); i++) if ("update".equals(inbox.getJSONObject(i).optString("type"))) n++;
        return n;
    }

    private static void releases(String json) throws Exception {
        StandIn.call("PUT", "https://app-updates.example/admin/releases", json);
    }

    private static String release(int code) {
        return String.format("{\"versionCode\":%d,\"versionName\":\"1.0.%d\",\"downloadUrl\":\"https://app-updates.example/q-%d.apk\","
                + "\"releaseNotes\":\"Catatan %d\",\"forceUpdate\":false}", code, code, code, code);
    }
}
