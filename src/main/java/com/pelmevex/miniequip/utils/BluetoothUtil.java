/*
 * Holds the app's single Bluetooth client and the connected detector's GATT details in static
 * fields shared by every caller, and turns five detector commands into frames written without
 * response. init must run before any command, because send uses the client it creates. Until
 * setMac is given an address, every command is silently dropped. Each public command method builds
 * its frame through frame, appends any float payload, and hands the buffer to send, which writes
 * it to the send service and characteristic.
 */
package com.pelmevex.miniequip.utils;

import android.content.Context;
import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattService;

import java.nio.ByteBuffer;

/**
 * The Bluetooth client and the connected detector: its address, the services and characteristics
 * found on it, and the commands written to its send characteristic. A command frame is 0xCC, the
 * type, the data length, then the data; a float goes big-endian, as in the detector's replies.
 */
public class BluetoothUtil {
    private static final String TAG = "BluetoothUtil";

    /**
     * Command type bytes, sent as the frame's second byte; 17 goes out as 0x11.
     */
    private static final int READ_THRESHOLD = 17;
    private static final int READ_TOTAL = 18;
    private static final int CLEAR_TOTAL = 19;
    private static final int SET_THRESHOLD = 20;
    private static final int SET_TIME = 21;

    private static BluetoothClient client;
    /**
     * Null means no device; send drops every command while it is null, and init resets it.
     */
    private static String mac;
    /**
     * Only sendService and sendCharacter are used here, by send; the other four are only stored
     * and returned.
     */
    private static BleGattService recService;
    private static BleGattService sendService;
    private static BleGattCharacter recCharacter;
    private static BleGattCharacter sendCharacter;
    private static BleGattCharacter passwordCharacter;
    private static BleGattCharacter startEndCharacter;

    /** Starts with a new client and no device. */
    public static void init(Context context) {
        // Replaces the client but keeps any services and characteristics stored earlier.
        client = new BluetoothClient(context);
        mac = null;
    }

    public static BluetoothClient getClient() {
        return client;
    }

    public static String getMac() {
        return mac;
    }

    public static void setMac(String mac) {
        BluetoothUtil.mac = mac;
    }

    public static BleGattService getRecService() {
        return recService;
    }

    public static void setRecService(BleGattService recService) {
        BluetoothUtil.recService = recService;
    }

    public static BleGattService getSendService() {
        return sendService;
    }

    public static void setSendService(BleGattService sendService) {
        BluetoothUtil.sendService = sendService;
    }

    public static BleGattCharacter getRecCharacter() {
        return recCharacter;
    }

    public static void setRecCharacter(BleGattCharacter recCharacter) {
        BluetoothUtil.recCharacter = recCharacter;
    }

    public static BleGattCharacter getSendCharacter() {
        return sendCharacter;
    }

    public static void setSendCharacter(BleGattCharacter sendCharacter) {
        BluetoothUtil.sendCharacter = sendCharacter;
    }

    public static BleGattCharacter getPasswordCharacter() {
        return passwordCharacter;
    }

    public static void setPasswordCharacter(BleGattCharacter passwordCharacter) {
        BluetoothUtil.passwordCharacter = passwordCharacter;
    }

    public static BleGattCharacter getStartEndCharacter() {
        return startEndCharacter;
    }

    public static void setStartEndCharacter(BleGattCharacter startEndCharacter) {
        BluetoothUtil.startEndCharacter = startEndCharacter;
    }

    public static void getThrValue() {
        // Sends the three-byte frame 0xCC 0x11 0x00 and returns nothing; no reply is read here.
        send(frame(READ_THRESHOLD, 0));
    }

    public static void getTotalValue() {
        send(frame(READ_TOTAL, 0));
    }

    public static void clearTotalValue() {
        send(frame(CLEAR_TOTAL, 0));
    }

    public static void setThrValue(float value) {
        // A float payload makes a seven-byte frame: setThrValue(1.5f) sends 0xCC 0x14 0x04 0x3F
        // 0xC0 0x00 0x00.
        send(frame(SET_THRESHOLD, 4).putFloat(value));
    }

    public static void setTimeValue(float value) {
        send(frame(SET_TIME, 4).putFloat(value));
    }

    private static ByteBuffer frame(int type, int length) {
        // Leaves the position at 3, so putFloat fills bytes 3 to 6; bytes not written stay zero.
        return ByteBuffer.allocate(3 + length).put((byte) 0xCC).put((byte) type).put((byte) length);
    }

    private static void send(ByteBuffer frame) {
        if (mac == null) {
            return;
        }
        // array() is the whole backing buffer, which allocate sized exactly, so no trailing bytes
        // go out; the response code is only logged.
        client.writeNoRsp(mac, sendService.getUUID(), sendCharacter.getUuid(), frame.array(), new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                Log.i(TAG, "command written: " + code);
            }
        });
    }
}
