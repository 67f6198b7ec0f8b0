package com.obvera.tilttrace.bridge;

import java.util.function.Consumer;

public final class ServiceResultConsumer implements Consumer {
    public final BridgeService service;
    public final int kind;

    /**
     * Kind 0 expects an Integer and any other kind a String. A wrong type throws
     * ClassCastException in accept.
     */
    public ServiceResultConsumer(BridgeService bridgeService, int i) {
        this.kind = i;
        this.service = bridgeService;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                // A null object throws NullPointerException on unboxing here.
                int intValue = ((Integer) obj).intValue();
                BridgeService.dispatchDirectHeartRate(this.service, intValue);
                return;
            default:
                String str = (String) obj;
                BridgeService.dispatchStatus(this.service, str);
                return;
        }
    }
}
