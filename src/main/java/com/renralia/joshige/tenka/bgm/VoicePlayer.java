/*
 * A single non-looping player for voices, which can also pick a random entry from a named
 * string-array resource and play it through startPlay.
 */
package com.renralia.joshige.tenka.bgm;

import com.renralia.joshige.tenka.App;

import java.util.Random;

/**
 * ボイスを再生するクラス(res/rawのリソースを名前で引き、一度だけ鳴らす)
 */
public class VoicePlayer extends SoundPlayer {
    private static final VoicePlayer instance = new VoicePlayer();

    private final Random random = new Random();

    private VoicePlayer() {
        super(false);
    }

    public static VoicePlayer getInstance() {
        return instance;
    }

    /**
     * string-array(listName)に並ぶボイス名から一つを選んで鳴らす。
     */
    public void startRandomPlay(String listName) {
        // getIdentifier gives zero when no array of that name exists in this package.
        int listId = App.getInstance().getResources().getIdentifier(
                listName, "array", App.getInstance().getPackageName());
        if (listId == 0) {
            return;
        }
        String[] names = App.getInstance().getResources().getStringArray(listId);
        if (names.length == 0) {
            return;
        }
        // Example: three names give nextInt(3) in 0 to 2, so each is picked with equal chance.
        startPlay(names[random.nextInt(names.length)]);
    }
}
