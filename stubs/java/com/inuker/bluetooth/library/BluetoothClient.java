/*
 * Replacement for BluetoothKit (com.inuker.bluetooth.library), which no registry serves: only the
 * members this app calls, doing the work through android.bluetooth. GATT callbacks are handed to
 * the main thread, and the operations of one connection run one at a time, as GATT requires.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.listener.BluetoothStateListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.inuker.bluetooth.library.Constants.REQUEST_FAILED;
import static com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS;
import static com.inuker.bluetooth.library.Constants.REQUEST_TIMEDOUT;
import static com.inuker.bluetooth.library.Constants.STATUS_CONNECTED;
import static com.inuker.bluetooth.library.Constants.STATUS_DISCONNECTED;

public class BluetoothClient {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> statusListeners = new HashMap<>();
    private final List<BluetoothStateListener> stateListeners = new ArrayList<>();
    private final Map<String, BluetoothDevice> seen = new HashMap<>();

    private ScanCallback scanCallback;
    private SearchResponse searchResponse;
    private Runnable scanRound;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                for (BluetoothStateListener listener : new ArrayList<>(stateListeners)) {
                    listener.onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON);
                }
            }
        }
    };

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothOpened() {
        return adapter() != null && adapter().isEnabled();
    }

    public void registerBluetoothStateListener(BluetoothStateListener listener) {
        if (stateListeners.isEmpty()) {
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        stateListeners.add(listener);
    }

    public void unregisterBluetoothStateListener(BluetoothStateListener listener) {
        if (stateListeners.remove(listener) && stateListeners.isEmpty()) {
            context.unregisterReceiver(stateReceiver);
        }
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list == null) {
            list = new ArrayList<>();
            statusListeners.put(mac, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) {
            list.remove(listener);
        }
    }

    private void dispatchStatus(String mac, int status) {
        List<BleConnectStatusListener> list = statusListeners.get(mac);
        if (list != null) {
            for (BleConnectStatusListener listener : new ArrayList<>(list)) {
                listener.onConnectStatusChanged(mac, status);
            }
        }
    }

    /** Scans for BLE devices, request.times rounds of request.duration ms, then reports the stop. */
    public void search(final SearchRequest request, SearchResponse response) {
        stopSearch();
        // Only BLE scanning is done here, and every round lasts request.duration. BluetoothKit's
        // search requests can also hold classic-discovery tasks, each with its own duration.
        final BluetoothLeScanner scanner = isBluetoothOpened() ? adapter().getBluetoothLeScanner() : null;
        if (scanner == null) {
            response.onSearchStopped();
            return;
        }
        searchResponse = response;
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (searchResponse != null) {
                            seen.put(result.getDevice().getAddress(), result.getDevice());
                            searchResponse.onDeviceFounded(new SearchResult(result.getDevice(), result.getRssi()));
                        }
                    }
                });
            }
        };
        scanRound = new Runnable() {
            int left = Math.max(1, request.times);

            @Override
            public void run() {
                scanner.stopScan(scanCallback);
                if (--left > 0) {
                    scanner.startScan(scanCallback);
                    handler.postDelayed(this, request.duration);
                } else {
                    SearchResponse done = searchResponse;
                    searchResponse = null;
                    scanCallback = null;
                    done.onSearchStopped();
                }
            }
        };
        response.onSearchStarted();
        scanner.startScan(scanCallback);
        handler.postDelayed(scanRound, request.duration);
    }

    public void stopSearch() {
        if (searchResponse != null) {
            handler.removeCallbacks(scanRound);
            if (isBluetoothOpened()) {
                adapter().getBluetoothLeScanner().stopScan(scanCallback);
            }
            SearchResponse canceled = searchResponse;
            searchResponse = null;
            scanCallback = null;
            canceled.onSearchCanceled();
        }
    }

    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        disconnect(mac);
        BluetoothDevice device = seen.containsKey(mac) ? seen.get(mac) : adapter().getRemoteDevice(mac);
        Connection connection = new Connection(device, options, response);
        connections.put(mac, connection);
        connection.open();
    }

    public void disconnect(final String mac) {
        Connection connection = connections.remove(mac);
        if (connection != null) {
            connection.close();
            if (connection.connected) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchStatus(mac, STATUS_DISCONNECTED);
                    }
                });
            }
        }
    }

    public void notify(String mac, final UUID service, final UUID character, final BleNotifyResponse response) {
        final Connection connection = connections.get(mac);
        if (connection == null) {
            response.onResponse(REQUEST_FAILED);
            return;
        }
        connection.submit(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic ch = connection.find(service, character);
                if (ch == null || !connection.gatt.setCharacteristicNotification(ch, true)) {
                    connection.finish(REQUEST_FAILED);
                    response.onResponse(REQUEST_FAILED);
                    return;
                }
                connection.notifications.put(service + "/" + character, response);
                BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CONFIG);
                if (descriptor == null) {
                    connection.finish(REQUEST_SUCCESS);
                    response.onResponse(REQUEST_SUCCESS);
                    return;
                }
                connection.pending = new BleWriteResponse() {
                    @Override
                    public void onResponse(int code) {
                        response.onResponse(code);
                    }
                };
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!connection.gatt.writeDescriptor(descriptor)) {
                    connection.finish(REQUEST_FAILED);
                }
            }
        });
    }

    public void writeNoRsp(String mac, final UUID service, final UUID character, final byte[] value,
                           final BleWriteResponse response) {
        final Connection connection = connections.get(mac);
        if (connection == null) {
            response.onResponse(REQUEST_FAILED);
            return;
        }
        connection.submit(new Runnable() {
            @Override
            public void run() {
                BluetoothGattCharacteristic ch = connection.find(service, character);
                connection.pending = response;
                if (ch == null) {
                    connection.finish(REQUEST_FAILED);
                    return;
                }
                ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                ch.setValue(value);
                if (!connection.gatt.writeCharacteristic(ch)) {
                    connection.finish(REQUEST_FAILED);
                }
            }
        });
    }

    /** One GATT connection: connect with retries and time-outs, then service discovery. */
    private class Connection extends BluetoothGattCallback {
        final BluetoothDevice device;
        final BleConnectOptions options;
        BleConnectResponse connectResponse;
        BluetoothGatt gatt;
        boolean connected;
        int connectTries;
        int discoverTries;
        final Map<String, BleNotifyResponse> notifications = new HashMap<>();
        final ArrayDeque<Runnable> queue = new ArrayDeque<>();
        boolean busy;
        BleWriteResponse pending;

        private final Runnable connectTimeout = new Runnable() {
            @Override
            public void run() {
                retryConnect(REQUEST_TIMEDOUT);
            }
        };

        private final Runnable discoverTimeout = new Runnable() {
            @Override
            public void run() {
                retryDiscover(REQUEST_TIMEDOUT);
            }
        };

        Connection(BluetoothDevice device, BleConnectOptions options, BleConnectResponse response) {
            this.device = device;
            this.options = options;
            this.connectResponse = response;
        }

        void open() {
            gatt = device.connectGatt(context, false, this);
            handler.postDelayed(connectTimeout, options.getConnectTimeout());
        }

        void close() {
            handler.removeCallbacks(connectTimeout);
            handler.removeCallbacks(discoverTimeout);
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        private void retryConnect(int code) {
            close();
            if (connectTries++ < options.getConnectRetry()) {
                open();
            } else {
                fail(code);
            }
        }

        private void retryDiscover(int code) {
            handler.removeCallbacks(discoverTimeout);
            if (discoverTries++ < options.getServiceDiscoverRetry() && gatt.discoverServices()) {
                handler.postDelayed(discoverTimeout, options.getServiceDiscoverTimeout());
            } else {
                close();
                fail(code);
            }
        }

        private void fail(int code) {
            connections.remove(device.getAddress());
            BleConnectResponse response = connectResponse;
            connectResponse = null;
            if (response != null) {
                response.onResponse(code, null);
            }
        }

        private void discover() {
            handler.removeCallbacks(connectTimeout);
            if (gatt.discoverServices()) {
                handler.postDelayed(discoverTimeout, options.getServiceDiscoverTimeout());
            } else {
                retryDiscover(REQUEST_FAILED);
            }
        }

        private void discovered() {
            handler.removeCallbacks(discoverTimeout);
            List<BleGattService> services = new ArrayList<>();
            for (BluetoothGattService service : gatt.getServices()) {
                List<BleGattCharacter> characters = new ArrayList<>();
                for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                    characters.add(new BleGattCharacter(ch.getUuid()));
                }
                services.add(new BleGattService(service.getUuid(), characters));
            }
            connected = true;
            BleConnectResponse response = connectResponse;
            connectResponse = null;
            response.onResponse(REQUEST_SUCCESS, new BleGattProfile(services));
            dispatchStatus(device.getAddress(), STATUS_CONNECTED);
        }

        private void lost() {
            if (connectResponse != null) {
                retryConnect(REQUEST_FAILED);
            } else if (connections.get(device.getAddress()) == this) {
                connections.remove(device.getAddress());
                close();
                dispatchStatus(device.getAddress(), STATUS_DISCONNECTED);
            }
        }

        BluetoothGattCharacteristic find(UUID service, UUID character) {
            BluetoothGattService s = gatt.getService(service);
            return s == null ? null : s.getCharacteristic(character);
        }

        void submit(Runnable op) {
            queue.add(op);
            if (!busy) {
                next();
            }
        }

        private void next() {
            Runnable op = queue.poll();
            busy = op != null;
            if (op != null) {
                op.run();
            }
        }

        /** Ends the running operation, answers it and starts the next one. */
        void finish(int code) {
            BleWriteResponse response = pending;
            pending = null;
            if (response != null) {
                response.onResponse(code);
            }
            next();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connections.get(device.getAddress()) != Connection.this) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        if (connectResponse != null) {
                            discover();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        lost();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (connectResponse == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        discovered();
                    } else {
                        retryDiscover(REQUEST_FAILED);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, final int status) {
            done(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            done(status);
        }

        private void done(final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish(status == BluetoothGatt.GATT_SUCCESS ? REQUEST_SUCCESS : REQUEST_FAILED);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            final UUID service = ch.getService().getUuid();
            final UUID character = ch.getUuid();
            final byte[] value = ch.getValue().clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyResponse response = notifications.get(service + "/" + character);
                    if (response != null) {
                        response.onNotify(service, character, value);
                    }
                }
            });
        }
    }
}
