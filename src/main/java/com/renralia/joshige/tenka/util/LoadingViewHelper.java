/*
 * Shows and hides a full-screen loading layout with 100 ms fades and a looping frame animation.
 * The frame images and background colour depend on the season type. The frame loop runs on a
 * Handler that reposts itself every 200 ms until the hide fade ends. The hiding flag links show
 * and hide: isLoadingViewVisible ignores a layout that is fading out, and a show during that fade
 * prevents the pending removal. Both view IDs must exist in the activity's layout, because the
 * constructor looks them up once.
 */
package com.renralia.joshige.tenka.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.renralia.joshige.tenka.R;

/**
 * アプリのローディング画面を制御するクラス
 */
public class LoadingViewHelper {

    private GridLayout layout;
    private ImageView imageView;
    /**
     * Frames play in array order at 200 ms each, and repeated entries hold a frame longer. Here
     * the fourth image appears six times, so it stays for 1.2 s.
     */
    private int[] first_season_images = {
            R.drawable.first_season_loading_01, R.drawable.first_season_loading_02,
            R.drawable.first_season_loading_03, R.drawable.first_season_loading_04,
            R.drawable.first_season_loading_04, R.drawable.first_season_loading_04,
            R.drawable.first_season_loading_04, R.drawable.first_season_loading_04,
            R.drawable.first_season_loading_04
    };
    private final int[] second_season_images = {
            R.drawable.second_season_loading_01, R.drawable.second_season_loading_01,
            R.drawable.second_season_loading_02, R.drawable.second_season_loading_03,
            R.drawable.second_season_loading_04, R.drawable.second_season_loading_05,
            R.drawable.second_season_loading_06, R.drawable.second_season_loading_07,
            R.drawable.second_season_loading_08, R.drawable.second_season_loading_08,
            R.drawable.second_season_loading_08, R.drawable.second_season_loading_08,
            R.drawable.second_season_loading_08, R.drawable.second_season_loading_09,
            R.drawable.second_season_loading_10
    };

    private Handler handler;
    private Runnable runnable;
    // True from hideLoadingViewLayout until its fade ends, unless a show comes in between.
    private boolean hiding = false;

    public LoadingViewHelper(Activity activity){
        this.layout = activity.findViewById(R.id.loadingGridLayout);
        this.imageView = activity.findViewById(R.id.loadingImage);
    }

    public void showLoadingViewLayout(int seasonType) {
        // While the layout is visible, a second call changes neither the frames nor the color. A
        // call during the hide's fade shows the layout again.
        if(isLoadingViewVisible()) return;
        hiding = false;

        // シーズンによってFrameAnimationの画像を切り替える
        int[] images;
        if(seasonType == SeasonType.SECOND_SEASON.getType()){
            images = second_season_images;
            layout.setBackgroundColor(Color.rgb(133, 122, 201));
        }else{
            images = first_season_images;
            layout.setBackgroundColor(Color.rgb(246, 197, 247));
        }

        layout.setVisibility(View.VISIBLE);
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(100);
        layout.startAnimation(alpha);

        // startFrameAnimation does nothing while a loop already exists, so a show during a hide
        // fade keeps the frames from the earlier show.
        startFrameAnimation(images);
    }

    public void hideLoadingViewLayout() {
        //メインレイアウトをアルファアニメーションにより非表示
        hiding = true;

        // Starting this animation replaces any show fade still running on the layout.
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(100);
        alpha.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A show during the fade clears hiding, so the layout stays visible and the frame
                // loop keeps running.
                if (!hiding) return;
                stopFrameAnimation();
                layout.setVisibility(View.GONE);
            }
        });
        layout.startAnimation(alpha);
    }

    /**
     * ローディング画面が表示されているか否か
     * @return ローディング画面が表示されているかを通知するフラグ
     */
    public boolean isLoadingViewVisible(){
        // A layout fading out after hideLoadingViewLayout counts as hidden.
        return layout.getVisibility() == View.VISIBLE && !hiding;
    }

    private void startFrameAnimation(final int[] images){
        // Both fields are set and cleared together, so null means no loop is running.
        if(handler == null && runnable == null){
            handler = new Handler();
            runnable = new Runnable() {
                // This is the last valid index; count wraps to 0 after passing it, so the frames
                // repeat until stopFrameAnimation removes the callback.
                final int imagesSize = images.length - 1;
                int count = 0;

                @Override
                public void run() {
                    imageView.setImageResource(images[count]);
                    handler.postDelayed(this, 200);
                    if (imagesSize < ++count) {
                        count = 0;
                    }
                }
            };

            handler.post(runnable);
        }
    }

    private void stopFrameAnimation(){
        if(handler != null && runnable != null){
            handler.removeCallbacks(runnable);
            // Clearing both fields lets the next show start a new loop with that season's images.
            handler = null;
            runnable = null;
        }
    }
}
