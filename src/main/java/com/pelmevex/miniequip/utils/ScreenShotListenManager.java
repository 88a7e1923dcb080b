/*
 * startListen registers a media-store observer on the main looper, and every change runs a query
 * for the newest image. That image is reported to the listener if it was added no earlier than the
 * start second, differs from the last path reported, and contains a screenshot keyword. stopListen
 * unregisters the observer, and startListen while already listening does nothing.
 */
package com.pelmevex.miniequip.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Locale;

/**
 * Watches the media store while listening and reports each new image whose path names it a
 * screenshot, once.
 */
public class ScreenShotListenManager {
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot", "screen shot", "screencapture",
            "screen_capture", "screen-capture", "screen capture", "screencap", "screen_cap",
            "screen-cap", "screen cap", "截屏"
    };
    /**
     * checkNewest reads these by index, path at 0 and date at 1, so the order must stay.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED
    };

    private final Context context;
    private OnScreenShotListener listener;
    private ContentObserver observer;
    /**
     * Seconds, to compare with DATE_ADDED, which is in seconds.
     */
    private long startSeconds;
    /**
     * Last path reported, so repeated change notifications for one image report it once.
     */
    private String lastPath;

    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }

    private ScreenShotListenManager(Context context) {
        this.context = context;
    }

    public static ScreenShotListenManager newInstance(Context context) {
        return new ScreenShotListenManager(context);
    }

    public void setListener(OnScreenShotListener listener) {
        this.listener = listener;
    }

    public void startListen() {
        if (observer != null) {
            return;
        }
        startSeconds = System.currentTimeMillis() / 1000;
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                checkNewest();
            }
        };
        // true also delivers changes to URIs below the images URI.
        context.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public void stopListen() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    private void checkNewest() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Newest first, so only the first row is checked.
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                String path = cursor.getString(0);
                long added = cursor.getLong(1);
                // With listening started at second 1000, an image added at 999 is skipped, as is a
                // repeat of lastPath; with no listener set, the path is still recorded.
                if (path != null && added >= startSeconds && !path.equals(lastPath) && isScreenShot(path)) {
                    lastPath = path;
                    if (listener != null) {
                        listener.onShot(path);
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static boolean isScreenShot(String path) {
        // Locale.ROOT keeps the lowercase mapping the same in every locale; the Chinese keyword
        // has no case and matches as is.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
