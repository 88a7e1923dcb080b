/*
 * Replacement for BluetoothKit (com.inuker.bluetooth.library), which no registry serves: only the
 * members this app calls, doing the work through android.bluetooth.
 */
package com.inuker.bluetooth.library;

public class Constants {
    public static final int REQUEST_SUCCESS = 0;
    public static final int REQUEST_FAILED = -1;
    public static final int REQUEST_TIMEDOUT = -7;

    public static final int STATUS_CONNECTED = 0x10;
    public static final int STATUS_DISCONNECTED = 0x20;
}
