/*
 * Exercises DriveBackupHelper's account state and its backup-file handling under Robolectric. The
 * first test feeds sign-in result intents to handleSignInResult and checks that the helper mirrors
 * the account into the "quasatro_drive_backup" preferences. It then clears that account with
 * signOut and disconnect, whose callbacks arrive asynchronously and are awaited by polling. The
 * second test covers the document-picker intents, the relative "last backup" text, the auto-backup
 * due check and a write/read round trip through a file Uri. Both tests read and write that
 * preferences file directly to check or set what the helper stores.
 */
package id.quasatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupHelperTest {
    /**
     * Plays the sign-in screen: keeps the account where the library looks, returns its result.
     * The account comes from the library's own JSON form (zab), the one public way to give it a name.
     */
    private static Intent signInScreen(Context ctx, String email, String name) throws Exception {
        // The "email" and "displayName" given here are what the helper later reports as the
        // signed-in email and name.
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", "1").put("email", email)
                .put("displayName", name).put("expirationTime", String.valueOf(Long.MAX_VALUE / 2000))
                .put("obfuscatedIdentifier", "1").put("grantedScopes", new JSONArray()).toString());
        Storage.getInstance(ctx).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        // The returned intent holds the account in the extra the sign-in result is read from.
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** The library finishes sign-out on another thread and posts its listener to the main thread. */
    private static void awaitRuns(AtomicInteger runs, int count) throws Exception {
        // Polls up to 500 times with a 10 ms sleep each, about 5 seconds in all. Each turn idles
        // the main looper so a posted listener can run, and the loop stops as soon as the count is
        // reached.
        for (int i = 0; i < 500 && runs.get() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the callback ran fewer or more times than expected within that window.
        assertEquals(count, runs.get());
    }

    @Test
    public void signInStateSignOutAndDisconnect() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DriveBackupHelper helper = new DriveBackupHelper(ctx);
        SharedPreferences prefs = ctx.getSharedPreferences("quasatro_drive_backup", Context.MODE_PRIVATE);
        // A result carrying only a non-success status yields false and leaves is_signed_in unset.
        assertFalse(helper.handleSignInResult(new Intent().putExtra("googleSignInStatus", new Status(12501))));
        assertFalse(prefs.getBoolean("is_signed_in", false));

        assertTrue(helper.handleSignInResult(signInScreen(ctx, "ana@example.com", "Ana")));
        // Email and name are joined with "|" so one assertion checks both stored values.
        assertEquals("ana@example.com|Ana", prefs.getString("signed_in_email", "") + "|" + prefs.getString("signed_in_name", ""));
        assertTrue(helper.isSignedIn());
        assertEquals("ana@example.com|Ana", helper.getSignedInEmail() + "|" + helper.getSignedInName());

        AtomicInteger runs = new AtomicInteger();
        // A backup Uri is saved first, to show which data sign-out keeps and which data disconnect
        // drops.
        helper.saveBackupUri(Uri.parse("content://docs/backup.json"));
        // signOut's callback increments runs, and awaitRuns waits for that first increment.
        helper.signOut(runs::incrementAndGet);
        awaitRuns(runs, 1);
        assertFalse(prefs.contains("signed_in_email"));
        assertFalse(helper.isSignedIn());
        assertNotNull(helper.getLastBackupUri()); // sign-out keeps the backup file

        // Signs in again so that disconnect has an account to act on. Because runs is shared, the
        // next wait is for a total of 2.
        helper.handleSignInResult(signInScreen(ctx, "ana@example.com", "Ana"));
        helper.disconnect(runs::incrementAndGet);
        awaitRuns(runs, 2);
        // The lookup default is true, so a false result proves the flag was written as false, not
        // merely removed.
        assertFalse(prefs.getBoolean("is_signed_in", true));
        assertFalse(prefs.contains("signed_in_name"));
        // Unlike signOut, disconnect drops the backup Uri and its time, so the text falls back to
        // "Belum pernah".
        assertNull(helper.getLastBackupUri());
        assertEquals("Belum pernah", helper.getLastBackupTimeFormatted());
    }

    @Test
    public void backupFileIntentsTimesAndRoundTrip() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DriveBackupHelper helper = new DriveBackupHelper(ctx);
        SharedPreferences prefs = ctx.getSharedPreferences("quasatro_drive_backup", Context.MODE_PRIVATE);
        Intent save = helper.getSaveToDriveIntent();
        // Action and MIME type are joined so one assertion checks both.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT + "|application/json", save.getAction() + "|" + save.getType());
        assertTrue(save.hasCategory(Intent.CATEGORY_OPENABLE));
        // The suggested file name must be "quasatro-backup-", eight digits, an underscore, six
        // digits and ".json".
        assertTrue(save.getStringExtra(Intent.EXTRA_TITLE).matches("quasatro-backup-\\d{8}_\\d{6}\\.json"));
        Intent load = helper.getLoadFromDriveIntent();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT + "|application/json", load.getAction() + "|" + load.getType());
        assertTrue(load.hasCategory(Intent.CATEGORY_OPENABLE));

        assertEquals("Belum pernah", helper.getLastBackupTimeFormatted());
        helper.setAutoBackupEnabled(true);
        // Enabling auto-backup is not enough on its own: a backup Uri must have been chosen.
        assertFalse(helper.shouldAutoBackup()); // no backup file chosen yet
        Uri uri = Uri.fromFile(new File(ctx.getFilesDir(), "backup.json"));
        helper.saveBackupUri(uri);
        assertEquals(uri, helper.getLastBackupUri());
        // Saving the Uri also records the backup time as now, which reads "Baru saja", so no
        // auto-backup is due yet.
        assertEquals("Baru saja", helper.getLastBackupTimeFormatted());
        assertFalse(helper.shouldAutoBackup());

        long now = System.currentTimeMillis();
        // Writing last_backup_time directly moves the last backup into the past. 150,000 ms is 2.5
        // minutes and reads "2 menit lalu", so partial minutes are dropped.
        prefs.edit().putLong("last_backup_time", now - 150_000).apply();
        assertEquals("2 menit lalu", helper.getLastBackupTimeFormatted());
        // 7,300,000 ms is about 2.03 hours and reads "2 jam lalu".
        prefs.edit().putLong("last_backup_time", now - 7_300_000).apply();
        assertEquals("2 jam lalu", helper.getLastBackupTimeFormatted());
        // With the last backup about 2.03 hours ago, an interval of 2 makes a backup due and an
        // interval of 3 does not.
        helper.setAutoBackupInterval(2);
        assertTrue(helper.shouldAutoBackup());
        helper.setAutoBackupInterval(3);
        assertFalse(helper.shouldAutoBackup());
        // Three days back, the text switches to an absolute "dd MMM yyyy, HH:mm" date in the
        // default locale, and the interval of 3 is now passed.
        long old = now - 3 * 86_400_000L;
        prefs.edit().putLong("last_backup_time", old).apply();
        assertEquals(new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(old)),
                helper.getLastBackupTimeFormatted());
        assertTrue(helper.shouldAutoBackup());
        helper.setAutoBackupEnabled(false);
        // Turning auto-backup off overrides an overdue backup.
        assertFalse(helper.shouldAutoBackup());

        // The written text contains a newline and non-ASCII characters. The read gives it back
        // with the characters intact and the line break dropped: ",\n\"b\"" becomes ",\"b\"".
        helper.writeToUri(uri, "{\"a\": \"Doa – é\",\n\"b\": 1}");
        assertEquals("{\"a\": \"Doa – é\",\"b\": 1}", helper.readFromUri(uri));
        helper.writeToUri(uri, "{}"); // a shorter backup replaces the whole file
        assertEquals("{}", helper.readFromUri(uri));
    }
}
