package id.quasatro.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationInboxStoreTest {
    @Test
    public void saveThenList() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationInboxStore.save(ctx, new JSONObject().put("id", "a").put("title", "T"));
        assertEquals(1, NotificationInboxStore.list(ctx).length());
    }
}
