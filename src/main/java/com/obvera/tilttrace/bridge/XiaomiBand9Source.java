/*
 * Connects to a band over Bluetooth LE, answers its challenge with a 16-byte key, and then
 * forwards its standard heart-rate notifications. A worker thread loops until stop(): it opens a
 * GATT connection, waits for the disconnect callback, closes, pauses 5 s and retries. The GATT
 * callbacks drive the handshake. Discovered services turn on notifications for the pairing
 * characteristic. A 16-byte challenge gets an HMAC-SHA256 reply, a one-byte 1 marks the band
 * paired and turns on heart-rate notifications, and a one-byte 0 disconnects. stopped, paired and
 * the latch are shared between the worker, the callback thread and stop().
 */
package com.obvera.tilttrace.bridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// Reads heart rate straight from a Xiaomi Smart Band 9 over GATT, after answering its challenge with the pairing key.
final class XiaomiBand9Source {
    static final UUID PAIRING_SERVICE = UUID.fromString("0000fe95-0000-1000-8000-00805f9b34fb");
    static final UUID PAIRING = UUID.fromString("00000051-0000-1000-8000-00805f9b34fb");
    /**
     * These are the standard Bluetooth SIG numbers for the Heart Rate service, its Heart Rate
     * Measurement characteristic and the Client Characteristic Configuration descriptor.
     */
    static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final String mac;
    private final byte[] key = new byte[16];
    private final Consumer<Integer> heartRate;
    private final Consumer<String> status;
    private volatile boolean stopped;
    private volatile boolean paired;
    /**
     * A new latch is made for each connection attempt; the callback counts it down on disconnect
     * to release the worker.
     */
    private volatile CountDownLatch disconnected;
    private Thread worker;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt gatt, int state, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) disconnected.countDown();
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int state) {
            BluetoothGattService service = gatt.getService(PAIRING_SERVICE);
            if (service == null || service.getCharacteristic(PAIRING) == null) {
                status.accept("No Smart Band 9 pairing service found");
                gatt.disconnect();
                return;
            }
            paired = false;
            enableNotifications(gatt, service.getCharacteristic(PAIRING));
        }

        @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (stopped) return;
            // Heart-rate frames count only after pairing and only if long enough. With flags bit 0
            // clear a frame needs 2 bytes; with it set, 3.
            if (characteristic.getUuid().equals(PAIRING)) onPairing(gatt, characteristic, value);
            else if (characteristic.getUuid().equals(HEART_RATE_MEASUREMENT) && paired && value.length > 1 && value.length > 1 + (value[0] & 1)) heartRate.accept(readHeartRate(value));
        }

        // This is the pre-API-33 callback; it reads the value off the characteristic and reuses
        // the handler above.
        @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };

    XiaomiBand9Source(Context context, String mac, String key, Consumer<Integer> heartRate, Consumer<String> status) {
        this.context = context;
        this.mac = mac;
        // Each byte comes from two hex digits, e.g. "001122…" gives 0x00, 0x11, 0x22. Values above
        // 127 wrap to negative bytes with the same bits. Callers must pass 32 hex digits.
        for (int i = 0; i < 16; i++) this.key[i] = (byte) Integer.parseInt(key.substring(i * 2, i * 2 + 2), 16);
        this.heartRate = heartRate;
        this.status = status;
    }

    void start() {
        worker = new Thread(new ObjectServiceTask(this, 0));
        worker.start();
    }

    void stop() {
        stopped = true;
        // The interrupt breaks the worker out of its await or sleep, and the finally block still
        // closes the GATT handle.
        if (worker != null) worker.interrupt();
    }

    static void runWorker(XiaomiBand9Source source) {
        try {
            while (!source.stopped) {
                source.status.accept("Connecting to Smart Band 9");
                source.disconnected = new CountDownLatch(1);
                // An invalid MAC makes getRemoteDevice throw. The RuntimeException branch reports
                // it, and the worker ends without retrying.
                BluetoothDevice device = source.context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(source.mac);
                // A failed or dropped link ends in the disconnect callback, which releases the
                // latch so the loop can retry.
                BluetoothGatt gatt = device.connectGatt(source.context, false, source.callback, BluetoothDevice.TRANSPORT_LE);
                try {
                    source.disconnected.await();
                } finally {
                    gatt.close();
                }
                Thread.sleep(5000);
            }
        } catch (InterruptedException stoppedWhileWaiting) {
            // stop() ends the worker.
        } catch (RuntimeException e) {
            source.status.accept("Smart Band 9 unavailable: " + e.getMessage());
        }
    }

    private void onPairing(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Any other length is ignored, as are one-byte values other than 0 and 1.
        if (value.length == 16) {
            try {
                Mac hmac = Mac.getInstance("HmacSHA256");
                // The MAC is rebuilt for each challenge, keyed with the 16 bytes parsed in the
                // constructor.
                hmac.init(new SecretKeySpec(key, "HmacSHA256"));
                characteristic.setValue(hmac.doFinal(value));
                gatt.writeCharacteristic(characteristic);
            } catch (Exception e) {
                status.accept("Could not answer the Smart Band 9: " + e.getMessage());
            }
        } else if (value.length == 1 && value[0] == 1) {
            paired = true;
            status.accept("Smart Band 9 connected");
            BluetoothGattService service = gatt.getService(HEART_RATE_SERVICE);
            // If the band has no heart-rate service, pairing still succeeds but no readings
            // arrive.
            if (service != null) enableNotifications(gatt, service.getCharacteristic(HEART_RATE_MEASUREMENT));
        } else if (value.length == 1 && value[0] == 0) {
            status.accept("Smart Band 9 refused the pairing key");
            gatt.disconnect();
        }
    }

    private static void enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) return;
        // Notifications need both the local switch and the descriptor write. A null characteristic
        // or descriptor is skipped silently.
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) return;
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    // Heart Rate Measurement: flags bit 0 set means the value is uint16 little-endian, else uint8.
    private static int readHeartRate(byte[] value) {
        // Example: bytes 01 2C 01 give 0x2C | 0x01 << 8 = 300, and bytes 00 48 give 72.
        if ((value[0] & 1) != 0) return (value[1] & 0xff) | (value[2] & 0xff) << 8;
        return value[1] & 0xff;
    }
}
