/*
 * Handles the system download-complete broadcast, but acts only on the download whose id is stored
 * under PREF_DOWNLOAD_ID in the "quasatro_native" preferences, so that id must be written before
 * the download ends or the broadcast is ignored. It asks DownloadManager for that download's row.
 * On success it clears the stored id and passes the id to ApkInstaller.installDownloadedApk. On
 * failure it clears the id and passes the reason code to ApkInstaller.notifyDownloadFailed.
 */
package id.quasatro.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    private static final String PREFS_NAME = "quasatro_native";
    private static final String PREF_DOWNLOAD_ID = "apk_download_id";
    private static final String TAG = "QuasaTro";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) return;

        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // -1 is the fallback when the broadcast carries no download id extra.
        if (downloadId == -1) return;

        // Check if this is our APK download
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long savedDownloadId = prefs.getLong(PREF_DOWNLOAD_ID, -1);

        // The saved id also falls back to -1, and downloadId cannot be -1 here, so an empty
        // preference never matches.
        if (downloadId != savedDownloadId) return;

        Log.i(TAG, "APK download completed, download ID: " + downloadId);

        // Get download status
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = downloadManager.query(query);
        try {
            // A null cursor or an empty result does nothing and leaves the stored id in place.
            if (cursor != null && cursor.moveToFirst()) {
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusIndex);

                // Any status other than successful or failed, such as pending or paused, falls
                // through and keeps the stored id.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // Download successful, trigger installation
                    int localUriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    // The local URI is only logged; the installer is given the download id. The id
                    // is cleared before installing, so a repeated broadcast for the same download
                    // fails the check above and does not install again.
                    String localUri = cursor.getString(localUriIndex);

                    Log.i(TAG, "APK downloaded successfully: " + localUri);

                    // Clear saved download ID
                    prefs.edit().remove(PREF_DOWNLOAD_ID).apply();

                    // Install the APK
                    ApkInstaller.installDownloadedApk(context, downloadId);

                } else if (status == DownloadManager.STATUS_FAILED) {
                    int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                    int reason = cursor.getInt(reasonIndex);

                    Log.e(TAG, "APK download failed, reason: " + reason);

                    // Clear saved download ID
                    prefs.edit().remove(PREF_DOWNLOAD_ID).apply();

                    // Notify user of failure
                    ApkInstaller.notifyDownloadFailed(context, reason);
                }
            }
        } finally {
            // Runs even if the installer or notifier throws, so the cursor is always released.
            if (cursor != null) cursor.close();
        }
    }
}
