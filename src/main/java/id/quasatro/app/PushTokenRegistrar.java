/*
 * Sends this device's push token to a remote registration endpoint without blocking the caller.
 * Each call starts its own thread, which reads or creates a persistent user id, reads the chosen
 * language, and POSTs both as JSON with app version and device name. The only state shared between
 * calls is the two SharedPreferences files. Every exception is swallowed, so callers learn nothing
 * about success or failure.
 */
package id.quasatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/**
 * PushTokenRegistrar.java
 *
 * Tanggung jawab:
 * - Kirim FCM token ke backend Command Center beserta user_id, versi app, bahasa dan nama device.
 * - Jalan di background thread, tidak blocking UI.
 */
public final class PushTokenRegistrar {
    private PushTokenRegistrar() {}

    public static void postTokenToCommandCenter(Context context, String fcmToken) {
        new Thread(() -> {
            try {
                // user_id stabil untuk device ini; dibuat sekali lalu disimpan.
                SharedPreferences feedbackPrefs = context.getSharedPreferences("quasatro_feedback", Context.MODE_PRIVATE);
                String userId = feedbackPrefs.getString("user_id", "");
                // An empty stored id is treated like a missing one, so a fresh "android_"-prefixed
                // UUID replaces it.
                if (userId == null || userId.isEmpty()) {
                    userId = "android_" + UUID.randomUUID().toString();
                    // apply() saves asynchronously, and this same id is sent in the current
                    // request either way.
                    feedbackPrefs.edit().putString("user_id", userId).apply();
                }

                // Bahasa yang dipilih user ikut dikirim ke Command Center.
                SharedPreferences nativePrefs = context.getSharedPreferences("quasatro_native", Context.MODE_PRIVATE);
                // Falls back to "id" when no language has been saved.
                String language = nativePrefs.getString("selected_language", "id");

                URL url = new URL("https://commandcenter.example/api/quasatro/devices/register");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                String bearerToken = BuildConfig.QUASATRO_APP_TOKEN;
                // The Authorization header is added only when the build-time token is non-empty.
                if (bearerToken.length() > 0) conn.setRequestProperty("Authorization", "Bearer " + bearerToken);

                JSONObject body = new JSONObject();
                body.put("fcmToken", fcmToken);
                body.put("userId", userId);
                body.put("appVersionName", BuildConfig.VERSION_NAME);
                body.put("appVersionCode", BuildConfig.VERSION_CODE);
                body.put("language", language);
                body.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);

                try {
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.toString().getBytes("UTF-8"));
                    }
                    // Reading the response code makes the request complete; its value is
                    // discarded, so error statuses look the same as success.
                    conn.getResponseCode();
                } finally {
                    // Runs even if writing the body throws, so the connection is always released.
                    conn.disconnect();
                }
            } catch (Exception ignored) {
                // Gagal kirim diabaikan agar app tetap jalan.
            }
        }).start();
    }
}
