/*
 * Builds a SoundPool for game sound effects that plays at most five streams at once, using the
 * Lollipop-era builder and audio attributes.
 */
package com.selvoro.g1enem.app;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;

public class SoundRecent {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoundPool initializeRecentAPISoundPool(SoundPool soundPool) {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        SoundPool.Builder builder = new SoundPool.Builder();
        builder.setMaxStreams(5);
        builder.setAudioAttributes(attrs);
        soundPool = builder.build();
        return soundPool;
    }
}
