/*
 * A single looping player whose fadeOutStop lowers the volume in steps posted on the main thread's
 * Handler and then stops. stopPlay removes any pending step, so a stopped or restarted track is
 * never faded.
 */
package com.renralia.joshige.tenka.bgm;

import android.os.Handler;
import android.os.Looper;

/**
 * BGMを再生するクラス(res/rawのリソースを名前で引き、ループ再生する)
 */
public class BgmPlayer extends SoundPlayer {
    private static final BgmPlayer instance = new BgmPlayer();

    /** フェードアウトで音量を下げる間隔(ms)と段数 */
    private static final int FADE_INTERVAL = 100;
    private static final int FADE_STEPS = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int fadeStep;

    private BgmPlayer() {
        super(true);
    }

    public static BgmPlayer getInstance() {
        return instance;
    }

    @Override
    public void stopPlay() {
        // Also reached from startPlay, so a new track is never touched by a fade still pending for
        // the old one.
        handler.removeCallbacks(fadeOut);
        super.stopPlay();
    }

    /**
     * 音量を段階的に下げ、無音になったところで停止する。設定された音量は変えない。
     */
    public void fadeOutStop() {
        // Nothing to fade when nothing is loaded.
        if (player == null) {
            return;
        }
        // Starting a fade again removes the earlier one so only one chain of steps runs.
        handler.removeCallbacks(fadeOut);
        fadeStep = FADE_STEPS;
        handler.postDelayed(fadeOut, FADE_INTERVAL);
    }

    private final Runnable fadeOut = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            fadeStep--;
            if (fadeStep <= 0) {
                stopPlay();
                return;
            }
            // Example with volume 0.8: the runs give 0.72, 0.64 and so on down to 0.08, and the
            // tenth run, about a second after the call, stops the player; volume itself never
            // changes, so the next track starts at 0.8.
            float level = volume * fadeStep / FADE_STEPS;
            player.setVolume(level, level);
            handler.postDelayed(this, FADE_INTERVAL);
        }
    };
}
