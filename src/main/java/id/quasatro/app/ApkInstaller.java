/*
 * Downloads an app update APK through the system DownloadManager, checks it and hands it to the
 * package installer. startDownload queues the file and records the download id, target path and
 * version name in one private preferences file. getDownloadProgress polls DownloadManager by that
 * id. installDownloadedApk finds the file from the download record, or from the saved path through
 * checkPendingApk when given -1. Every install first passes verifyApk, which requires this app's
 * package name and the installed app's exact set of signing certificates. cancelDownload and
 * clearPendingApk remove the download and the stored entries.
 */
package id.quasatro.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class ApkInstaller {
    private static final String TAG = "QuasaTro";
    /**
     * All three entries below live in this file, which the download, pending-check, version, clear
     * and cancel methods share.
     */
    private static final String PREFS_NAME = "quasatro_native";
    private static final String PREF_DOWNLOAD_ID = "apk_download_id";
    private static final String PREF_PENDING_APK_PATH = "pending_apk_path";
    private static final String PREF_PENDING_VERSION = "pending_apk_version";

    /**
     * Returns the DownloadManager id, or -1 when the space check fails; -1 is also the value
     * installDownloadedApk treats as "use the saved pending APK".
     */
    public static long startDownload(Context context, String url, String versionName) {
        // The argument is in megabytes; hasEnoughStorage turns 40 into 40 * 1024 * 1024 =
        // 41,943,040 bytes.
        if (!hasEnoughStorage(40)) {
            Toast.makeText(context, "Storage kurang, minimal 40MB diperlukan", Toast.LENGTH_LONG).show();
            return -1;
        }

        // The target is the app-specific external files directory, in a "downloads" subfolder
        // created on demand.
        File downloadDir = new File(context.getExternalFilesDir(null), "downloads");
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        File destFile = new File(downloadDir, "QuasaTro-update.apk");

        // Every download reuses one fixed file name, so a previous update file is removed before
        // the new request is queued.
        if (destFile.exists()) {
            destFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle("QuasaTro v" + versionName);
        request.setDescription("Downloading update...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(destFile));
        request.setAllowedOverMetered(true);
        // Metered networks are allowed, but the download waits while roaming.
        request.setAllowedOverRoaming(false);

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long downloadId = dm.enqueue(request);

        // The record is written after enqueue, so checkPendingApk can later find the file by path
        // without needing the id.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
            .putLong(PREF_DOWNLOAD_ID, downloadId)
            .putString(PREF_PENDING_APK_PATH, destFile.getAbsolutePath())
            .putString(PREF_PENDING_VERSION, versionName)
            .apply();

        Log.i(TAG, "Started APK download: " + url + " (ID: " + downloadId + ")");
        return downloadId;
    }

    /**
     * Returns {bytes so far, total bytes, status}; DownloadManager reports the total as -1 until
     * it is known. An id with no row yields {0, 0, STATUS_FAILED}, so callers see an unknown id as
     * a failure.
     */
    public static int[] getDownloadProgress(Context context, long downloadId) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = dm.query(query);

        if (cursor != null && cursor.moveToFirst()) {
            int bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

            int downloaded = cursor.getInt(bytesDownloadedIndex);
            int total = cursor.getInt(bytesTotalIndex);
            int status = cursor.getInt(statusIndex);

            // The cursor is closed before returning on both paths.
            cursor.close();
            return new int[]{downloaded, total, status};
        }
        if (cursor != null) cursor.close();
        return new int[]{0, 0, DownloadManager.STATUS_FAILED};
    }

    /**
     * Both branches produce a File, which must then exist and pass verifyApk. On API 26 and later
     * the app must also be allowed to install packages, or the method stops after showing a toast.
     */
    public static void installDownloadedApk(Context context, long downloadId) {
        File apkFile;
        if (downloadId == -1) {
            apkFile = checkPendingApk(context);
            if (apkFile == null) {
                Toast.makeText(context, "File APK tidak ditemukan", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = dm.query(query);

            // An unknown id is only logged; no toast is shown.
            if (cursor == null || !cursor.moveToFirst()) {
                Log.e(TAG, "Cannot query download ID: " + downloadId);
                if (cursor != null) cursor.close();
                return;
            }

            int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            String localUri = cursor.getString(uriIndex);
            cursor.close();

            if (localUri == null) {
                Log.e(TAG, "Downloaded file URI is null");
                Toast.makeText(context, "Download gagal, file tidak ditemukan", Toast.LENGTH_SHORT).show();
                return;
            }

            // startDownload set a file: destination, so the path of this URI is the file's path on
            // disk.
            Uri fileUri = Uri.parse(localUri);
            String filePath = fileUri.getPath();
            apkFile = new File(filePath);
        }

        if (!apkFile.exists()) {
            Log.e(TAG, "APK file does not exist: " + apkFile.getAbsolutePath());
            Toast.makeText(context, "File APK tidak ditemukan", Toast.LENGTH_SHORT).show();
            return;
        }

        // A file that fails verification is deleted so it is not offered for install again.
        if (!verifyApk(context, apkFile)) {
            apkFile.delete();
            Toast.makeText(context, "File APK rusak, download ulang ya", Toast.LENGTH_LONG).show();
            return;
        }

        // Without the install permission, the settings screen for this app is opened and the
        // install is abandoned. The caller must invoke this method again after the user grants the
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingsIntent);
                Toast.makeText(context, "Aktifkan 'Install unknown apps' dulu ya", Toast.LENGTH_LONG).show();
                return;
            }
        }

        installApk(context, apkFile);
    }

    /**
     * Shares the file through the app's FileProvider under the authority packageName +
     * ".fileprovider" and grants the installer read access. Since Android 7.0 a raw file: URI
     * cannot be passed to another app, and getUriForFile throws if the file lies outside the
     * provider's configured paths.
     */
    private static void installApk(Context context, File apkFile) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri uri = FileProvider.getUriForFile(
            context,
            context.getPackageName() + ".fileprovider",
            apkFile
        );

        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        Log.i(TAG, "Triggering APK install: " + apkFile.getAbsolutePath());
        context.startActivity(installIntent);
    }

    private static boolean verifyApk(Context context, File apkFile) {
        PackageManager pm = context.getPackageManager();
        // The archive is parsed without being installed; null means it is not a readable package.
        PackageInfo info = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);

        if (info == null) {
            Log.e(TAG, "APK verification failed: invalid package");
            return false;
        }

        String expectedPackage = context.getPackageName();
        if (!info.packageName.equals(expectedPackage)) {
            Log.e(TAG, "APK verification failed: package name mismatch (got " + info.packageName + ")");
            return false;
        }

        if (!hasMatchingSignature(context, info)) {
            Log.e(TAG, "APK verification failed: signing certificate mismatch");
            return false;
        }

        Log.i(TAG, "APK verified: " + info.packageName + " v" + info.versionName);
        return true;
    }

    /**
     * Compares the certificates as sets, so their order does not matter: an installed {A} matches
     * an archive {A}, but not {A, B}. A missing or empty array on either side, or this app not
     * being found, counts as no match.
     */
    private static boolean hasMatchingSignature(Context context, PackageInfo archiveInfo) {
        try {
            PackageInfo installed = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] expected = installed.signatures;
            Signature[] actual = archiveInfo.signatures;
            if (expected == null || actual == null || expected.length == 0 || actual.length == 0) {
                return false;
            }
            return new HashSet<>(Arrays.asList(expected)).equals(new HashSet<>(Arrays.asList(actual)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Measures free space on the shared external storage root. If the measurement throws, the
     * method returns true and the download is attempted anyway.
     */
    private static boolean hasEnoughStorage(long requiredMB) {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long availableBytes = stat.getAvailableBytes();
            return availableBytes >= requiredMB * 1024 * 1024;
        } catch (Exception e) {
            Log.w(TAG, "Cannot check storage: " + e.getMessage());
            return true;
        }
    }

    /**
     * Returns the recorded APK only if it exists, verifies, and has a versionCode above the
     * installed one. Otherwise the path and version entries are cleared and null is returned. The
     * file is deleted only when it fails verification or is too old. The download id entry is kept.
     */
    public static File checkPendingApk(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String apkPath = prefs.getString(PREF_PENDING_APK_PATH, null);

        // With no recorded path nothing is pending, and the preferences are left untouched.
        if (apkPath == null) return null;

        File apkFile = new File(apkPath);
        if (!apkFile.exists()) {
            prefs.edit().remove(PREF_PENDING_APK_PATH).remove(PREF_PENDING_VERSION).apply();
            return null;
        }

        if (!verifyApk(context, apkFile)) {
            apkFile.delete();
            prefs.edit().remove(PREF_PENDING_APK_PATH).remove(PREF_PENDING_VERSION).apply();
            return null;
        }

        PackageManager pm = context.getPackageManager();
        // A second parse with flags 0 reads only the versionCode; if it returns null, the age
        // check is skipped and the verified file is returned.
        PackageInfo apkInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0);
        if (apkInfo != null) {
            int apkVersion = apkInfo.versionCode;
            int currentVersion;
            try {
                currentVersion = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // This fallback applies only when PackageManager cannot find this app's own
                // package.
                currentVersion = UpdateChecker.getCurrentVersionCode(context);
            }
            // An equal version counts as obsolete: an APK with versionCode 42 is deleted when 42
            // is installed.
            if (apkVersion <= currentVersion) {
                Log.i(TAG, "Pending APK is obsolete (version " + apkVersion + " <= installed " + currentVersion + "), deleting");
                apkFile.delete();
                prefs.edit().remove(PREF_PENDING_APK_PATH).remove(PREF_PENDING_VERSION).apply();
                return null;
            }
        }

        return apkFile;
    }

    /**
     * Returns the name saved by startDownload, or null once checkPendingApk or clearPendingApk has
     * removed it; the file itself is not checked here.
     */
    public static String getPendingApkVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREF_PENDING_VERSION, null);
    }

    public static void clearPendingApk(Context context) {
        // Going through checkPendingApk means a recorded file that fails verification or the age
        // check is deleted inside that call, and one it returns is deleted here. All three
        // entries, including the download id, are then removed.
        File apkFile = checkPendingApk(context);
        if (apkFile != null) apkFile.delete();

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit()
            .remove(PREF_PENDING_APK_PATH)
            .remove(PREF_PENDING_VERSION)
            .remove(PREF_DOWNLOAD_ID)
            .apply();
    }

    /**
     * Takes a DownloadManager failure reason code, shows the matching message and logs it together
     * with the raw code.
     */
    public static void notifyDownloadFailed(Context context, int reason) {
        String errorMsg = getErrorMessage(reason);
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
        Log.e(TAG, "Download failed: " + errorMsg + " (reason code: " + reason + ")");
    }

    private static String getErrorMessage(int reason) {
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "Download gak bisa dilanjutin, download ulang ya";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "SD card gak ketemu";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "File udah ada";
            case DownloadManager.ERROR_FILE_ERROR:
                return "Gagal simpan file";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "Server error, coba lagi nanti";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "Storage penuh, minimal 40MB diperlukan";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "URL redirect terlalu banyak";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "Server error";
            // Any other code, including an HTTP status that DownloadManager can report as the
            // reason, gets the generic message.
            default:
                return "Download gagal, coba lagi?";
        }
    }

    /**
     * A missing id reads as -1 and skips the DownloadManager call, but the pending APK and the
     * stored entries are still cleared.
     */
    public static void cancelDownload(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long downloadId = prefs.getLong(PREF_DOWNLOAD_ID, -1);
        if (downloadId != -1) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // DownloadManager.remove cancels the download and deletes its file.
            dm.remove(downloadId);
            Log.i(TAG, "Download cancelled: " + downloadId);
        }
        clearPendingApk(context);
    }
}
