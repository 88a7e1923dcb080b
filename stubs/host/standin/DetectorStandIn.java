/*
 * Stand-in for the Bluetooth radiation detector (a device): it plays the device through
 * Robolectric's Bluetooth shadows. It advertises under a name, offers its GATT services, takes the
 * app's writes and answers the commands from its own state (threshold, time, total) in the frames
 * the app parses, and sends readings when told to.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DetectorStandIn {
    /** FFE0/FFE4 + FFE5/FFE9, the password device's 1000 service, or a device with neither. */
    public enum Kind { PLAIN, PASSWORD, OTHER }

    private static final byte[] PASSWORD = {1, 2, 3, 4, 5, 6};

    public final String address;
    public final Kind kind;
    public float threshold = 1.0f;
    public float time = 10.0f;
    public float total = 0.0f;
    /** A silent device takes writes and answers none of them. */
    public boolean answers = true;
    /** Every write the app made, as "characteristic:hex", in order. */
    public final List<String> writes = new ArrayList<>();

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic rec;
    private int unlockStep;

    public DetectorStandIn(String address, String name, Kind kind) {
        this.address = address;
        this.kind = kind;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::onConnect);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /** Makes the device seen by scans now running and by later ones. */
    public void advertise(int rssi) {
        // The result has no scan record, so a scanning app can get the name only from the device's
        // getName(), which the shadow answers with the constructor's name. A real advertisement
        // comes with a scan record.
        ScanResult result = new ScanResult(device, null, rssi, 0);
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private BluetoothGattService service(String id, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic ch : characteristics) {
            service.addCharacteristic(ch);
        }
        return service;
    }

    private static BluetoothGattCharacteristic write(String id) {
        return new BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    private BluetoothGattCharacteristic notifying(String id) {
        rec = new BluetoothGattCharacteristic(uuid(id), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        rec.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        return rec;
    }

    private void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        if (kind == Kind.PLAIN) {
            shadow.addDiscoverableService(service("ffe0", notifying("ffe4")));
            shadow.addDiscoverableService(service("ffe5", write("ffe9")));
        } else if (kind == Kind.PASSWORD) {
            shadow.addDiscoverableService(service("1000", write("1001"), notifying("1002"), write("1003"), write("1005")));
        } else {
            shadow.addDiscoverableService(service("180f", notifying("2a19")));
        }
        shadow.allowCharacteristicNotification(rec);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                app.onCharacteristicWrite(g, ch, status);
                received(ch.getUuid().toString().substring(4, 8), ch.getValue().clone());
            }
        });
        handler.post(() -> shadow.notifyConnection(address));
    }

    private void received(String ch, byte[] value) {
        StringBuilder hex = new StringBuilder(ch + ":");
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        writes.add(hex.toString());
        if (kind == Kind.PASSWORD && unlockStep < 3) {
            boolean start = ch.equals("1005") && value.length == 1 && value[0] == 0x0F;
            boolean expected = unlockStep == 1 ? ch.equals("1003") && java.util.Arrays.equals(value, PASSWORD) : start;
            unlockStep = expected ? unlockStep + 1 : 0;
            return;
        }
        if (!answers || !(ch.equals("ffe9") || ch.equals("1001")) || value.length < 3 || value[0] != (byte) 0xCC) {
            return;
        }
        ByteBuffer data = ByteBuffer.wrap(value);
        switch (value[1]) {
            case 17:
                reply(17, threshold);
                break;
            case 18:
                reply(18, total);
                break;
            case 19:
                total = 0;
                acknowledge(19);
                break;
            case 20:
                threshold = data.getFloat(3);
                acknowledge(20);
                break;
            case 21:
                time = data.getFloat(3);
                acknowledge(21);
                break;
            default:
                break;
        }
    }

    private void reply(int type, float value) {
        notifyApp(ByteBuffer.allocate(7).put((byte) 0xCC).put((byte) type).put((byte) 4).putFloat(value).array());
    }

    private void acknowledge(int type) {
        notifyApp(new byte[]{(byte) 0xCC, (byte) type, 1, 0x55});
    }

    /** A 16-byte type-23 reading: μSv/h, battery %, and the total counted while offline. */
    public void sendReading(float value, float battery, float offlineTotal) {
        total += value / 3600;
        notifyApp(ByteBuffer.allocate(16).put((byte) 0xCC).put((byte) 23).putFloat(value).putFloat(battery)
                .putFloat(offlineTotal).array());
    }

    /** Sends any packet on the notify characteristic. */
    public void notifyApp(final byte[] packet) {
        // Hands the packet straight to the app's callback on the main looper, whether or not the
        // app has written the 2902 descriptor or asked for notifications on this characteristic.
        // On Android, a notification only reaches onCharacteristicChanged after the app has
        // registered for it.
        handler.post(() -> {
            rec.setValue(packet);
            app.onCharacteristicChanged(gatt, rec, packet);
        });
    }

    /** The device drops the link by itself. */
    public void dropConnection() {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.notifyDisconnection(address);
    }

    public boolean isConnected() {
        return gatt != null && ((ShadowBluetoothGatt) Shadow.extract(gatt)).isConnected();
    }
}
