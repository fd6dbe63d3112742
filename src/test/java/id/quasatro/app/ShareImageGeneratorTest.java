/*
 * Checks the share image generator. It writes a 1080x1920 PNG under the requested name into a
 * cache folder named "shared_" plus a slug of the title, after pruning that folder so that at most
 * 40 older files remain. The slug rules and the cleanup rules are also checked on their own. touch
 * creates files with chosen modification times, so it is known which files are oldest.
 */
package id.quasatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareImageGeneratorTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static File touch(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        // Fails if the file already exists, so leftovers from another run can't blur the counts.
        assertTrue(f.createNewFile());
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void createsA1080x1920PngInTheSlugFolderAfterPruningOldOnes() throws Exception {
        // The folder name is "shared_" plus the slug of "Al-Fatihah: Ayat 1".
        File dir = new File(ctx.getCacheDir(), "shared_al-fatihah-ayat-1");
        dir.mkdirs();
        // About 27.8 hours in the past, with files one second apart, so old0 is the oldest.
        long t = System.currentTimeMillis() - 100_000_000L;
        File[] old = new File[42];
        for (int i = 0; i < old.length; i++) old[i] = touch(dir, "old" + i + ".png", t + i * 1000L);

        File out = ShareImageGenerator.createBrandedShareImageFile(ctx, "Al-Fatihah: Ayat 1", "Surah Al-Fatihah",
                "بِسْمِ اللَّهِ الرَّحْمَٰنِ الرَّحِيمِ", "Bismillahir rahmanir rahim",
                "Dengan nama Allah Yang Maha Pengasih lagi Maha Penyayang.", null, "fatihah-1.png");

        assertEquals(new File(dir, "fatihah-1.png"), out);
        byte[] head = new byte[8];
        try (FileInputStream in = new FileInputStream(out)) { assertEquals(8, in.read(head)); }
        // The 8-byte PNG signature.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, head);
        Bitmap png = BitmapFactory.decodeFile(out.getPath());
        assertEquals(1080, png.getWidth());
        assertEquals(1920, png.getHeight());
        // The two oldest went before the new file was written: 40 old ones plus the new one.
        assertFalse(old[0].exists());
        assertFalse(old[1].exists());
        assertTrue(old[2].exists());
        // 42 old files minus 2 pruned plus 1 new one gives 41.
        assertEquals(41, dir.listFiles().length);
        // The logo is decoded (a missing id throws here) from the drawable R.java's id names.
        assertEquals("logo_quasatro_header", ctx.getResources().getResourceEntryName(R.drawable.logo_quasatro_header));
    }

    @Test
    public void slugAndCacheCleanupRules() throws Exception {
        // The slug is trimmed and lowercased, the colon is dropped and spaces become dashes.
        assertEquals("al-fatihah-ayat-1", ShareImageGenerator.safeFileSlug("  Al-Fatihah: Ayat 1 "));
        assertEquals("share", ShareImageGenerator.safeFileSlug(null));
        assertEquals("share", ShareImageGenerator.safeFileSlug("  "));
        // Text with no ASCII letters or digits falls back to "share", as blank and null input do.
        assertEquals("share", ShareImageGenerator.safeFileSlug("الفاتحة"));
        // Long input is cut to 48 characters.
        assertEquals(48, ShareImageGenerator.safeFileSlug("a".repeat(60)).length());

        // Only regular files go; a subfolder counts toward the 40 but stays.
        File dir = new File(ctx.getCacheDir(), "shared_rules");
        File sub = new File(dir, "sub");
        sub.mkdirs();
        // The subfolder is older than every file, so it is first in age order.
        sub.setLastModified(1000);
        File[] files = new File[41];
        for (int i = 0; i < files.length; i++) files[i] = touch(dir, "f" + i, 2000 + i * 1000L);
        // There are 42 entries, so the two oldest are due to go: the subfolder, which is kept, and
        // f0, which is deleted.
        ShareImageGenerator.cleanupShareCache(dir);
        assertTrue(sub.exists());
        assertFalse(files[0].exists());
        assertTrue(files[1].exists());
        assertEquals(41, dir.listFiles().length);
        // A folder that doesn't exist is ignored without an exception.
        ShareImageGenerator.cleanupShareCache(new File(dir, "missing"));
        // 40 regular files remain after cleanup.
        assertEquals(40, Arrays.stream(dir.listFiles()).filter(File::isFile).count());
    }
}
