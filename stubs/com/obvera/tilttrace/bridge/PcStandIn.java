package com.obvera.tilttrace.bridge;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Stand-in for TiltTrace on the PC, on this machine only (127.0.0.1). It signs with the app's
 * BridgeProtocol and the pairing code: it listens on 127.0.0.1:28791, or with the beacon option
 * binds any port and sends a signed beacon each second to 127.0.0.1:28791. It prints each packet
 * from the phone with whether it verifies, answers a verified hello with a signed ack in PascalCase
 * keys, and sends lines "TYPE JSON" from standard input as signed relay packets once a phone is known.
 *
 * Run: PcStandIn code=123456 [beacon]
 */
public final class PcStandIn implements AutoCloseable {
    private final String code;
    private final DatagramSocket socket;
    private final BlockingQueue<JSONObject> verified = new LinkedBlockingQueue<>();
    private volatile SocketAddress phone;
    private long sequence;

    public PcStandIn(String code, boolean beacon) throws IOException {
        this.code = code;
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", beacon ? 0 : BridgeProtocol.PORT));
        Thread receiver = new Thread(this::receive, "pc-receive");
        receiver.setDaemon(true);
        receiver.start();
        if (beacon) {
            Thread beacons = new Thread(this::beacon, "pc-beacon");
            beacons.setDaemon(true);
            beacons.start();
        }
    }

    private void receive() {
        byte[] buffer = new byte[65_535];
        while (!socket.isClosed()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
                JSONObject packet = new JSONObject(new String(datagram.getData(), 0, datagram.getLength(), StandardCharsets.UTF_8));
                boolean ok = BridgeProtocol.verify(code, packet);
                System.out.println("PC got " + (ok ? "verified " : "UNVERIFIED ") + packet);
                if (!ok) continue;
                phone = datagram.getSocketAddress();
                verified.add(packet);
                if (packet.getString("type").equals("hello")) send(pascalCase(signed("ack")), phone);
            } catch (Exception e) {
                if (!socket.isClosed()) System.out.println("PC receive failed: " + e);
            }
        }
    }

    private void beacon() {
        try {
            while (!socket.isClosed()) {
                send(signed("beacon"), new InetSocketAddress("127.0.0.1", BridgeProtocol.PORT));
                Thread.sleep(1000);
            }
        } catch (Exception ignored) {
        }
    }

    private synchronized JSONObject signed(String type) throws Exception {
        return BridgeProtocol.packet(code, type, sequence++, System.nanoTime(), Instant.now().toString(), 0, "pc", "TiltTrace PC");
    }

    private static JSONObject pascalCase(JSONObject packet) throws Exception {
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = packet.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.put(Character.toUpperCase(key.charAt(0)) + key.substring(1), packet.get(key));
        }
        return out;
    }

    /** A relay packet (version 1) of this type, signed over its payload. */
    public synchronized JSONObject relay(String type, JSONObject payload) throws Exception {
        JSONObject packet = new JSONObject();
        packet.put("version", 1).put("type", type).put("id", UUID.randomUUID().toString()).put("sequence", sequence++)
                .put("sentAtUtc", Instant.now().toString()).put("deviceId", "tilttrace-pc").put("payload", payload);
        return packet.put("signature", BridgeProtocol.relaySign(code, 1, type, packet.getString("id"), packet.getLong("sequence"),
                packet.getString("sentAtUtc"), "tilttrace-pc", payload.toString()));
    }

    /** Sends the packet to the phone last heard from; false while no phone is known. */
    public boolean send(JSONObject packet) throws IOException {
        SocketAddress to = phone;
        if (to == null) return false;
        send(packet, to);
        return true;
    }

    private void send(JSONObject packet, SocketAddress to) throws IOException {
        byte[] data = packet.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /** The next verified packet of this type from the phone, or null after the timeout. */
    public JSONObject next(String type, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        for (long left = timeoutMillis; left > 0; left = end - System.currentTimeMillis()) {
            JSONObject packet = verified.poll(left, TimeUnit.MILLISECONDS);
            if (packet != null && packet.optString("type").equals(type)) return packet;
        }
        return null;
    }

    @Override public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        String code = "";
        boolean beacon = false;
        for (String arg : String.join(" ", args).trim().split("\\s+")) {
            if (arg.startsWith("code=")) code = arg.substring(5);
            else if (arg.equals("beacon")) beacon = true;
        }
        if (code.replaceAll("\\D", "").length() != 6) {
            System.out.println("usage: PcStandIn code=123456 [beacon]");
            System.exit(2);
        }
        try (PcStandIn pc = new PcStandIn(code, beacon)) {
            System.out.println("PC stand-in " + (beacon ? "sending beacons to 127.0.0.1:" : "listening on 127.0.0.1:") + BridgeProtocol.PORT);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                int space = line.indexOf(' ');
                if (space < 0) continue;
                try {
                    boolean sent = pc.send(pc.relay(line.substring(0, space), new JSONObject(line.substring(space + 1))));
                    System.out.println(sent ? "PC sent " + line : "No phone yet; not sent: " + line);
                } catch (Exception e) {
                    System.out.println("Not sent (" + e.getMessage() + "): " + line);
                }
            }
            Thread.sleep(Long.MAX_VALUE); // standard input ended: keep answering the phone until stopped
        }
    }
}
