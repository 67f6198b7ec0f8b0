/*
 * Runs as a foreground service that sends heart-rate samples to a PC over UDP and passes what the
 * PC relays back to the rest of the app. onStartCommand reads the config, tears down any earlier
 * run, and then opens a socket and a network thread, an optional band source and a broadcast
 * receiver. Samples from the band and from the receiver both go through takeSample. The network
 * loop sends a hello each second, learns the PC's address from verified replies and drops the link
 * after 10 s of silence. Progress is shared through the "status" SharedPreferences and the static
 * volatile fields.
 */
package com.obvera.tilttrace.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Relays heart rate to TiltTrace on the PC (UDP, BridgeProtocol) and to LastDose, and keeps what the PC sends back.
public final class BridgeService extends Service {
    static final String PULSE = "com.obvera.tilttrace.bridge.PULSE";
    static final String RELAY = "com.obvera.tilttrace.bridge.RELAY";
    static final String HEART_RATE = "com.obvera.tilttrace.bridge.HEART_RATE";
    private static final String CHANNEL = "bridge";

    static volatile JSONObject controllerStats;
    static volatile JSONObject sessionState;
    // SystemClock.elapsedRealtime() of the last controller frame; far in the past until one arrives.
    static volatile long controllerReceivedAt = Long.MIN_VALUE / 2;

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs every queued sample send, so samples leave in the order takeSample queued
     * them and never on the caller's thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile String code = "";
    private volatile String host = "";
    private volatile DatagramSocket socket;
    /**
     * Where send aims packets. It stays null until a host is configured or a verified beacon or
     * ack names the PC, and send does nothing while it is null.
     */
    private volatile SocketAddress pc;
    private volatile int lastBpm;
    private volatile String lastSource = "band";
    /**
     * Only touched inside the synchronized send, so each packet gets the next number even though
     * two threads send.
     */
    private long sequence;
    private XiaomiBand9Source band;
    private SensorBroadcastReceiver sensorReceiver;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Bridge", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences config = getSharedPreferences("bridge_config", MODE_PRIVATE);
        code = config(intent, config, "code");
        host = config(intent, config, "host");
        String bandKey = config(intent, config, "band_key");
        // Saves code, host and provider so a restart with a null intent can read them back;
        // band_key and band_mac are read from this file but not written here.
        config.edit().putString("code", code).putString("host", host).putString("provider", config(intent, config, "provider")).apply();
        String state = host.isEmpty() ? "Looking for TiltTrace on this network" : "Connecting to TiltTrace at " + host;
        status().edit().putBoolean("connected", false).putBoolean("lastdoseLinked", false).apply();
        dispatchStatus(this, state);

        // Closing the old socket ends the old network loop, and unregistering the old receiver
        // stops a second start from counting each broadcast twice.
        stopWork();
        pc = null;
        try {
            // Without a host, the socket must listen on the protocol port to catch beacons. With a
            // host, an ephemeral port is enough because packets go out from, and are read on, this
            // same socket.
            socket = host.isEmpty() ? new DatagramSocket(BridgeProtocol.PORT) : new DatagramSocket();
            // The 250 ms timeout makes receive return regularly, so the loop can still send hellos
            // and check for silence when nothing arrives.
            socket.setSoTimeout(250);
            new Thread(new ObjectServiceTask(this, 1)).start();
        } catch (IOException e) {
            dispatchStatus(this, "Could not open the network port: " + e.getMessage());
        }
        // Only a 32-digit hex key starts the band source, which parses it as 16 bytes. Anything
        // else, including an empty key, leaves the band off.
        if (bandKey.matches("[0-9A-Fa-f]{32}")) {
            band = new XiaomiBand9Source(this, config(intent, config, "band_mac"), bandKey, new ServiceResultConsumer(this, 0), new ServiceResultConsumer(this, 1));
            band.start();
        }
        sensorReceiver = new SensorBroadcastReceiver(this);
        IntentFilter filter = new IntentFilter(HEART_RATE);
        // The flag-taking overload exists from API 33; the exported flag there lets other apps'
        // HEART_RATE broadcasts reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(sensorReceiver, filter, RECEIVER_EXPORTED);
        else registerReceiver(sensorReceiver, filter);
        return START_STICKY;
    }

    // An extra of the start intent, or the saved value when Android restarts the service without one.
    private static String config(Intent intent, SharedPreferences config, String name) {
        // With an intent, a missing extra gives an empty string rather than the saved value. Only
        // a null intent, as on a sticky restart, falls back to the preferences.
        String value = intent == null ? config.getString(name, "") : intent.getStringExtra(name);
        return value == null ? "" : value.trim();
    }

    private void stopWork() {
        DatagramSocket old = socket;
        socket = null;
        if (old != null) old.close();
        if (band != null) band.stop();
        band = null;
        if (sensorReceiver != null) unregisterReceiver(sensorReceiver);
        sensorReceiver = null;
    }

    @Override public void onDestroy() {
        stopWork();
        sender.shutdown();
        status().edit().putBoolean("running", false).putBoolean("connected", false).apply();
        super.onDestroy();
    }

    SharedPreferences status() { return getSharedPreferences("status", MODE_PRIVATE); }

    private Notification notification(String text) {
        return new Notification.Builder(this, CHANNEL).setSmallIcon(getApplicationInfo().icon).setContentTitle("TiltTrace Bridge").setContentText(text).setOngoing(true).build();
    }

    static void dispatchStatus(BridgeService service, String text) {
        service.status().edit().putString("state", text).apply();
        ForegroundNotifier.startForeground(service, service.notification(text));
    }

    static void dispatchDirectHeartRate(BridgeService service, int bpm) { service.takeSample(bpm, "band"); }

    void takeSample(int bpm, String sourceId) {
        lastBpm = bpm;
        lastSource = sourceId;
        status().edit().putInt("bpm", bpm).putLong("sampleAt", System.currentTimeMillis()).apply();
        // The UDP send is queued instead of done here, because callers include main-thread tasks
        // and Android forbids network calls on the main thread.
        sender.execute(() -> send("hr", bpm, sourceId));
        sendBroadcast(new Intent(PULSE).putExtra("bpm", bpm));
    }

    private synchronized void send(String type, int bpm, String sourceId) {
        // The locals pin the socket and address, so a concurrent stopWork cannot null them between
        // the check and the send.
        DatagramSocket out = socket;
        SocketAddress to = pc;
        if (out == null || to == null) return;
        try {
            byte[] data = BridgeProtocol.packet(code, type, sequence++, SystemClock.elapsedRealtimeNanos(), Instant.now().toString(), bpm, sourceId, Build.MODEL).toString().getBytes(StandardCharsets.UTF_8);
            // Any failure, in building or sending, drops just this packet; the next hello or
            // sample tries again.
            out.send(new DatagramPacket(data, data.length, to));
        } catch (Exception ignored) {
        }
    }

    static void runNetworkLoop(BridgeService service) {
        DatagramSocket socket = service.socket;
        // A configured host is targeted at once. Otherwise pc stays null and hellos are skipped
        // until a beacon arrives.
        if (!service.host.isEmpty()) service.pc = new InetSocketAddress(service.host, BridgeProtocol.PORT);
        byte[] buffer = new byte[65_535];
        // Zero makes the first pass send a hello at once. After that one goes out at most every
        // 1000 ms, e.g. at 0, 1000, 2000.
        long nextHello = 0;
        long verifiedAt = 0;
        boolean connected = false;
        while (socket != null && !socket.isClosed()) {
            long now = SystemClock.elapsedRealtime();
            if (now >= nextHello) {
                nextHello = now + 1000;
                service.send("hello", service.lastBpm, service.lastSource);
            }
            // A link last verified at T is marked down on the first pass at or after T + 10 000
            // ms, which is within one 250 ms receive timeout of that point.
            if (connected && now - verifiedAt >= 10_000) {
                connected = false;
                service.status().edit().putBoolean("connected", false).apply();
            }
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(datagram);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                // Any other I/O error, such as stopWork closing the socket, ends the loop.
                break;
            }
            JSONObject packet;
            try {
                packet = new JSONObject(new String(datagram.getData(), datagram.getOffset(), datagram.getLength(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                continue;
            }
            // Relay frames are checked inside relay and never count as contact; only a verified
            // beacon or ack refreshes the link.
            if (packet.has("payload")) {
                service.relay(packet);
            } else if (BridgeProtocol.verify(service.code, packet) && isPcHello(packet)) {
                // The reply's source address replaces pc, so in blank-host mode the PC is learned
                // from its beacon.
                service.pc = datagram.getSocketAddress();
                verifiedAt = SystemClock.elapsedRealtime();
                connected = true;
                service.status().edit().putBoolean("connected", true).putString("pc", datagram.getAddress().getHostAddress() + ":" + datagram.getPort()).apply();
            }
        }
    }

    private static boolean isPcHello(JSONObject packet) {
        String type = packet.optString("type", packet.optString("Type"));
        return type.equals("beacon") || type.equals("ack");
    }

    private void relay(JSONObject packet) {
        if (!BridgeProtocol.verifyRelay(code, packet)) return;
        JSONObject payload = packet.optJSONObject("payload");
        String type = packet.optString("type");
        // Controller frames are stored straight from the network thread. Session and other frames
        // go to the main thread through mainHandler.
        if (type.equals("controller")) {
            controllerStats = payload;
            controllerReceivedAt = SystemClock.elapsedRealtime();
        } else if (type.equals("session")) {
            mainHandler.post(new JsonServiceTask(this, payload, 1));
        } else {
            mainHandler.post(new JsonServiceTask(this, packet, 0));
        }
    }

    static void dispatchSessionMirror(BridgeService service, JSONObject payload) { sessionState = payload; }

    static void dispatchRelayAction(BridgeService service, JSONObject packet) {
        // The whole relay packet, not just its payload, is forwarded as a JSON string extra.
        service.sendBroadcast(new Intent(RELAY).putExtra("packet", packet.toString()));
        service.status().edit().putBoolean("lastdoseLinked", true).apply();
    }
}
