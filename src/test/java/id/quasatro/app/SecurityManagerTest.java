/*
 * Checks the SecurityManager singleton over the keystore that SecureHost installs. The database
 * passphrase is 44 characters and stays the same across calls and after the singleton is dropped.
 * Backup encryption round-trips and rejects altered or shortened input, and hasSecureLockScreen
 * follows KeyguardManager's device-secure flag.
 */
package id.quasatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityManagerTest {
    @Test
    public void passphraseIsStableAndBackupRoundTrips() throws Exception {
        Context ctx = SecureHost.start();
        String pass = new String(SecurityManager.getInstance(ctx).getDatabasePassphrase());
        assertEquals(44, pass.length());
        // A second call returns the same passphrase, not a newly generated one.
        assertEquals(pass, new String(SecurityManager.getInstance(ctx).getDatabasePassphrase()));
        byte[] plain = "{\"app\":\"QuasaTro\"}".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = SecurityManager.getInstance(ctx).encryptForBackup(plain);
        // A new process of the same install reads both secrets back from the encrypted prefs.
        SecureHost.forget(SecurityManager.class);
        // Rebuilt from the preferences, so the passphrase and the backup key are both read back.
        SecurityManager again = SecurityManager.getInstance(ctx);
        assertEquals(pass, new String(again.getDatabasePassphrase()));
        assertArrayEquals(plain, again.decryptFromBackup(sealed));
    }

    @Test
    public void alteredOrShortBackupIsRejected() throws Exception {
        SecurityManager sm = SecurityManager.getInstance(SecureHost.start());
        byte[] sealed = sm.encryptForBackup(new byte[]{1, 2, 3});
        // Flipping the lowest bit of the last byte must make decryption throw.
        sealed[sealed.length - 1] ^= 1;
        assertThrows(RuntimeException.class, () -> sm.decryptFromBackup(sealed));
        byte[] empty = sm.encryptForBackup(new byte[0]);
        // An empty plaintext still seals, and it opens to zero bytes.
        assertEquals(0, sm.decryptFromBackup(empty).length);
        // The sealed empty input cut to 27 bytes is rejected as too short.
        assertThrows(RuntimeException.class, () -> sm.decryptFromBackup(Arrays.copyOf(empty, 27)));
    }

    @Test
    public void lockScreenFollowsKeyguard() throws Exception {
        Context ctx = SecureHost.start();
        SecurityManager sm = SecurityManager.getInstance(ctx);
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        // The result is read on each call, so flipping the shadow flag changes the answer right
        // away.
        shadowOf(km).setIsDeviceSecure(true);
        assertTrue(sm.hasSecureLockScreen());
        shadowOf(km).setIsDeviceSecure(false);
        assertFalse(sm.hasSecureLockScreen());
    }
}
