package com.renralia.joshige.tenka.bgm;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.util.ResIdGetter;

/**
 * BGMを再生するクラス(res/rawのリソースを名前で引き、ループ再生する)
 */
public class BgmPlayer {
    private static final BgmPlayer instance = new BgmPlayer();

    /** フェードアウトで音量を下げる間隔(ms)と段数 */
    private static final int FADE_INTERVAL = 100;
    private static final int FADE_STEPS = 10;

    private MediaPlayer player;
    /** 設定された音量(フェードアウト中も変えない) */
    private float volume = 1.0f;
    /** pause()で止めたときだけtrue。resume()はこのときだけ再開する */
    private boolean paused = false;
    private int fadeStep;
    private Handler handler;

    public static BgmPlayer getInstance() {
        return instance;
    }

    /**
     * 再生中のBGMを止め、指定のBGMをループ再生する。リソースが無ければ何も鳴らさない。
     */
    public void startPlay(String name) {
        stopPlay();

        int resId = ResIdGetter.getBgmId(name);
        if (resId == 0) {
            return;
        }
        player = MediaPlayer.create(App.getInstance(), resId);
        if (player == null) {
            return;
        }
        player.setLooping(true);
        player.setVolume(volume, volume);
        player.start();
    }

    public void stopPlay() {
        if (handler != null) {
            handler.removeCallbacks(fadeOut);
        }
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
        paused = false;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    public void pause() {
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

    /**
     * 音量を段階的に下げ、無音になったところで停止する。
     */
    public void fadeOutStop() {
        if (player == null) {
            return;
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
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
            float level = volume * fadeStep / FADE_STEPS;
            player.setVolume(level, level);
            handler.postDelayed(this, FADE_INTERVAL);
        }
    };
}
