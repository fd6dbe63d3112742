package id.quasatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ApkInstallerTest.HostDownloadManager.class, ApkInstallerTest.HostApkDataSource.class})
public class ApkInstallerTest {
    /**
     * Robolectric's DownloadManager cursor answers getInt only for the status column; the
     * platform's answers it for every numeric column (bytes, total, reason) as the app reads them.
     * reasons holds the failure reason the host records for a download.
     */
    @Implements(DownloadManager.class)
    public static class HostDownloadManager extends ShadowDownloadManager {
        final Map<Long, Integer> reasons = new HashMap<>();

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            return new CursorWrapper(super.query(query)) {
                @Override public int getInt(int column) {
                    if (column == getColumnIndex(DownloadManager.COLUMN_STATUS)) return super.getInt(column);
                    if (column == getColumnIndex(DownloadManager.COLUMN_REASON)) {
                        return reasons.getOrDefault(getLong(getColumnIndex(DownloadManager.COLUMN_ID)), 0);
                    }
                    return (int) getLong(column);
                }
            };
        }
    }

    /**
     * The platform's APK signature verifier maps the file with an Android-only DirectByteBuffer
     * constructor, which the JVM refuses; the host feeds the same bytes of the file instead.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class HostApkDataSource {
        @RealObject Object real;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
            long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
            ByteBuffer buf = ByteBuffer.allocate(size);
            FileChannel channel = new FileInputStream(fd).getChannel();
            while (buf.hasRemaining() && channel.read(buf, position + buf.position()) > 0) { }
            buf.flip();
            ReflectionHelpers.callInstanceMethod(digester, "consume", ReflectionHelpers.ClassParameter.from(ByteBuffer.class, buf));
        }
    }

    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    private static final String PKG = "id.quasatro.app";
    private static Signature certA;
    private static File good, older, otherPackage, otherSigner;

    private Application ctx;
    private DownloadManager dm;
    private HostDownloadManager host;

    /** Builds the test APKs: aapt packages a bare manifest, jarsigner signs it with a fresh key. */
    @BeforeClass
    public static void buildApks() throws Exception {
        File keyA = keystore("A"), keyB = keystore("B");
        File cert = new File(tmp.getRoot(), "a.der");
        run(jdk("keytool"), "-exportcert", "-keystore", keyA.getPath(), "-storepass", "secret", "-alias", "k", "-file", cert.getPath());
        certA = new Signature(Files.readAllBytes(cert.toPath()));
        good = apk(PKG, 201, keyA);
        older = apk(PKG, 200, keyA);
        otherPackage = apk("com.example.other", 201, keyA);
        otherSigner = apk(PKG, 201, keyB);
    }

    private static File keystore(String name) throws Exception {
        File ks = new File(tmp.getRoot(), name + ".p12");
        run(jdk("keytool"), "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "k", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + name);
        return ks;
    }

    private static File apk(String pkg, int versionCode, File keystore) throws Exception {
        File dir = tmp.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml"), out = new File(dir, "out.apk");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"1.0." + versionCode + "\"/>");
        run("aapt", "package", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath());
        run("apksigner", "sign", "--ks", keystore.getPath(), "--ks-pass", "pass:secret", "--ks-key-alias", "k", "--v4-signing-enabled", "false", out.getPath());
        return out;
    }

    private static String jdk(String tool) {
        return new File(System.getProperty("java.home"), "bin/" + tool).getPath();
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + "\n" + log);
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        host = Shadow.extract(dm);
        // The installed app is signed with key A, as the host's package manager reports it.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(PKG).signatures = new Signature[]{certA};
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE);
    }

    /** Starts a download and lets the host finish it with the given file and status. */
    private long download(File content, int status) throws Exception {
        long id = ApkInstaller.startDownload(ctx, "https://localhost/QuasaTro.apk", "1.0.201");
        ShadowDownloadManager.ShadowRequest req = shadowOf(host.getRequest(id));
        if (content != null) Files.copy(content.toPath(), new File(req.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        req.setStatus(status);
        return id;
    }

    private void sendComplete(long id) {
        ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void download() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100, 100);
        assertEquals(-1, ApkInstaller.startDownload(ctx, "https://localhost/QuasaTro.apk", "1.0.201"));
        assertEquals("Storage kurang, minimal 40MB diperlukan", ShadowToast.getTextOfLatestToast());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);

        long id = ApkInstaller.startDownload(ctx, "https://localhost/QuasaTro.apk", "1.0.201");
        File dest = new File(ctx.getExternalFilesDir(null), "downloads/QuasaTro-update.apk");
        ShadowDownloadManager.ShadowRequest req = shadowOf(host.getRequest(id));
        assertEquals(Uri.fromFile(dest), req.getDestination());
        assertEquals(Uri.parse("https://localhost/QuasaTro.apk"), req.getUri());
        assertEquals(id, prefs().getLong("apk_download_id", -1));
        assertEquals(dest.getAbsolutePath(), prefs().getString("pending_apk_path", null));
        assertEquals("1.0.201", ApkInstaller.getPendingApkVersion(ctx));

        req.setBytesSoFar(1_500_000);
        req.setTotalSize(6_000_000);
        req.setStatus(DownloadManager.STATUS_RUNNING);
        assertArrayEquals(new int[]{1_500_000, 6_000_000, DownloadManager.STATUS_RUNNING}, ApkInstaller.getDownloadProgress(ctx, id));
        assertArrayEquals(new int[]{0, 0, DownloadManager.STATUS_FAILED}, ApkInstaller.getDownloadProgress(ctx, id + 1));

        ApkInstaller.cancelDownload(ctx);
        assertEquals(0, host.getRequestCount());
        assertFalse(prefs().contains("apk_download_id"));
        assertNull(ApkInstaller.getPendingApkVersion(ctx));
    }

    @Test
    public void completionOfAGoodApkOpensTheInstaller() throws Exception {
        long id = download(good, DownloadManager.STATUS_SUCCESSFUL);
        sendComplete(id + 1);
        assertNull(shadowOf(ctx).getNextStartedActivity());

        sendComplete(id);
        Intent install = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://id.quasatro.app.fileprovider/downloads/QuasaTro-update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(prefs().contains("apk_download_id"));
        File apk = new File(ctx.getExternalFilesDir(null), "downloads/QuasaTro-update.apk");
        assertEquals(apk, ApkInstaller.checkPendingApk(ctx));

        // Without the install permission, the unknown-sources screen opens instead.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(false);
        ApkInstaller.installDownloadedApk(ctx, id);
        Intent settings = shadowOf(ctx).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:" + PKG), settings.getData());
    }

    @Test
    public void completionOfABadApkDeletesItAndAFailureSaysWhy() throws Exception {
        for (File bad : new File[]{otherPackage, otherSigner}) {
            long id = download(bad, DownloadManager.STATUS_SUCCESSFUL);
            File dest = new File(shadowOf(host.getRequest(id)).getDestination().getPath());
            sendComplete(id);
            assertFalse(dest.exists());
            assertEquals("File APK rusak, download ulang ya", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(ctx).getNextStartedActivity());
        }

        long id = download(null, DownloadManager.STATUS_FAILED);
        host.reasons.put(id, DownloadManager.ERROR_INSUFFICIENT_SPACE);
        sendComplete(id);
        assertEquals("Storage penuh, minimal 40MB diperlukan", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("apk_download_id"));
    }

    @Test
    public void pendingApkIsKeptOnlyWhenNewerThanInstalled() throws Exception {
        // The host caches a parsed APK by its path, so the newer one (kept) is checked in the
        // completion test and this test, with a path of its own, holds the older one.
        download(older, DownloadManager.STATUS_SUCCESSFUL);
        File pending = new File(prefs().getString("pending_apk_path", null));
        assertTrue(pending.exists());
        assertNull(ApkInstaller.checkPendingApk(ctx));
        assertFalse(pending.exists());
        assertNull(ApkInstaller.getPendingApkVersion(ctx));
        assertFalse(prefs().contains("pending_apk_path"));

        // Once the installed app is past 201, a recorded 201 is obsolete too.
        File copy = new File(tmp.newFolder(), "QuasaTro-update.apk");
        Files.copy(good.toPath(), copy.toPath());
        prefs().edit().putString("pending_apk_path", copy.getPath()).commit();
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(PKG).versionCode = 202;
        assertNull(ApkInstaller.checkPendingApk(ctx));
        assertFalse(copy.exists());
    }
}
