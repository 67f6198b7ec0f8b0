/*
 * Wraps a BridgeService call and its JSON payload as a Runnable so it can run later on another
 * thread. Kind 0 goes to the relay action handler.
 */
package com.obvera.tilttrace.bridge;

import org.json.JSONObject;

public final class JsonServiceTask implements Runnable {
    public final JSONObject json;
    public final BridgeService service;
    public final int kind;

    public JsonServiceTask(BridgeService service, JSONObject json, int kind) {
        this.kind = kind;
        this.service = service;
        this.json = json;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BridgeService.dispatchRelayAction(this.service, this.json);
                return;
            // Every nonzero kind, not only 1, reaches the session mirror handler with the same
            // JSON.
            default:
                BridgeService.dispatchSessionMirror(this.service, this.json);
                return;
        }
    }
}
