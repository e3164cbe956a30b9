package com.renralia.joshige.tenka.bgm;

/**
 * Plays the app's sounds (raw resources looked up by name).
 */
public class VoicePlayer {
    private static final VoicePlayer instance = new VoicePlayer();

    public static VoicePlayer getInstance() {
        return instance;
    }

    public void startPlay(String name) {
    }

    public void stopPlay() {
    }

    public void setVolume(float volume) {
    }

    public void startRandomPlay(String listName) {
    }

    public void pause() {
    }

    public void resume() {
    }
}
