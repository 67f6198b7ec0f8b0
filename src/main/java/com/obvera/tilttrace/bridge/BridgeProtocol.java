/*
 * Builds and checks HMAC-SHA256 signed JSON packets whose key is derived from a pairing code.
 * packet() signs a heart-rate reading through sign(), which hashes a pipe-joined canonical string;
 * verify() rebuilds that string from the received fields and compares it with the signature. Relay
 * packets follow a separate scheme with their own key prefix and field layout, handled by
 * relaySign() and verifyRelay(). Both verify paths turn any missing field or error into false.
 */
package com.obvera.tilttrace.bridge;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

final class BridgeProtocol {
    static final int PORT = 28_791;

    public BridgeProtocol() {}

    /**
     * Each byte becomes two lowercase hex characters, and negative bytes format as unsigned (-1
     * gives "ff"), so a 32-byte MAC yields 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) output.append(String.format("%02x", value));
        return output.toString();
    }

    /**
     * Fields are joined in a fixed order after a "v1" tag, e.g. ("hr", 1, 5, "t", 72, "s", "d")
     * gives "v1|hr|1|5|t|72|s|d".
     */
    public static String canonical(String type, long sequence, long phoneMonoNs, String wallUtc, int bpm, String sourceId, String deviceName) {
        return "v1|" + type + "|" + sequence + "|" + phoneMonoNs + "|" + wallUtc + "|" + bpm + "|" + sourceId + "|" + deviceName;
    }

    // HMAC key is the SHA-256 of a prefix plus the digits of the pairing code
    public static String sign(String code, String type, long sequence, long phoneMonoNs, String wallUtc, int bpm, String sourceId, String deviceName) throws InvalidKeyException, NoSuchAlgorithmException {
        // Non-digits are stripped first, so "123 456" and "123456" derive the same key.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String root = "tilttrace:v1:" + code.replaceAll("\\D", "");
        byte[] key = digest.digest(root.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return hex(mac.doFinal(canonical(type, sequence, phoneMonoNs, wallUtc, bpm, sourceId, deviceName).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The key prefix differs from sign(), so the same pairing code gives a different relay key;
     * the version number, not a fixed tag, leads the canonical string.
     */
    public static String relaySign(String code, int version, String type, String packetId, long sequence, String sentAtUtc, String deviceId, String payloadJson) throws InvalidKeyException, NoSuchAlgorithmException {
        String canonical = version + "|" + type + "|" + packetId + "|" + sequence + "|" + sentAtUtc + "|" + deviceId + "|" + payloadJson;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] key = digest.digest(("samplelabs:tilttrace:v1:" + code.replaceAll("\\D", "")).getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return hex(mac.doFinal(canonical.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Only version 1 is accepted, and the payload is signed as re-serialized by
     * JSONObject.toString rather than as the received text.
     */
    public static boolean verifyRelay(String code, JSONObject packet) {
        try {
            if (packet.optInt("version", -1) != 1) return false;
            String expected = relaySign(code, packet.getInt("version"), packet.getString("type"), packet.getString("id"), packet.getLong("sequence"), packet.getString("sentAtUtc"), packet.getString("deviceId"), packet.getJSONObject("payload").toString());
            // Both hex strings are compared as ASCII bytes with MessageDigest.isEqual.
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), packet.getString("signature").getBytes(StandardCharsets.US_ASCII));
        } catch (Exception ignored) { return false; }
    }

    // Falls back to the key with its first letter capitalized
    private static long longValue(JSONObject packet, String field) throws JSONException {
        // E.g. a missing "phoneMonoNs" is read from "PhoneMonoNs"; if neither key exists getLong
        // throws JSONException, which verify turns into false.
        if (packet.has(field)) return packet.getLong(field);
        return packet.getLong(Character.toUpperCase(field.charAt(0)) + field.substring(1));
    }

    public static String stringValue(JSONObject packet, String field) throws JSONException {
        if (packet.has(field)) return packet.getString(field);
        return packet.getString(Character.toUpperCase(field.charAt(0)) + field.substring(1));
    }

    /**
     * The signature covers exactly the values stored under the camelCase keys, so verify() on the
     * result rebuilds the same canonical string.
     */
    public static JSONObject packet(String code, String type, long sequence, long phoneMonoNs, String wallUtc, int bpm, String sourceId, String deviceName) throws InvalidKeyException, NoSuchAlgorithmException, JSONException {
        JSONObject packet = new JSONObject();
        packet.put("type", type);
        packet.put("sequence", sequence);
        packet.put("phoneMonoNs", phoneMonoNs);
        packet.put("wallUtc", wallUtc);
        packet.put("bpm", bpm);
        packet.put("sourceId", sourceId);
        packet.put("deviceName", deviceName);
        packet.put("signature", sign(code, type, sequence, phoneMonoNs, wallUtc, bpm, sourceId, deviceName));
        return packet;
    }

    public static boolean verify(String code, JSONObject packet) {
        try {
            // bpm is read as a long and narrowed to int, matching the int that packet() signs.
            String expected = sign(code, stringValue(packet, "type"), longValue(packet, "sequence"), longValue(packet, "phoneMonoNs"), stringValue(packet, "wallUtc"), (int) longValue(packet, "bpm"), stringValue(packet, "sourceId"), stringValue(packet, "deviceName"));
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), stringValue(packet, "signature").getBytes(StandardCharsets.US_ASCII));
        } catch (Exception ignored) {
            // Missing fields, bad types and crypto errors all count as a failed check.
            return false;
        }
    }
}
