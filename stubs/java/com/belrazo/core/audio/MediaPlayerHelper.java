package com.belrazo.core.audio;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Stand-in for the core's audio player (com.belrazo.core.audio): plays one local audio file at a
 * time through android.media.MediaPlayer and reports its progress and end.
 */
public class MediaPlayerHelper {
    private static MediaPlayerHelper sInstance;

    private MediaPlayer player;
    private OnAudioPlayListener listener;

    public interface OnAudioPlayListener {
        void onPlayPositionChanged(float percent, float second);

        void onPlayCompleted();

        void showNormal();
    }

    public static synchronized MediaPlayerHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MediaPlayerHelper();
        }
        return sInstance;
    }

    public void setOnAudioPlayListener(OnAudioPlayListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return player != null;
    }

    public void playAudio(String path) {
        cleanUp();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            mp.prepare();
        } catch (Exception e) {
            mp.release();
            if (listener != null) {
                listener.showNormal();
            }
            return;
        }
        player = mp;
        mp.setOnCompletionListener(done -> {
            OnAudioPlayListener l = listener;
            cleanUp();
            if (l != null) {
                l.onPlayCompleted();
            }
        });
        mp.start();
        if (listener != null) {
            listener.onPlayPositionChanged(0f, 0f);
        }
    }

    /** Stops and releases the player. */
    public void cleanUp() {
        if (player != null) {
            player.release();
            player = null;
            if (listener != null) {
                listener.showNormal();
            }
        }
    }
}
