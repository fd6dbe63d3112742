/*
 * Posts two push tokens to the command-center service on the StandIn server. The server's log
 * shows that each request carries its own token, the same generated userId and the language saved
 * in preferences.
 */
package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {
    @Test
    public void commandCenterRecordsTokenWithStableUserIdAndLanguage() throws Exception {
        StandIn.start();
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("quasatro_native", 0).edit().putString("selected_language", "en").commit();
        // The server's log lasts across tests, so entries are counted from here rather than from
        // zero.
        int before = StandIn.log("commandcenter.example").length();
        StandIn.runAndJoin(() -> PushTokenRegistrar.postTokenToCommandCenter(ctx, "token-1"));
        StandIn.runAndJoin(() -> PushTokenRegistrar.postTokenToCommandCenter(ctx, "token-2"));

        JSONArray log = StandIn.log("commandcenter.example");
        assertEquals(before + 2, log.length());
        JSONObject first = log.getJSONObject(before).getJSONObject("request");
        JSONObject second = log.getJSONObject(before + 1).getJSONObject("request");
        assertEquals("token-1", first.getString("fcmToken"));
        assertEquals("token-2", second.getString("fcmToken"));
        // The userId is "android_" followed by 36 hex digits and dashes; the message shows the
        // actual value on failure.
        assertTrue(first.getString("userId"), first.getString("userId").matches("android_[0-9a-f-]{36}"));
        // The second call reuses the first call's id instead of generating a new one.
        assertEquals(first.getString("userId"), second.getString("userId"));
        assertEquals("en", second.getString("language"));
        // The status of the second exchange shows that the server accepted it.
        assertEquals(200, log.getJSONObject(before + 1).getInt("status"));
    }
}
