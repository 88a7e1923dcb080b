/*
 * Shows a short toast through the application context, needing no activity from the caller.
 */
package com.pelmevex.miniequip.utils;

import android.widget.Toast;

import com.pelmevex.miniequip.MyApplication;

public class MyToast {
    public static void showToastShort(String message) {
        Toast.makeText(MyApplication.getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
