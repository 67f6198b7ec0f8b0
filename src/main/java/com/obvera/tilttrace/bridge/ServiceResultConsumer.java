/*
 * Consumer that forwards callback results into a BridgeService. Kind 0 treats the argument as an
 * Integer heart rate, and any other kind treats it as a String status.
 */
package com.obvera.tilttrace.bridge;

import java.util.function.Consumer;

public final class ServiceResultConsumer implements Consumer {
    public final BridgeService service;
    public final int kind;

    public ServiceResultConsumer(BridgeService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                BridgeService.dispatchDirectHeartRate(this.service, (Integer) obj);
                return;
            default:
                BridgeService.dispatchStatus(this.service, (String) obj);
                return;
        }
    }
}
