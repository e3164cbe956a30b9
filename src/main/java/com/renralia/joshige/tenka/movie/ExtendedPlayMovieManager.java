/*
 * Chooses a movie from a server settings file and plays it through the base manager, translating a
 * season type into a movie resource id first.
 */
package com.renralia.joshige.tenka.movie;

import android.content.Context;

import com.renralia.joshige.tenka.delegate.TaskDelegate;
import com.renralia.joshige.tenka.task.LoadFileTask;
import com.renralia.joshige.tenka.util.SeasonType;

import org.json.JSONObject;

public class ExtendedPlayMovieManager extends PlayMovieManager {

    public ExtendedPlayMovieManager(Context context, boolean launchNonmember) {
        super(context, launchNonmember);
    }

    public void playMovieWithServerSetting() {
        new LoadFileTask().execute("/files/appli_downloads/movie_setting.json", new TaskDelegate<String>() {
            @Override
            public void onCompleted(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    int movieType = obj.getInt("movie_type");
                    // The controller shows only when the key is present and equals 1; a missing
                    // key is not an error, but a missing movie_type throws and leads to the catch.
                    boolean visibleController = (obj.has("visible_controller") && obj.getInt("visible_controller") == 1);
                    playMovie(movieType, visibleController);
                } catch (Exception e) {
                    // サーバエラーやサーバから設定JSONが取得できなかった場合は初回設定でムービー再生
                    playMovie(SeasonType.FIRST_SEASON.getType(), false);
                }
            }
        });
    }

    @Override
    public void playMovie(int seasonType, boolean visibleController) {
        super.playMovie(SeasonType.getMovieResourceId(seasonType), visibleController);
    }
}
