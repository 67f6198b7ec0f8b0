package com.obvera.tilttrace.bridge;

public final class ServiceInnerTask implements Runnable {
    public final BridgeService$1 owner;
    public final int value;
    public final int kind;

    /**
     * The value is fixed when the task is created, so run dispatches that value and not a later
     * one.
     */
    public ServiceInnerTask(BridgeService$1 owner, int value, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        // Only kind 0 uses dispatchHeartRate. Every other kind falls to the alternate path.
        switch (this.kind) {
            case 0:
                BridgeService$1.dispatchHeartRate(this.owner, this.value);
                return;
            default:
                BridgeService$1.dispatchHeartRateAlt(this.owner, this.value);
                return;
        }
    }
}
