/*
 * Restarts BridgeService as a foreground service after boot, a locked boot or an update of the
 * app, rebuilding its extras from the bridge_config preferences and then setting running to true
 * in the status preferences.
 */
package com.obvera.tilttrace.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored, as is an intent without an action.
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) && !Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) return;
        SharedPreferences prefs = context.getSharedPreferences("bridge_config", Context.MODE_PRIVATE);
        String code = prefs.getString("code", "");
        // Only restart when a six-digit pairing code is stored
        if (code.replaceAll("\\D", "").length() != 6) return;
        // The stored code is passed on unchanged, so "123-456" passes the digit check and reaches
        // the service with its dash; missing keys become empty strings, apart from the provider
        // default.
        Intent service = new Intent(context, BridgeService.class)
            .putExtra("code", code)
            .putExtra("host", prefs.getString("host", ""))
            .putExtra("provider", prefs.getString("provider", "Xiaomi Smart Band 9 direct"))
            .putExtra("band_mac", prefs.getString("band_mac", ""))
            .putExtra("band_key", prefs.getString("band_key", ""));
        // running is only set when startForegroundService returns without throwing; any failure is
        // swallowed and leaves the flag untouched.
        try {
            context.startForegroundService(service);
            context.getSharedPreferences("status", Context.MODE_PRIVATE).edit().putBoolean("running", true).apply();
        } catch (Exception ignored) {}
    }
}
