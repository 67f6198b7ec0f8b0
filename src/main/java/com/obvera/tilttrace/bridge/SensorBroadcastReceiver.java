/*
 * Receives HEART_RATE broadcasts and hands each one to the service on the main thread: a positive
 * bpm becomes a sample, and anything else only sets a status message.
 */
package com.obvera.tilttrace.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Heart-rate broadcasts from other apps on the phone (HEART_RATE with an int extra "bpm").
final class SensorBroadcastReceiver extends BroadcastReceiver {
    final BridgeService service;

    SensorBroadcastReceiver(BridgeService service) {
        this.service = service;
    }

    @Override public void onReceive(Context context, Intent intent) {
        int bpm = intent.getIntExtra("bpm", 0);
        // A missing extra reads as 0, so it takes the no-heart-rate branch, as does any negative
        // value.
        service.mainHandler.post(new ServiceInnerTask(this, bpm, bpm > 0 ? 0 : 1));
    }

    static void dispatchHeartRate(SensorBroadcastReceiver owner, int bpm) {
        owner.service.takeSample(bpm, "broadcast");
    }

    static void dispatchHeartRateAlt(SensorBroadcastReceiver owner, int bpm) {
        BridgeService.dispatchStatus(owner.service, "Sensor broadcast without a heart rate");
    }
}
