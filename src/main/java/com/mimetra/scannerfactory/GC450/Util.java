package com.mimetra.scannerfactory.GC450;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.mimetra.scannerfactory.R;

import java.util.HashMap;

/**
 * Prompt sound and vibration of the GC450 driver. initSoundPool loads the scan prompt (raw/msg)
 * as sound 1.
 */
class Util {
    private static SoundPool soundPool;
    private static HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
    private static Context context;

    static void initSoundPool(Context context) {
        Util.context = context;
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundMap.put(1, soundPool.load(context, R.raw.msg, 1));
    }

    /**
     * Plays a loaded sound at the music volume; number is how often it repeats after the first
     * play.
     */
    static void play(int sound, int number) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        float volume = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC)
                / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(soundMap.get(sound), volume, volume, 1, number, 1f);
    }

    static void playVibrator(long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }
}
