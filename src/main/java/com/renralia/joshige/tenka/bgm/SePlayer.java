package com.renralia.joshige.tenka.bgm;

/**
 * Plays the app's sounds (raw resources looked up by name).
 */
public class SePlayer {
    private static final SePlayer instance = new SePlayer();

    public static SePlayer getInstance() {
        return instance;
    }

    public void startPlay(String name) {
    }

    public void stopPlay() {
    }

    public void setVolume(float volume) {
    }

}
