/*
 * Holds at most one MediaPlayer per instance: startPlay always releases the current one before
 * creating the next, and stopPlay releases it. Volume and pause state live on the instance, so
 * setVolume also applies to later sounds.
 */
package com.renralia.joshige.tenka.bgm;

import android.media.MediaPlayer;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.util.ResIdGetter;

/**
 * 一つの音を再生するクラス(res/rawのリソースを名前で引く)。BGM・SE・ボイスの共通部分
 */
abstract class SoundPlayer {
    private final boolean looping;

    /**
     * Null whenever nothing is loaded; subclasses read it too.
     */
    protected MediaPlayer player;
    /** 設定された音量 */
    protected float volume = 1.0f;
    /** pause()で止めたときだけtrue。resume()はこのときだけ再開する */
    private boolean paused = false;

    SoundPlayer(boolean looping) {
        this.looping = looping;
    }

    /**
     * 鳴っている音を止め、指定の音を鳴らす。リソースが無ければ何も鳴らさない。
     */
    public void startPlay(String name) {
        stopPlay();

        // Zero means no resource of that name, and nothing plays.
        int resId = ResIdGetter.getBgmId(name);
        if (resId == 0) {
            return;
        }
        player = MediaPlayer.create(App.getInstance(), resId);
        // MediaPlayer.create returns null when the resource cannot be prepared.
        if (player == null) {
            return;
        }
        player.setVolume(volume, volume);
        player.setLooping(looping);
        if (!looping) {
            // Non-looping sounds release their player once they end, so it does not linger.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Only the current player is stopped, so a late completion cannot end a newer
                    // sound.
                    if (player == mp) {
                        stopPlay();
                    }
                }
            });
        }
        player.start();
    }

    public void stopPlay() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        // Reset so that resume after a stop does nothing.
        paused = false;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public void pause() {
        // Only a sound actually playing is marked paused, so resume never restarts one that had
        // finished or never started.
        if (player != null && player.isPlaying()) {
            player.pause();
            paused = true;
        }
    }

    public void resume() {
        if (player != null && paused) {
            player.start();
            paused = false;
        }
    }
}
