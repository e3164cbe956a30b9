/*
 * Runs entirely in doInBackground. It downloads the bytes with LoadFileTask.load, names the
 * picture after the URL's last path segment and guesses its MIME type from that name, then chooses
 * the storage route by SDK level. Any exception, from the download through the write, is printed
 * and dropped, and the caller gets no result or signal either way.
 */
package com.renralia.joshige.tenka.task;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.renralia.joshige.tenka.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Saves the image at a URL to the device's pictures, in Pictures/<app name>/ under the URL's file
 * name: through MediaStore from API 29, as a file (WRITE_EXTERNAL_STORAGE) before.
 */
public class SaveImageAsyncTask extends AsyncTask<Void, Void, Void> {
    private final Activity activity;
    private final String url;

    public SaveImageAsyncTask(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            byte[] data = LoadFileTask.load(url);
            String name = Uri.parse(url).getLastPathSegment();
            // The guess uses only the name's extension. A name with no known extension, such as
            // "photo", falls back to image/jpeg.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            if (mimeType == null) {
                mimeType = "image/jpeg";
            }
            // For example, Pictures/<app_name>. The same relative path serves as RELATIVE_PATH on
            // Q and later, and as a subdirectory of the storage root before Q.
            String folder = Environment.DIRECTORY_PICTURES + File.separator + activity.getString(R.string.app_name);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
                ContentResolver resolver = activity.getContentResolver();
                // MediaStore places the new row under RELATIVE_PATH, and the bytes are then
                // streamed into the URI it returns.
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                write(resolver.openOutputStream(uri), data);
            } else {
                File dir = new File(Environment.getExternalStorageDirectory(), folder);
                // The result of mkdirs is not checked. If the folder still does not exist, the
                // FileOutputStream throws and the save ends in the catch.
                dir.mkdirs();
                File file = new File(dir, name);
                write(new FileOutputStream(file), data);
                // Without this scan the file exists on disk but is not listed in the media
                // database until the system indexes it on its own.
                MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[]{mimeType}, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Closes the stream even when the write throws, so neither the MediaStore stream nor the file
     * handle stays open.
     */
    private static void write(OutputStream out, byte[] data) throws Exception {
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
