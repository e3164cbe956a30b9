/*
 * Acts as the base of the app's screens: it registers each activity with App, sets up the
 * notification channel, and controls the shared BGM, sound-effect and voice players. A static
 * flag, isMyActivity, is set true in onCreate and onResume and cleared at the end of onPause. When
 * one app screen replaces another, the new one resumes before the old one's onStop and onDestroy
 * run, so isMe() is true there and the audio keeps playing. When the app goes to the background,
 * no screen sets the flag again, so onStop pauses the audio and calls ResourceInfoIO.remove.
 */
package com.renralia.joshige.tenka;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.Bundle;
import android.os.PowerManager;

import com.renralia.joshige.tenka.bgm.BgmPlayer;
import com.renralia.joshige.tenka.bgm.SePlayer;
import com.renralia.joshige.tenka.bgm.VoicePlayer;
import com.renralia.joshige.tenka.download.resource.io.ResourceInfoIO;
import com.renralia.joshige.tenka.notification.NotificationSettings;
import com.renralia.joshige.tenka.util.JsgCommonHelper;

public class BaseActivity extends Activity {

    protected static boolean transfer = false;
    protected JsgCommonHelper mJoshigeCommonIf;

    /**
     * Static, so every activity that extends this class reads and writes the same value.
     */
    private static boolean isMyActivity = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isMyActivity = true;

        mJoshigeCommonIf = new JsgCommonHelper(this);

        App.setActivity(this);

        new NotificationSettings().setChannel(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        isMyActivity = true;

        // Audio resumes only while the screen is both unlocked and interactive; otherwise BGM and
        // voice are paused and the sound effect is stopped.
        boolean playSound = !(isDeviceLocked() || isDeviceAsleep());

        if (playSound) {
            BgmPlayer.getInstance().resume();
            VoicePlayer.getInstance().resume();
        } else {
            BgmPlayer.getInstance().pause();
            SePlayer.getInstance().stopPlay();
            VoicePlayer.getInstance().pause();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Audio is stopped only if no other app activity has set the flag since this one paused.
        if(!isMe()) {
            BgmPlayer.getInstance().stopPlay();
            SePlayer.getInstance().stopPlay();
            VoicePlayer.getInstance().stopPlay();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flag is read before it is cleared below, so this block runs only when the flag was
        // already false on entry.
        if(!isMe()) {
            BgmPlayer.getInstance().pause();
            SePlayer.getInstance().stopPlay();
            VoicePlayer.getInstance().pause();
            ResourceInfoIO.remove();
        }

        isMyActivity = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // By now this activity's onPause has cleared the flag, so the block runs unless another
        // app activity resumed in between.
        if(!isMe()) {
            BgmPlayer.getInstance().pause();
            SePlayer.getInstance().stopPlay();
            VoicePlayer.getInstance().pause();
            ResourceInfoIO.remove();
        }
    }

    /*
     * true:  an activity of this app is in the foreground
     * false: otherwise
     */
    public static boolean isMe() {
        return isMyActivity;
    }


    public static boolean getTransfer() {
        return transfer;
    }



    private static boolean isDeviceLocked() {
        KeyguardManager manager = (KeyguardManager) App.getInstance().getSystemService(KEYGUARD_SERVICE);
        // A missing KeyguardManager is treated as unlocked.
        if (manager == null) {
            return false;
        }

        return manager.isKeyguardLocked();
    }

    private static boolean isDeviceAsleep() {
        PowerManager manager = (PowerManager) App.getInstance().getSystemService(POWER_SERVICE);
        if (manager == null) {
            return false;
        }

        // A device that is not interactive counts as asleep.
        return !manager.isInteractive();
    }
}
