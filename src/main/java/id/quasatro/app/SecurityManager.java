package id.quasatro.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Security management for the app:
 * 1. SQLCipher database passphrase stored in EncryptedSharedPreferences
 * 2. Reusable AES key for backup encryption, stored in EncryptedSharedPreferences
 * 3. AES-GCM encryption and decryption of backup data
 * 4. Lock screen check
 *
 * Usage:
 * - getInstance(context) - Get singleton instance
 * - getDatabasePassphrase() - Get SQLCipher passphrase
 * - encryptForBackup(data) - Encrypt backup data
 * - decryptFromBackup(data) - Decrypt backup data
 */
public final class SecurityManager {
    private static final String TAG = "SecurityManager";

    // Encrypted preferences file for local secrets, separate from ordinary app preferences.
    private static final String SECURE_PREFS = "quasatro_security_secrets";
    // Master alias used by AndroidX Security to protect the encrypted prefs file.
    private static final String PREFS_ALIAS = "QuasaTroPrefsKey";

    // Locally generated SQLCipher passphrase, encrypted by EncryptedSharedPreferences.
    private static final String DB_PASSPHRASE_KEY = "db_passphrase_v1";
    // Locally generated AES key used to encrypt backup payloads.
    private static final String BACKUP_AES_KEY = "backup_aes_key_v1";

    // AES-GCM tag length in bits.
    private static final int GCM_TAG_LENGTH = 128;

    private static SecurityManager instance;
    private final Context context;
    private SharedPreferences securePrefs;

    private SecurityManager(Context context) {
        // The application context is kept so that the singleton never holds on to an Activity.
        this.context = context.getApplicationContext();
        initializeSecurePrefs();
    }

    /**
     * If the constructor throws, instance stays null, so the next call tries to initialize again.
     */
    public static synchronized SecurityManager getInstance(Context context) {
        if (instance == null) {
            instance = new SecurityManager(context);
        }
        return instance;
    }

    private void initializeSecurePrefs() {
        try {
            // Master key generated and wrapped by Android Keystore via AndroidX Security.
            MasterKey masterKey = getPreferencesMasterKey();
            
            // Create encrypted SharedPreferences
            securePrefs = EncryptedSharedPreferences.create(
                context,
                SECURE_PREFS,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            
            Log.d(TAG, "Security secrets store ready");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize security secrets", e);
            // This is rethrown unchecked because, without this store, neither the passphrase nor
            // the backup key can be read. Callers of getInstance get the exception instead of a
            // half-built instance.
            throw new RuntimeException("Security initialization failed", e);
        }
    }

    /**
     * Get or create the master key for preferences
     */
    public MasterKey getPreferencesMasterKey() {
        try {
            // The fixed alias makes each call refer to the same keystore key, so the encrypted
            // prefs written earlier stay readable.
            return new MasterKey.Builder(context, PREFS_ALIAS)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
        } catch (Exception e) {
            Log.e(TAG, "Failed to create preferences master key", e);
            throw new RuntimeException("Preferences key creation failed", e);
        }
    }

    // ============================================================================
    // DATABASE PASSPHRASE SECURITY
    // ============================================================================

    /**
     * Get the SQLCipher database passphrase.
     * Generated on first access and stored encrypted locally.
     */
    public char[] getDatabasePassphrase() {
        String passphrase = securePrefs.getString(DB_PASSPHRASE_KEY, null);
        
        // An empty stored value is treated as missing and replaced with a new passphrase.
        if (passphrase == null || passphrase.isEmpty()) {
            // Generate new 32-byte random passphrase
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            // 32 bytes encode to 44 Base64 characters with no line breaks. The passphrase is this
            // text, not the raw bytes.
            passphrase = Base64.encodeToString(bytes, Base64.NO_WRAP);
            
            // Store in encrypted preferences
            securePrefs.edit().putString(DB_PASSPHRASE_KEY, passphrase).apply();
            
            // Zero out the bytes (prevent memory dumps)
            Arrays.fill(bytes, (byte) 0);
            
            Log.d(TAG, "Generated encrypted SQLCipher passphrase");
        }
        
        // Each call returns a new array, so a caller may wipe it after use without touching the
        // stored value.
        return passphrase.toCharArray();
    }

    // ============================================================================
    // BACKUP ENCRYPTION KEY GENERATION & STORAGE
    // ============================================================================

    /**
     * Get or create the backup encryption key.
     * Generated on first access and reused for future backups.
     */
    private SecretKey getBackupKey() {
        // Reuse the stored AES key if present.
        String keyString = securePrefs.getString(BACKUP_AES_KEY, null);
        
        byte[] keyBytes;
        // A stored key is reused, so every backup made on this install decrypts with the same key.
        // If this entry is lost, earlier backups can no longer be decrypted.
        if (keyString != null && !keyString.isEmpty()) {
            keyBytes = Base64.decode(keyString, Base64.NO_WRAP);
        } else {
            // 32 random bytes give an AES-256 key.
            keyBytes = new byte[32];
            new SecureRandom().nextBytes(keyBytes);
            securePrefs.edit()
                .putString(BACKUP_AES_KEY, Base64.encodeToString(keyBytes, Base64.NO_WRAP))
                .apply();
            Log.d(TAG, "Generated encrypted backup AES key");
        }
        
        return new SecretKeySpec(keyBytes, "AES");
    }

    // ============================================================================
    // BACKUP ENCRYPTION
    // ============================================================================

    /**
     * Encrypt backup data using the AES-GCM backup key.
     * Format: [IV] + [ciphertext with auth tag]
     */
    public byte[] encryptForBackup(byte[] plaintext) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher generates a fresh random IV on each call. GCM must
            // never reuse an IV with the same key.
            cipher.init(Cipher.ENCRYPT_MODE, getBackupKey());
            
            byte[] iv = cipher.getIV();
            byte[] ciphertextWithTag = cipher.doFinal(plaintext);
            
            // Combine: IV + ciphertext + tag
            byte[] result = new byte[iv.length + ciphertextWithTag.length];
            // The output is the IV first, then the ciphertext with the 16-byte tag at its end.
            // decryptFromBackup takes exactly the first 12 bytes as the IV, which relies on the
            // generated IV being 12 bytes.
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(ciphertextWithTag, 0, result, iv.length, ciphertextWithTag.length);
            
            return result;
        } catch (Exception e) {
            Log.e(TAG, "Backup encryption failed", e);
            throw new RuntimeException("Backup encryption failed", e);
        }
    }

    /**
     * Decrypt backup data.
     * Handles GCM tag verification automatically.
     */
    public byte[] decryptFromBackup(byte[] encrypted) {
        try {
            // 28 = 12-byte IV + 16-byte (128-bit) tag. That is the size of an encrypted empty
            // payload, so anything shorter cannot be valid.
            if (encrypted == null || encrypted.length < 28) {
                throw new IllegalArgumentException("Encrypted data too short");
            }
            
            // Extract IV (first 12 bytes) and ciphertext + tag (rest)
            byte[] iv = Arrays.copyOfRange(encrypted, 0, 12);
            byte[] ciphertextWithTag = Arrays.copyOfRange(encrypted, 12, encrypted.length);
            
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            // With a wrong key or any altered byte, doFinal throws on the tag check. That error is
            // rethrown as a RuntimeException and no partial plaintext is returned.
            cipher.init(Cipher.DECRYPT_MODE, getBackupKey(), spec);
            
            return cipher.doFinal(ciphertextWithTag);
        } catch (Exception e) {
            Log.e(TAG, "Backup decryption failed", e);
            throw new RuntimeException("Backup decryption failed", e);
        }
    }

    // ============================================================================
    // SECURITY VALIDATION
    // ============================================================================

    /**
     * Check if device has a locked screen (security baseline)
     */
    public boolean hasSecureLockScreen() {
        try {
            KeyguardManager km = 
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // This is true only when the device is secured with a PIN, pattern or password. A
            // missing service or a failed query reports false.
            return km != null && km.isDeviceSecure();
        } catch (Exception e) {
            Log.w(TAG, "Failed to check lock screen status", e);
            return false;
        }
    }

}
