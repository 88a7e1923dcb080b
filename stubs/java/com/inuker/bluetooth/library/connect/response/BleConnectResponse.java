/*
 * Replacement for BluetoothKit (com.inuker.bluetooth.library), which no registry serves: only the
 * members this app calls, doing the work through android.bluetooth.
 */
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile profile);
}
