/*
 * Runnable that carries an int, passed on as a heart rate, back to a SensorBroadcastReceiver, so
 * the reading is handled on whichever thread runs it.
 */
package com.obvera.tilttrace.bridge;

public final class ServiceInnerTask implements Runnable {
    public final SensorBroadcastReceiver owner;
    public final int value;
    public final int kind;

    public ServiceInnerTask(SensorBroadcastReceiver owner, int value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SensorBroadcastReceiver.dispatchHeartRate(this.owner, this.value);
                return;
            // Every nonzero kind uses the alternate heart-rate handler with the same value.
            default:
                SensorBroadcastReceiver.dispatchHeartRateAlt(this.owner, this.value);
                return;
        }
    }
}
