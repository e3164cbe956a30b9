/*
 * Sets the footer bar's background, either from an image entry loaded over the network or from a
 * bundled asset. It also holds helpers shared with FooterButtonSetter: the image URL built from an
 * entry, an asset decoder, and ImageLoadTask. ImageLoadTask loads a URL off the UI thread and
 * hands the bitmap back on the UI thread.
 */
package com.renralia.joshige.tenka.footer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.task.LoadFileTask;
import com.renralia.joshige.tenka.task.TaskExecutor;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets the footer's background.
 */
public class FooterBackgroundFactory {
    /** The default footer's background in the app's assets. */
    static final String ASSET_BACKGROUND = "footer/footer_background.png";

    private final WebviewActivity activity;

    public FooterBackgroundFactory(WebviewActivity activity) {
        this.activity = activity;
    }

    /**
     * backgroundImageInfo is FooterOrder's "background_image": one image entry
     * {"file_name", "update_at"}. The image is loaded from the image host in the background.
     */
    public void create(String backgroundImageInfo) throws Exception {
        FooterImageSetting setting = FooterImageSettingGen.get(backgroundImageInfo);
        // An entry without a file name keeps whatever background the footer already has.
        if (StringUtils.isEmpty(setting.getFileName())) {
            return;
        }

        // The view is looked up now, on the calling thread, and captured for the callback that
        // runs when the image arrives.
        final View menuBarLayout = activity.findViewById(R.id.menuBarLayout);
        TaskExecutor.execute(new ImageLoadTask() {
            @Override
            void onLoaded(Bitmap bitmap) {
                menuBarLayout.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
            }
        }, getImageUrl(setting));
    }

    public void setBackGroundFromAssets() throws Exception {
        activity.findViewById(R.id.menuBarLayout).setBackground(
                new BitmapDrawable(activity.getResources(), loadAsset(activity, ASSET_BACKGROUND)));
    }

    /**
     * The entry's URL on the image host with its update time as the cache-busting parameter.
     */
    static String getImageUrl(FooterImageSetting setting) {
        // The two strings are joined with nothing between them, so any separator must come from
        // getDatetimeParam.
        return setting.getFileName() + setting.getDatetimeParam();
    }

    static Bitmap loadAsset(WebviewActivity activity, String path) throws Exception {
        InputStream in = activity.getAssets().open(path);
        try {
            // decodeStream returns null for data it cannot decode. The stream is closed whether or
            // not decoding succeeds.
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Loads the image at a URL on a background thread and hands it to onLoaded on the UI thread.
     * An image that cannot be loaded leaves the view as it is.
     */
    static abstract class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... urls) {
            try {
                byte[] data = LoadFileTask.load(urls[0]);
                // Any exception thrown while loading or decoding returns null. decodeByteArray
                // also returns null for bytes that are not an image.
                return BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result skips onLoaded, so no subclass ever receives a null bitmap.
            if (bitmap != null) {
                onLoaded(bitmap);
            }
        }

        abstract void onLoaded(Bitmap bitmap);
    }
}
