/*
 * Keeps one lazily created player for the alarm sample: putSound loads it once, playSound starts
 * it looping, and stopPlay ends it. The playing flag is shared with the load listener.
 */
package com.pelmevex.miniequip.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.pelmevex.miniequip.R;

/**
 * Plays the alarm sound over and over until stopPlay.
 */
public class MySoundPool {
    private static MySoundPool instance;

    /**
     * At most one stream, on the alarm stream.
     */
    private final SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_ALARM, 0);
    private int soundId;
    private int streamId;
    private boolean playing;

    public static synchronized MySoundPool getInstance() {
        if (instance == null) {
            instance = new MySoundPool();
        }
        return instance;
    }

    private MySoundPool() {
        // A sound asked for before its sample is loaded starts once the load completes.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // SoundPool.play returns 0 when the sample is not ready, so streamId 0 with
                // playing set means an earlier play must be retried now; status 0 is a successful
                // load.
                if (playing && streamId == 0 && status == 0) {
                    streamId = pool.play(sampleId, 1, 1, 1, -1, 1);
                }
            }
        });
    }

    /** Loads the alarm sound once. */
    public void putSound(Context context) {
        if (soundId == 0) {
            soundId = soundPool.load(context, R.raw.alarm, 1);
        }
    }

    public void playSound() {
        playing = true;
        // Loop count -1 repeats until stopped.
        streamId = soundPool.play(soundId, 1, 1, 1, -1, 1);
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stopPlay() {
        playing = false;
        soundPool.stop(streamId);
        streamId = 0;
    }
}
