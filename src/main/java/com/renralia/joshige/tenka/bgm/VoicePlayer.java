package com.renralia.joshige.tenka.bgm;

import android.media.MediaPlayer;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.util.ResIdGetter;

import java.util.Random;

/**
 * ボイスを再生するクラス(res/rawのリソースを名前で引き、一度だけ鳴らす)
 */
public class VoicePlayer {
    private static final VoicePlayer instance = new VoicePlayer();

    private final Random random = new Random();
    private MediaPlayer player;
    private float volume = 1.0f;
    /** pause()で止めたときだけtrue。resume()はこのときだけ再開する */
    private boolean paused = false;

    public static VoicePlayer getInstance() {
        return instance;
    }

    /**
     * 鳴っているボイスを止め、指定のボイスを一度鳴らす。リソースが無ければ何も鳴らさない。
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
        paused = false;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    /**
     * string-array(listName)に並ぶボイス名から一つを選んで鳴らす。
     */
    public void startRandomPlay(String listName) {
        int listId = App.getInstance().getResources().getIdentifier(
                listName, "array", App.getInstance().getPackageName());
        if (listId == 0) {
            return;
        }
        String[] names = App.getInstance().getResources().getStringArray(listId);
        if (names.length == 0) {
            return;
        }
        startPlay(names[random.nextInt(names.length)]);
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
}
