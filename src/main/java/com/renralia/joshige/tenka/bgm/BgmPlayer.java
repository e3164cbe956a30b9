package com.renralia.joshige.tenka.bgm;

/**
 * Plays the app's sounds (raw resources looked up by name).
 */
public class BgmPlayer {
    private static final BgmPlayer instance = new BgmPlayer();

    public static BgmPlayer getInstance() {
        return instance;
    }

    public void startPlay(String name) {
    }

    public void stopPlay() {
    }

    public void setVolume(float volume) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void fadeOutStop() {
    }
}
