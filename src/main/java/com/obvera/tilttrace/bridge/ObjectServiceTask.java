/*
 * Runnable holding an untyped target plus a kind. Run casts the target to the type that kind
 * expects, so a mismatched pair throws ClassCastException.
 */
package com.obvera.tilttrace.bridge;

public final class ObjectServiceTask implements Runnable {
    public final Object target;
    public final int kind;

    public ObjectServiceTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                XiaomiBand9Source.runWorker((XiaomiBand9Source) this.target);
                return;
            // Any nonzero kind expects a BridgeService and runs its network loop.
            default:
                BridgeService.runNetworkLoop((BridgeService) this.target);
                return;
        }
    }
}
