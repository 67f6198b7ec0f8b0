/*
 * Signs a heart-rate packet with BridgeProtocol and checks that verify accepts only the matching
 * code and an unaltered packet.
 */
package com.obvera.tilttrace.bridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

// PascalCase keys are accepted through the PC's ack in BridgeServiceTest.
public class BridgeProtocolTest {
    @Test public void packetsVerifyOnlyWithTheirOwnCodeAndUnchanged() throws Exception {
        JSONObject packet = BridgeProtocol.packet("123456", "hr", 7, 123_456_789L, "2026-12-17T21:00:00Z", 72, "band", "Pixel");
        // The code still verifies when written with a space, so spacing in an entered code must
        // not matter.
        assertTrue(BridgeProtocol.verify("123 456", packet));
        assertFalse(BridgeProtocol.verify("654321", packet));
        packet.put("bpm", 73);
        assertFalse(BridgeProtocol.verify("123456", packet));
        assertFalse(BridgeProtocol.verify("123456", new JSONObject("{\"type\":\"beacon\"}")));
    }
}
