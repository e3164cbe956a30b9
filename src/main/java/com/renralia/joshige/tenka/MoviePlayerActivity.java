/*
 * Plays the movie whose URI comes in the "movie_path" extra on a black full-screen layout.
 * Optional extras control a media controller (also shown when debug_flag is "1"), a loading
 * dialog, and whether NonmemberActivity opens afterwards. The loading dialog is closed when the
 * video is prepared, on a playback error, or on destroy, whichever comes first. Playback starts
 * only in the prepared callback.
 */
package com.renralia.joshige.tenka;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.renralia.joshige.tenka.bgm.BgmPlayer;
import com.renralia.joshige.tenka.dialog.progress.LoadingProgressDialog;

public class MoviePlayerActivity extends BaseActivity{

    VideoView video;

    private LoadingProgressDialog dialog =null;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        setContentView(R.layout.activity_movieplayer);

        RelativeLayout layout = findViewById(R.id.moviePlayer);
        layout.setBackgroundColor(0xFF000000);

        video = findViewById(R.id.videoView);

        Intent intent = getIntent();
        String moviePath = intent.getStringExtra("movie_path");
        // Each boolean extra defaults to false when the intent does not carry it.
        final boolean visibleController = intent.getBooleanExtra("visible_controller", false);
        boolean visibleDialog = intent.getBooleanExtra("visible_dialog", false);
        final boolean launchNonmember = intent.getBooleanExtra("launch_nonmember", false);

        Uri uri = Uri.parse(moviePath);
        video.setVideoURI(uri);


        if (visibleController || getString(R.string.debug_flag).equals("1")) {
            video.setMediaController(new MediaController(this));
        }

        if (visibleDialog)
        {
            dialog = new LoadingProgressDialog(this);
            dialog.show();
        }

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // The dialog closes before playback starts, so it never covers the running video.
                cancelLoadingDialog();
                mp.start();
            }
        });

        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // With launch_nonmember set, the finished movie leads to NonmemberActivity;
                // otherwise finishing returns to whatever screen lies below.
                if(launchNonmember)
                {
                    Intent nonmemberIntent = new Intent(MoviePlayerActivity.this, NonmemberActivity.class);
                    MoviePlayerActivity.this.startActivity(nonmemberIntent);
                    MoviePlayerActivity.this.finish();
                }
                else
                {
                    MoviePlayerActivity.this.finish();
                }
            }
        });

        video.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
            {
                cancelLoadingDialog();

                // Returning false leaves the error to VideoView's default handling, which under
                // the MediaPlayer contract leads on to the completion listener.
                return false;
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // BGMの音止める
        BgmPlayer.getInstance().pause();
        // Clears WebviewActivity.startNotify on each resume.
        WebviewActivity.startNotify = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoadingDialog();
    }

    /**
     * ローディングダイアログをキャンセルする
     */
    private void cancelLoadingDialog() {
        /* ローディングダイアログ */
        if(dialog == null)
        {
            // The dialog may already be gone, or may never have been created when visible_dialog
            // was false.
            return;
        }
        if(dialog.isShowing())
        {
            dialog.cancel();
        }
        // Cleared so that the later calls from the error path or onDestroy do nothing.
        dialog = null;
    }
}
