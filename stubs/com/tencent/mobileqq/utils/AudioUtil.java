/* Stand-in for the host's sound helper: the ringer mode and playing a raw sound (not part of the plug-in). */
package com.tencent.mobileqq.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.tencent.qphone.base.util.BaseApplication;

public class AudioUtil {

    private static MediaPlayer player;

    /**
     * The ringer mode: 0 silent, 1 vibrate, 2 normal.
     */
    public static int a() {
        return ((AudioManager) BaseApplication.getContext().getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
    }

    /**
     * Plays the raw sound resource, stopping any sound still playing; false when it cannot be played.
     */
    public static synchronized boolean b(int rawRes, boolean loop) {
        b();
        player = MediaPlayer.create(BaseApplication.getContext(), rawRes);
        if (player == null) {
            return false;
        }
        player.setLooping(loop);
        player.start();
        return true;
    }

    public static boolean playSound(int rawRes, boolean loop) {
        return b(rawRes, loop);
    }

    public static synchronized void b() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
