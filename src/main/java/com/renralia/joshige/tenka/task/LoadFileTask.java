/*
 * Fetches files from the image host. execute runs load on the thread pool through TaskExecutor and
 * decodes the bytes off the main thread. onPostExecute then hands the text to the delegate on the
 * main thread. getUrl and load are static so that other tasks, such as SaveImageAsyncTask,
 * download through the same code.
 */
package com.renralia.joshige.tenka.task;

import android.os.AsyncTask;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.delegate.TaskDelegate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a text file from the image/resource host. The delegate gets the text, or "" when the
 * file could not be had.
 */
public class LoadFileTask {
    public void execute(String path, final TaskDelegate<String> delegate) {
        TaskExecutor.execute(new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... paths) {
                try {
                    // Decodes with the charset named by the character_code string resource. An
                    // unknown charset name throws here and yields "" just as a network error does.
                    return new String(load(getUrl(paths[0])), App.getInstance().getString(R.string.character_code));
                } catch (Exception e) {
                    return "";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                delegate.onCompleted(result);
            }
        }, path);
    }

    /**
     * The URL of a path on the image/resource host: "/files/a.json" gives "<img_url>files/a.json".
     */
    public static String getUrl(String path) {
        // Drops one leading slash because the path is concatenated straight onto the base. So
        // "/a.txt" and "a.txt" give the same URL, while "//a.txt" keeps one slash.
        return App.getEnvironmentHelper().getImgUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    /**
     * Reads the whole body of a GET; an error status throws.
     */
    public static byte[] load(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Caching is turned off so each call asks the server again rather than reusing an
            // earlier response.
            conn.setUseCaches(false);
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int length;
                // Copies in 8 KB chunks until read returns -1 at end of stream. The whole body is
                // held in memory, so large files cost their full size.
                while ((length = in.read(buf)) > 0) {
                    out.write(buf, 0, length);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            // Runs after the stream is closed, and also when getInputStream throws for an error
            // status, so the connection is released on every path.
            conn.disconnect();
        }
    }
}
