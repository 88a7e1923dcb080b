/*
 * Replacement for BluetoothKit (com.inuker.bluetooth.library), which no registry serves: only the
 * members this app calls, doing the work through android.bluetooth.
 */
package com.inuker.bluetooth.library.model;

import java.util.UUID;

public class BleGattCharacter {
    private final UUID uuid;

    public BleGattCharacter(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
