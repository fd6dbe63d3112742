/*
 * Wraps Google Sign-In and the system document picker for a JSON backup file, and keeps sign-in
 * details, the chosen backup document and auto-backup settings in private preferences. A caller
 * starts sign-in from an activity and forwards the result for RC_SIGN_IN to handleSignInResult. It
 * then launches the save or load picker, takes a persistable permission on the returned URI,
 * records it with saveBackupUri, and reads or writes through readFromUri and writeToUri.
 * isSignedIn treats the library's last signed-in account as authoritative and corrects the cached
 * flags. shouldAutoBackup needs the setting enabled, a recorded URI and an elapsed interval.
 */
package id.quasatro.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DriveBackupHelper {

    private static final String TAG = "DriveBackupHelper";
    private static final String PREFS_NAME = "quasatro_drive_backup";

    // Google Sign-In
    public static final int RC_SIGN_IN = 9001;

    // Preference keys
    private static final String IS_SIGNED_IN = "is_signed_in";
    private static final String SIGNED_IN_EMAIL = "signed_in_email";
    private static final String SIGNED_IN_NAME = "signed_in_name";
    private static final String LAST_BACKUP_URI = "last_backup_uri";
    private static final String LAST_BACKUP_TIME = "last_backup_time";
    private static final String AUTO_BACKUP_ENABLED = "auto_backup_enabled";
    private static final String AUTO_BACKUP_INTERVAL = "auto_backup_interval"; // hours

    private final Context context;
    /**
     * Backs every getter and setter below; all keys live in the file named by PREFS_NAME.
     */
    private final SharedPreferences prefs;

    public DriveBackupHelper(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ===== Google Sign-In =====

    private GoogleSignInOptions getGSO() {
        // Only email and profile are requested on top of default sign-in, so the account's
        // getEmail and getDisplayName are filled in. No Drive scope is requested; file access goes
        // through the document picker instead.
        return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .build();
    }

    public GoogleSignInClient getSignInClient() {
        // Builds a new client on each call from the same options, so sign-in, signOut and
        // revokeAccess all use one configuration.
        return GoogleSignIn.getClient(context, getGSO());
    }

    public void startSignIn(Activity activity) {
        GoogleSignInClient client = getSignInClient();
        Intent intent = client.getSignInIntent();
        // The result arrives in the activity's onActivityResult under RC_SIGN_IN, and its data
        // intent must be passed to handleSignInResult.
        activity.startActivityForResult(intent, RC_SIGN_IN);
    }

    public boolean handleSignInResult(Intent data) {
        try {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            // getResult throws ApiException when sign-in failed or was cancelled; that case and
            // any other exception are logged, and the method returns false.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            if (account != null) {
                // Caches email and name so the getters can read them from preferences.
                prefs.edit()
                    .putBoolean(IS_SIGNED_IN, true)
                    .putString(SIGNED_IN_EMAIL, account.getEmail())
                    .putString(SIGNED_IN_NAME, account.getDisplayName())
                    .apply();
                Log.d(TAG, "✅ Sign-in berhasil: " + account.getEmail());
                return true;
            }
        } catch (ApiException e) {
            Log.e(TAG, "❌ Sign-in gagal, code: " + e.getStatusCode(), e);
            Log.e(TAG, "Error message: " + e.getMessage());
            Log.e(TAG, "Status: " + e.getStatus());
        } catch (Exception e) {
            Log.e(TAG, "❌ Unexpected error during sign-in", e);
        }
        return false;
    }

    public boolean isSignedIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        boolean signedIn = account != null;
        // Sync prefs
        if (signedIn && !prefs.getBoolean(IS_SIGNED_IN, false)) {
            prefs.edit().putBoolean(IS_SIGNED_IN, true)
                .putString(SIGNED_IN_EMAIL, account.getEmail())
                .putString(SIGNED_IN_NAME, account.getDisplayName())
                .apply();
        } else if (!signedIn && prefs.getBoolean(IS_SIGNED_IN, false)) {
            prefs.edit().putBoolean(IS_SIGNED_IN, false)
                .remove(SIGNED_IN_EMAIL).remove(SIGNED_IN_NAME)
                .apply();
        }
        return signedIn;
    }

    public String getSignedInEmail() {
        // Calling isSignedIn first also resyncs the preferences; an empty string is returned when
        // no account is signed in.
        if (isSignedIn()) {
            return prefs.getString(SIGNED_IN_EMAIL, "");
        }
        return "";
    }

    public String getSignedInName() {
        if (isSignedIn()) {
            return prefs.getString(SIGNED_IN_NAME, "");
        }
        return "";
    }

    public void signOut(Runnable onComplete) {
        // Preferences are cleared inside the completion listener, which runs whether the sign-out
        // task succeeded or failed; onComplete may be null.
        getSignInClient().signOut().addOnCompleteListener(task -> {
            prefs.edit().putBoolean(IS_SIGNED_IN, false)
                .remove(SIGNED_IN_EMAIL)
                .remove(SIGNED_IN_NAME)
                .apply();
            if (onComplete != null) onComplete.run();
        });
    }

    public void disconnect(Runnable onComplete) {
        // Beyond signing out, this forgets the last backup URI and time. isDriveConnected and
        // shouldAutoBackup then return false until a new document is saved.
        getSignInClient().revokeAccess().addOnCompleteListener(task -> {
            prefs.edit().putBoolean(IS_SIGNED_IN, false)
                .remove(SIGNED_IN_EMAIL)
                .remove(SIGNED_IN_NAME)
                .remove(LAST_BACKUP_URI)
                .remove(LAST_BACKUP_TIME)
                .apply();
            if (onComplete != null) onComplete.run();
        });
    }

    // ===== Drive File Operations =====

    /**
     * Returns an Intent to create a new file in Google Drive.
     * The system file picker will open allowing user to choose Drive folder.
     */
    public Intent getSaveToDriveIntent() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        // The suggested title is timestamped, so each save proposes a different file name.
        intent.putExtra(Intent.EXTRA_TITLE, getBackupFileName());
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.putExtra("android.content.extra.FANCY", true);
        // Try to open in Drive (if available)
        intent.putExtra("android.content.extra.INITIAL_URI",
            Uri.parse("content://com.google.android.apps.docs.storage/document/"));
        return intent;
    }

    /**
     * Returns an Intent to open a file from Google Drive.
     * The system file picker will open allowing user to choose from Drive.
     */
    public Intent getLoadFromDriveIntent() {
        // Open-document counterpart of the save intent: it is filtered to the same JSON MIME type
        // and has no title.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/json");
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.putExtra("android.content.extra.FANCY", true);
        // Try to open in Drive
        intent.putExtra("android.content.extra.INITIAL_URI",
            Uri.parse("content://com.google.android.apps.docs.storage/document/"));
        return intent;
    }

    private String getBackupFileName() {
        // Produces names of the form quasatro-backup-yyyyMMdd_HHmmss.json in the device's local
        // time. Locale.US keeps the digits ASCII.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "quasatro-backup-" + timestamp + ".json";
    }

    public void saveBackupUri(Uri uri) {
        // The time is taken when this is called; shouldAutoBackup and getLastBackupTimeFormatted
        // both measure from it.
        prefs.edit()
            .putString(LAST_BACKUP_URI, uri.toString())
            .putLong(LAST_BACKUP_TIME, System.currentTimeMillis())
            .apply();
    }

    public Uri getLastBackupUri() {
        String uriStr = prefs.getString(LAST_BACKUP_URI, null);
        return uriStr != null ? Uri.parse(uriStr) : null;
    }

    public long getLastBackupTime() {
        return prefs.getLong(LAST_BACKUP_TIME, 0);
    }

    public String getLastBackupTimeFormatted() {
        long time = getLastBackupTime();
        // 0 is the default and means no backup has been recorded.
        if (time == 0) return "Belum pernah";
        long now = System.currentTimeMillis();
        long diff = now - time;
        if (diff < 60_000) return "Baru saja";
        // Integer division floors the value: a diff of 150,000 ms gives 150000 / 60000 = 2
        // minutes. A diff of 7,200,000 ms falls to the next line and gives 2 hours. From 24 hours
        // on, an absolute date in the device locale is shown.
        if (diff < 3600_000) return (diff / 60_000) + " menit lalu";
        if (diff < 86400_000) return (diff / 3600_000) + " jam lalu";
        return new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(new Date(time));
    }

    // ===== Auto Backup Settings =====

    public void setAutoBackupEnabled(boolean enabled) {
        prefs.edit().putBoolean(AUTO_BACKUP_ENABLED, enabled).apply();
    }

    public boolean isAutoBackupEnabled() {
        return prefs.getBoolean(AUTO_BACKUP_ENABLED, false);
    }

    public void setAutoBackupInterval(int hours) {
        prefs.edit().putInt(AUTO_BACKUP_INTERVAL, hours).apply();
    }

    public int getAutoBackupInterval() {
        return prefs.getInt(AUTO_BACKUP_INTERVAL, 24); // default 24 hours
    }

    public boolean shouldAutoBackup() {
        if (!isAutoBackupEnabled()) return false;
        // Check if Drive file has been set up
        Uri lastUri = getLastBackupUri();
        // Both the URI and the time are written by saveBackupUri, so when a URI exists the time is
        // non-zero.
        if (lastUri == null) return false;
        long lastBackup = getLastBackupTime();
        int intervalHours = getAutoBackupInterval();
        // The long literal forces long arithmetic: 24 hours gives 86,400,000 ms. In int
        // arithmetic, 600 hours would overflow. An interval of 0 or less makes the check true
        // whenever a URI is recorded.
        long intervalMs = intervalHours * 3600_000L;
        return (System.currentTimeMillis() - lastBackup >= intervalMs);
    }

    // ===== Connection Status =====

    public boolean isDriveConnected() {
        // Means signed in and a backup document chosen; isSignedIn may also write preferences.
        return isSignedIn() && getLastBackupUri() != null;
    }

    // ===== Read/Write Helpers =====

    public String readFromUri(Uri uri) throws Exception {
        InputStream is = context.getContentResolver().openInputStream(uri);
        StringBuilder sb = new StringBuilder();
        String line;
        // Lines are appended without separators, so line breaks are dropped. With no charset
        // given, the reader uses the platform default, which is UTF-8 on Android. Closing the
        // reader closes the stream, and any I/O error propagates to the caller.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        }
        return sb.toString();
    }

    public void writeToUri(Uri uri, String content) throws Exception {
        // Mode "wt" truncates, so a shorter backup leaves no tail of the previous content. A null
        // stream becomes an exception, and try-with-resources closes the stream on every path.
        try (OutputStream os = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (os == null) throw new Exception("Tidak bisa buka file untuk ditulis");
            os.write(content.getBytes(StandardCharsets.UTF_8));
            os.flush();
        }
    }

    public void takePersistablePermission(Uri uri) {
        try {
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // Read and write are taken together so the URI stays usable after the app restarts. A
            // SecurityException, thrown when the grant was not persistable, is logged and
            // swallowed.
            context.getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (SecurityException e) {
            Log.w(TAG, "Tidak bisa ambil persistable permission", e);
        }
    }
}
