/*
 * A single non-looping player for sound effects; a new effect stops the one still playing.
 */
package com.renralia.joshige.tenka.bgm;

/**
 * SEを再生するクラス(res/rawのリソースを名前で引き、一度だけ鳴らす)
 */
public class SePlayer extends SoundPlayer {
    private static final SePlayer instance = new SePlayer();

    private SePlayer() {
        super(false);
    }

    public static SePlayer getInstance() {
        return instance;
    }
}
