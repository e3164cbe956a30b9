/*
 * Plays a movie chosen by movie_type or by path through ExtendedPlayMovieManager, then answers
 * with a one-element JSON array that echoes movie_type and path. Parameters are read once in the
 * constructor, where any read error resets all three settings to their defaults.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;
import com.renralia.joshige.tenka.movie.ExtendedPlayMovieManager;
import com.renralia.joshige.tenka.util.SeasonType;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MoviePlayService extends BaseService{

    /**
     * 映像種別
     */
    private int seasonType = SeasonType.FIRST_SEASON.getType();

    /**
     * 映像パス
     */
    private String path = "";

    /**
     * 再生コントローラ表示フラグ
     */
    private boolean visibleController = true;



    public MoviePlayService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception{
        super(dto, serviceControlDelegate);

        this.setMovieSettings(dto);
    }

    public void run() {
        ExtendedPlayMovieManager extendedPlayMovieManager = new ExtendedPlayMovieManager(App.getActivity().getApplicationContext(), false);

        // A positive type wins over path: movie_type 2 with a path plays by type, and only a type
        // of 0 or below with a non-empty path plays by path.
        if (this.seasonType > 0) {
            // 映像種別指定で再生
            extendedPlayMovieManager.playMovie(this.seasonType, visibleController);
            this.onCompletedPlayMovie();

        } else if (!StringUtils.isEmpty(this.path)) {
            // パス指定で再生
            extendedPlayMovieManager.playMovieWithSpinner(this.path, visibleController);
            this.onCompletedPlayMovie();

        } else {
            // パラメータエラー
            this.onError(WebApiStatus.PARAM_ERROR);

        }
    }

    /*
     * 動画のパス、タイプを設定する
     */
    private void setMovieSettings(WebDTO dto) {
        try {
            // An absent movie_type becomes 0, overriding the FIRST_SEASON field default.
            this.seasonType = dto.getParams().has("movie_type") ? dto.getParams().getInt("movie_type") : 0;
            this.path = dto.getParams().has("path") ? dto.getParams().getString("path") : "";
            // The controller is shown when the key is absent or equals 1; for example,
            // visible_controller 0 hides it.
            this.visibleController = !dto.getParams().has("visible_controller") || dto.getParams().getInt("visible_controller") == 1;

        } catch (Exception e) {
            // After a read error the type falls back to FIRST_SEASON, which run treats as play by
            // type whenever that value is above 0.
            this.seasonType = SeasonType.FIRST_SEASON.getType();
            this.path = "";
            this.visibleController = true;

        }
    }

    private void onCompletedPlayMovie() {
        this.addParams(paramToJsonArray(new HashMap<String, Object>() {{
            put("movie_type", MoviePlayService.this.seasonType);
            put("path", MoviePlayService.this.path);
        }}));
        this.onCompleted();
    }

    private JSONArray paramToJsonArray(HashMap<String, Object> hashMap) {
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();

            for (Map.Entry<String, Object> map : hashMap.entrySet()) {
                jsonObject.put(map.getKey(), map.getValue());
            }
            jsonArray.put(jsonObject);

            return jsonArray;

        } catch (Exception e) {
            e.printStackTrace();
            // On a JSON error an empty array is added instead, and the call still completes.
            return new JSONArray();
        }
    }
}
