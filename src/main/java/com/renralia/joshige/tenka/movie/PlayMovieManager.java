/*
 * Starts the movie player screen, passing a movie path and display options in the Intent extras.
 */
package com.renralia.joshige.tenka.movie;

import android.content.Context;
import android.content.Intent;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.MoviePlayerActivity;
import com.renralia.joshige.tenka.R;

public class PlayMovieManager {

    private Context context;
    private boolean launchNonmember;

    public PlayMovieManager(Context context, boolean launchNonmember) {
        this.context = context;
        this.launchNonmember = launchNonmember;
    }

    public void playMovie(int resourceId, boolean visibleController) {
        // The path is the movie_path string resource followed by the id in decimal; this route
        // never shows the spinner dialog.
        String moviePath = App.getInstance().getString(R.string.movie_path) + String.valueOf(resourceId);
        playMovie(moviePath, visibleController, false);
    }

    public void playMovieWithSpinner(String moviePath, boolean visibleController) {
        playMovie(moviePath, visibleController, true);
    }

    private void playMovie(String moviePath, boolean visibleController, boolean visibleDialog) {
        Intent intent = new Intent(context, MoviePlayerActivity.class);
        intent.putExtra("movie_path", moviePath);
        intent.putExtra("visible_controller", visibleController);
        intent.putExtra("visible_dialog", visibleDialog);
        intent.putExtra("launch_nonmember", launchNonmember);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context;
        // in nonmember mode the flag is left off, so the context passed in then has to be an
        // Activity.
        if (!launchNonmember) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
