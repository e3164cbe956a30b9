/*
 * Tests the BgmPlayer, SePlayer and VoicePlayer singletons as the screens and the page's services
 * drive them. ShadowMediaPlayer's create listener records every MediaPlayer made. player(name)
 * finds the newest one whose raw source matches a name, and the tests check its shadow state,
 * looping and left volume. Every sound reports a 1000 ms length, so idling the looper past that
 * ends one-shot sounds, and shorter idles show a fade in progress. setUp stops all three players
 * and resets their volumes before clearing the record, so nothing from an earlier test is found. A
 * StandInServer runs per test and is stopped afterwards.
 */
package com.renralia.joshige.tenka.bgm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.LogoActivity;
import com.renralia.joshige.tenka.NonmemberActivity;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.util.Preference;
import com.renralia.joshige.tenka.util.ResIdGetter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/**
 * The sound players, driven through the screens and the page's services.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    /**
     * Started on a fresh temporary folder in setUp and stopped in tearDown, so each test has its
     * own server.
     */
    private StandInServer server;
    /**
     * Filled in creation order by the create listener; player() searches it from the end.
     */
    private final List<MediaPlayer> created = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(Files.createTempDirectory("files").toFile());
        // every sound "lasts" 1 s under Robolectric
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> created.add(mp));
        // the players are singletons: clear what an earlier test left
        BgmPlayer.getInstance().stopPlay();
        SePlayer.getInstance().stopPlay();
        VoicePlayer.getInstance().stopPlay();
        // Volumes are put back to 1.0 because a volume set by one test would otherwise carry over
        // into the next through the singletons.
        BgmPlayer.getInstance().setVolume(1.0f);
        SePlayer.getInstance().setVolume(1.0f);
        VoicePlayer.getInstance().setVolume(1.0f);
        created.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The last player made for the raw sound of that name, or null. */
    private MediaPlayer player(String name) {
        // getBgmId is used for voice and SE names too; only the resulting raw resource id is
        // compared.
        int resId = ResIdGetter.getBgmId(name);
        // Searching backwards returns the newest player, which matters when the same sound is
        // played twice in one test.
        for (int i = created.size() - 1; i >= 0; i--) {
            if (shadowOf(created.get(i)).getSourceResId() == resId) {
                return created.get(i);
            }
        }
        return null;
    }

    private static State state(MediaPlayer mp) {
        return shadowOf(mp).getState();
    }

    /** The page's services, reached as the page reaches them: connectWebService. */
    private WebviewActivity.connectWebService openPage() {
        // Builds a WebviewActivity and takes the object it registered as the JavaScript interface
        // "connectWebService", so calls arrive as they would from the page.
        Preference.saveCallbackUrl("http://localhost:18765/site/start");
        WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        return (WebviewActivity.connectWebService) shadowOf(webView).getJavascriptInterface("connectWebService");
    }

    private static void call(WebviewActivity.connectWebService page, String service, String params) {
        page.accessWebService("tenka-api://" + service + "?params=" + Uri.encode(params) + "&callback=cb");
    }

    private static float volume(MediaPlayer mp) {
        // Only the left channel is read; the tests assume the player sets both channels alike.
        return shadowOf(mp).getLeftVolume();
    }

    private static void idle(int ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due, such as fade
        // steps and completion.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void nonmemberScreenStartsBgm02Looping() {
        // Opening the non-member screen alone is expected to start bgm02, looping.
        Robolectric.buildActivity(NonmemberActivity.class).setup();
        MediaPlayer bgm = player("bgm02");
        assertNotNull("no player for bgm02", bgm);
        assertEquals(State.STARTED, state(bgm));
        assertTrue(bgm.isLooping());
    }

    @Test
    public void logoPlaysOneVoiceOfTheList() {
        Robolectric.buildActivity(LogoActivity.class).setup();
        // Either voice01 or voice02 is accepted, because the logo may play either one; the voice
        // must not loop.
        MediaPlayer voice = player("voice01") != null ? player("voice01") : player("voice02");
        assertNotNull("the logo played no voice of list_for_voltage", voice);
        assertEquals(State.STARTED, state(voice));
        assertTrue(!voice.isLooping());
    }

    @Test
    public void leavingPausesBgmAndVoiceAndStopsSe_returningResumesThem() {
        ActivityController<NonmemberActivity> screen =
                Robolectric.buildActivity(NonmemberActivity.class).setup();
        // The SE player is given voice02 only as a sound to play; player() tells the sounds apart
        // by resource id, not by player.
        VoicePlayer.getInstance().startPlay("voice01");
        SePlayer.getInstance().startPlay("voice02");
        MediaPlayer bgm = player("bgm02"), voice = player("voice01"), se = player("voice02");

        // Leaving the screen pauses BGM and voice but releases the SE player (END), so only BGM
        // and voice resume when the screen comes back.
        screen.pause().stop();
        assertEquals(State.PAUSED, state(bgm));
        assertEquals(State.PAUSED, state(voice));
        assertEquals(State.END, state(se));

        screen.restart().start().resume();
        assertEquals(State.STARTED, state(bgm));
        assertEquals(State.STARTED, state(voice));

        // coming back while the device is locked keeps them paused
        screen.pause().stop();
        // With the keyguard locked, resuming the screen leaves BGM and voice paused.
        KeyguardManager keyguard = (KeyguardManager) App.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        screen.restart().start().resume();
        assertEquals(State.PAUSED, state(bgm));
        assertEquals(State.PAUSED, state(voice));
    }

    @Test
    public void pagePlaysSetsVolumeAndStopsBgm() {
        WebviewActivity.connectWebService page = openPage();
        // A volume in the params is applied as given (0.5), and BGM loops.
        call(page, "BgmPlay", "{\"audioName\":\"bgm02\",\"volume\":0.5}");
        MediaPlayer first = player("bgm02");
        assertEquals(State.STARTED, state(first));
        assertTrue(first.isLooping());
        assertEquals(0.5f, volume(first), 0.001f);

        call(page, "BgmSetVolume", "{\"volume\":0.2}");
        assertEquals(0.2f, volume(first), 0.001f);

        // fadeOut false stops and releases the player at once (END).
        call(page, "BgmStop", "{\"fadeOut\":false}");
        assertEquals(State.END, state(first));

        // fade out (the default): quieter step by step, then stopped
        call(page, "BgmPlay", "{\"audioName\":\"bgm02\"}");
        MediaPlayer second = player("bgm02");
        assertEquals(0.6f, volume(second), 0.001f);
        // The default stop fades: after 500 ms the player still plays at a volume between 0 and
        // 0.6, and after a further 600 ms it has ended.
        call(page, "BgmStop", "{}");
        idle(500);
        assertEquals(State.STARTED, state(second));
        assertTrue(volume(second) > 0f && volume(second) < 0.6f);
        idle(600);
        assertEquals(State.END, state(second));

        // a later start plays at the volume set, not at the faded one
        BgmPlayer.getInstance().startPlay("bgm02");
        assertEquals(0.6f, volume(player("bgm02")), 0.001f);
    }

    @Test
    public void pagePlaysSeAndVoiceOnce() {
        WebviewActivity.connectWebService page = openPage();
        // SE takes the given volume of 0.4; neither SE nor voice loops.
        call(page, "SePlay", "{\"audioName\":\"voice01\",\"volume\":0.4}");
        call(page, "VoicePlay", "{\"audioName\":\"voice02\"}");
        MediaPlayer se = player("voice01"), voice = player("voice02");
        assertEquals(State.STARTED, state(se));
        assertEquals(0.4f, volume(se), 0.001f);
        assertEquals(State.STARTED, state(voice));
        assertTrue(!se.isLooping() && !voice.isLooping());

        // 1100 ms is past the 1000 ms length, so both one-shot players have completed and ended.
        idle(1100);
        assertEquals(State.END, state(se));
        assertEquals(State.END, state(voice));
    }

    @Test
    public void aNameWithNoSoundPlaysNothing() {
        WebviewActivity.connectWebService page = openPage();
        call(page, "BgmPlay", "{\"audioName\":\"bgm02\"}");
        MediaPlayer bgm = player("bgm02");
        // The count is taken after the real BGM starts. Unknown names must create no new player,
        // yet the unknown BgmPlay still ends the BGM that was playing.
        int before = created.size();
        call(page, "BgmPlay", "{\"audioName\":\"no_such_sound\"}");
        call(page, "SePlay", "{\"audioName\":\"no_such_sound\"}");
        call(page, "VoicePlay", "{\"audioName\":\"no_such_sound\"}");
        VoicePlayer.getInstance().startRandomPlay("no_such_list");
        assertEquals(before, created.size());
        assertEquals(State.END, state(bgm));
    }
}
