/*
 * Exercises MoviePlayerActivity under Robolectric by starting it with a movie path and three
 * boolean extras. Because no real media plays, each test then fires the VideoView's prepared,
 * completion and error listeners by hand. The checks cover the URI given to the video view,
 * whether a media controller is attached, where the activity goes when the movie ends, and that
 * the loading dialog closes on prepare or error. Each start builds a new activity, so one test can
 * compare two configurations side by side.
 */
package com.renralia.joshige.tenka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/**
 * MoviePlayerActivity plays the path it is given and goes on, or closes, when the movie ends.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerScreenTest {
    /**
     * An android.resource URI that names the raw opmv resource by its generated id; the activity
     * must pass it through to the VideoView unchanged.
     */
    private static final String PATH = "android.resource://com.renralia.joshige.tenka/" + R.raw.opmv;

    /**
     * Sets the four extras the tests vary and runs setup, which takes the activity through create,
     * start, resume and visible before the checks.
     */
    private MoviePlayerActivity start(boolean controller, boolean dialog, boolean launchNonmember) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MoviePlayerActivity.class)
                .putExtra("movie_path", PATH)
                .putExtra("visible_controller", controller)
                .putExtra("visible_dialog", dialog)
                .putExtra("launch_nonmember", launchNonmember);
        return Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup().get();
    }

    /**
     * The shadow records what the activity set on the VideoView: its URI and the listeners the
     * tests call directly.
     */
    private static ShadowVideoView video(MoviePlayerActivity activity) {
        return shadowOf((VideoView) activity.findViewById(R.id.videoView));
    }

    @Test
    public void playsThePathWithTheControllerWhenAsked() {
        MoviePlayerActivity shown = start(true, false, false);
        assertEquals(PATH, video(shown).getVideoURIString());
        // mMediaController is VideoView's private field, read through ReflectionHelpers because
        // there is no public getter. Non-null means a controller was attached, and a second
        // activity with the flag off must leave it null.
        assertNotNull(ReflectionHelpers.getField(shown.findViewById(R.id.videoView), "mMediaController"));
        assertNull(ReflectionHelpers.getField(start(false, false, false).findViewById(R.id.videoView), "mMediaController"));
    }

    @Test
    public void endGoesToTheNonmemberScreenOnlyWhenAsked() {
        MoviePlayerActivity toNonmember = start(false, false, true);
        // The completion listener is called directly with a fresh MediaPlayer, since the activity
        // reacts only to the callback and not to real playback.
        video(toNonmember).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertEquals(NonmemberActivity.class.getName(),
                shadowOf(toNonmember).getNextStartedActivity().getComponent().getClassName());
        // Both branches finish the player; only launch_nonmember adds the NonmemberActivity start.
        assertTrue(toNonmember.isFinishing());

        MoviePlayerActivity plain = start(false, false, false);
        video(plain).getOnCompletionListener().onCompletion(new MediaPlayer());
        assertNull(shadowOf(plain).getNextStartedActivity());
        assertTrue(plain.isFinishing());
    }

    @Test
    public void loadingDialogClosesOnPrepareOrError() throws Exception {
        MoviePlayerActivity prepared = start(false, true, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Gives every data source a 1000 ms duration with no preparation delay, so prepare on the
        // shadow player succeeds at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(prepared, Uri.parse(PATH));
        player.prepare();
        // The activity's prepared listener has to start the player it is handed; isPlaying
        // confirms that, alongside the dialog closing.
        video(prepared).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        assertFalse(dialog.isShowing());

        MoviePlayerActivity failed = start(false, true, false);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // On an error the listener must close the dialog and return false. By the MediaPlayer
        // contract, false means the error was not handled there.
        assertFalse(video(failed).getOnErrorListener().onError(new MediaPlayer(), 1, 0));
        assertFalse(dialog.isShowing());
    }
}
