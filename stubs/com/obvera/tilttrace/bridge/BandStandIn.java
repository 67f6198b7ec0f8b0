package com.obvera.tilttrace.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the Xiaomi Smart Band 9, under Robolectric. At its MAC and paired with its own key,
 * it offers the pairing service (fe95, characteristic 0051) and Heart Rate (180d, 2a37) to the
 * app's BluetoothGatt, connects, sends a random 16-byte challenge, checks the app's answer
 * (HMAC-SHA256 with its key) and answers 1 or 0; once paired it notifies its bpm values.
 */
public final class BandStandIn {
    private final String mac;
    private final byte[] key = new byte[16];
    private final int[] bpm;
    private final BlockingQueue<UUID> enabled = new LinkedBlockingQueue<>();
    private final BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();

    public BandStandIn(String mac, String key, int... bpm) {
        this.mac = mac;
        for (int i = 0; i < 16; i++) this.key[i] = (byte) Integer.parseInt(key.substring(i * 2, i * 2 + 2), 16);
        this.bpm = bpm;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(XiaomiBand9Source.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Waits for the app to connect to this band, pairs, and notifies each bpm value, one every
     * intervalMillis. Returns whether the app answered the challenge with the band's key.
     */
    public boolean run(long intervalMillis) throws Exception {
        BluetoothDevice device = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(mac);
        // The app's newest connection that it has not closed.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = null;
        for (int i = 0; i < 500 && gatt == null; i++) {
            for (int j = gatts.size() - 1; j >= 0 && gatt == null; j--) if (!shadowOf(gatts.get(j)).isClosed()) gatt = gatts.get(j);
            if (gatt == null) Thread.sleep(10);
        }
        if (gatt == null) throw new IllegalStateException("the app did not connect to the band at " + mac);
        ShadowBluetoothGatt shadow = shadowOf(gatt);

        BluetoothGattService pairingService = new BluetoothGattService(XiaomiBand9Source.PAIRING_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic pairing = characteristic(pairingService, XiaomiBand9Source.PAIRING,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattService heartService = new BluetoothGattService(XiaomiBand9Source.HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = characteristic(heartService, XiaomiBand9Source.HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        shadow.addDiscoverableService(pairingService);
        shadow.addDiscoverableService(heartService);
        shadow.allowCharacteristicNotification(pairing);
        shadow.allowCharacteristicNotification(measurement);

        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (MessageDigest.isEqual(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) enabled.add(descriptor.getCharacteristic().getUuid());
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                written.add(characteristic.getValue().clone());
                app.onCharacteristicWrite(gatt, characteristic, status);
            }
        });
        shadow.notifyConnection(mac);

        awaitEnabled(XiaomiBand9Source.PAIRING);
        byte[] challenge = new byte[16];
        new SecureRandom().nextBytes(challenge);
        app.onCharacteristicChanged(gatt, pairing, challenge);
        byte[] answer = written.poll(5, TimeUnit.SECONDS);
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(key, "HmacSHA256"));
        boolean accepted = answer != null && MessageDigest.isEqual(hmac.doFinal(challenge), answer);
        app.onCharacteristicChanged(gatt, pairing, new byte[] {(byte) (accepted ? 1 : 0)});
        if (!accepted) return false;

        awaitEnabled(XiaomiBand9Source.HEART_RATE_MEASUREMENT);
        for (int value : bpm) {
            // Heart Rate Measurement: flags, then the bpm as uint8, or as uint16 little-endian (flag bit 0) when it needs it.
            byte[] sample = value > 255 ? new byte[] {1, (byte) value, (byte) (value >> 8)} : new byte[] {0, (byte) value};
            app.onCharacteristicChanged(gatt, measurement, sample);
            Thread.sleep(intervalMillis);
        }
        return true;
    }

    private void awaitEnabled(UUID characteristic) throws InterruptedException {
        for (UUID uuid; (uuid = enabled.poll(5, TimeUnit.SECONDS)) != null; ) if (uuid.equals(characteristic)) return;
        throw new IllegalStateException("the app did not turn on notifications of " + characteristic);
    }
}
