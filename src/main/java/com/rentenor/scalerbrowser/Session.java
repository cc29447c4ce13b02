/*
 * Keeps the login token, account tier, HTTPS-only flag and a per-install device id in one private
 * preferences file, read fresh on each call so every Session instance sees the same values.
 */
package com.rentenor.scalerbrowser;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class Session {
    private static final String PREF = "scalerbrowser";
    private final SharedPreferences prefs;

    public Session(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public String token() { return prefs.getString("token", ""); }
    public String tier() { return prefs.getString("tier", "free"); }
    public void save(String token, String tier) {
        prefs.edit().putString("token", token).putString("tier", tier == null ? "free" : tier).apply();
    }
    /**
     * Removes only the token; the tier, the HTTPS flag and the device id survive sign-out.
     */
    public void clear() { prefs.edit().remove("token").apply(); }
    public boolean httpsOnly() { return prefs.getBoolean("https_only", true); }
    public void setHttpsOnly(boolean value) { prefs.edit().putBoolean("https_only", value).apply(); }
    public String deviceId() {
        String value = prefs.getString("device_id", "");
        // The id is created once as a 32-character hex UUID without dashes; a stored value shorter
        // than 8 characters is replaced.
        if (value == null || value.length() < 8) {
            value = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", value).apply();
        }
        return value;
    }
}
