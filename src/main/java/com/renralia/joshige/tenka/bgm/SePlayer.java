package com.renralia.joshige.tenka.bgm;

import android.media.MediaPlayer;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.util.ResIdGetter;

/**
 * SEを再生するクラス(res/rawのリソースを名前で引き、一度だけ鳴らす)
 */
public class SePlayer {
    private static final SePlayer instance = new SePlayer();

    private MediaPlayer player;
    private float volume = 1.0f;

    public static SePlayer getInstance() {
        return instance;
    }

    /**
     * 鳴っているSEを止め、指定のSEを一度鳴らす。リソースが無ければ何も鳴らさない。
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
        player.setVolume(volume, volume);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (player == mp) {
                    stopPlay();
                }
            }
        });
        player.start();
    }

    public void stopPlay() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

}
