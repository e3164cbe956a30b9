package com.renralia.joshige.tenka.service;

import android.app.Activity;
import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.util.JsgCommonHelper;

/**
 * Starts the game for a new player.
 */
public class GameStartService extends BaseJsgStartService {

    public GameStartService(Activity activity) {
        this.context = activity;
        mJoshigeCommonIf = new JsgCommonHelper(App.getInstance());
    }

    @Override
    public void executeTask() {
    }
}
