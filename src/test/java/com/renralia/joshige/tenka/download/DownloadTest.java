/*
 * Tests downloading through WebviewActivity against a StandInServer that serves files from a
 * TemporaryFolder under "img". The page's ResourceDownload service is called through
 * connectWebService, and its answer is read back from the callback script the WebView evaluates.
 * The cache-clear button, ExtendedPlayMovieManager's use of movie_setting.json and the save_image
 * link into MediaStore are covered too. Server request counts show which files were fetched again.
 * ResourceInfoIO keeps static state, so tearDown calls remove() before the next test brings a new
 * application and files folder.
 */
package com.renralia.joshige.tenka.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.Await;
import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.download.resource.io.ResourceInfoIO;
import com.renralia.joshige.tenka.movie.ExtendedPlayMovieManager;
import com.renralia.joshige.tenka.util.Preference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;

import standin.server.StandInServer;

/**
 * Downloads and files: the page's ResourceDownload service, the cache-clear button, the movie
 * setting from the server and the save_image link.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The folder part of every resource path. The same path is requested from the server (with
     * "/img" in front) and passed to ResourceInfoIO.getFile to find the saved copy.
     */
    private static final String DIR = "/files/appli_downloads/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInServer server;
    private ActivityController<WebviewActivity> controller;
    private WebView webView;
    /**
     * Gives each download its own callback name, so a wait cannot be satisfied by an earlier
     * call's answer.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(tmp.getRoot());
    }

    @After
    public void tearDown() {
        server.stop();
        // Statics outlive the test's application; the next test gets a new files folder.
        ResourceInfoIO.remove();
    }

    private void serve(String path, String text) throws Exception {
        // Served files live under tmp/img, so serve("/x") is fetched as "/img/x"; requests() adds
        // the same prefix.
        File file = new File(tmp.getRoot(), "img" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private int requests(String path) {
        return server.getRequests("/img" + path).size();
    }

    private void open() {
        Preference.saveCallbackUrl("http://localhost:18765/site/start");
        controller = Robolectric.buildActivity(WebviewActivity.class).setup();
        webView = controller.get().findViewById(R.id.webView);
        ShadowLooper.idleMainLooper();
    }

    /** Calls ResourceDownload from the page and returns the data the page's callback gets. */
    private String download(String fileList) throws Exception {
        // For example, the third download in a test uses callback "cb3".
        final String callback = "cb" + (++calls);
        // The params JSON is {"fileList": [...]}, URL-encoded as a whole.
        String url = "tenka-api://ResourceDownload?params="
                + URLEncoder.encode("{\"fileList\":" + fileList + "}", "UTF-8") + "&callback=" + callback;
        ((WebviewActivity.connectWebService) shadowOf(webView).getJavascriptInterface("connectWebService")).accessWebService(url);
        // The answer is not there when accessWebService returns, so this polls until the last
        // evaluated script is a call to this callback.
        Await.until(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(callback + "("));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Keeps the text from "data": to the end, for example "\"data\":[{\"status\":0}]})", so
        // tests compare only the status part.
        return js.substring(js.indexOf("\"data\":"));
    }

    private static String entry(String name, long version) {
        // For example, entry("a.txt", 1) gives
        // {"path":"/files/appli_downloads/a.txt","version":1}.
        return "{\"path\":\"" + DIR + name + "\",\"version\":" + version + "}";
    }

    private static String saved(String name) throws Exception {
        return new String(Files.readAllBytes(ResourceInfoIO.getFile(DIR + name).toPath()), "UTF-8");
    }

    @Test
    public void downloadsOnlyWhatTheManagementFileLacksOrHasOlder() throws Exception {
        serve(DIR + "a.txt", "A1");
        serve(DIR + "b.txt", "B1");
        open();
        String both = "[" + entry("a.txt", 1) + "," + entry("b.txt", 1) + "]";

        // Both files missing locally: both are fetched, the answer is status 0, and the served
        // text is saved.
        assertEquals("\"data\":[{\"status\":0}]})", download(both));
        assertEquals("A1", saved("a.txt"));
        assertEquals("B1", saved("b.txt"));

        // Leaving the foreground drops the record in memory; the file keeps it.
        controller.pause().stop();
        controller.restart().resume();
        assertEquals("\"data\":[{\"status\":0}]})", download(both));
        assertEquals(1, requests(DIR + "a.txt"));
        assertEquals(1, requests(DIR + "b.txt"));

        // Only b.txt is listed with a higher version (1 to 2), so only b.txt is fetched again and
        // its new text replaces the old.
        serve(DIR + "b.txt", "B2");
        assertEquals("\"data\":[{\"status\":0}]})", download("[" + entry("a.txt", 1) + "," + entry("b.txt", 2) + "]"));
        assertEquals(1, requests(DIR + "a.txt"));
        assertEquals(2, requests(DIR + "b.txt"));
        assertEquals("B2", saved("b.txt"));
    }

    @Test
    public void aFailedEntryAnswersOneAndSkipsTheRestAnEmptyListTwo() throws Exception {
        serve(DIR + "a.txt", "A1");
        open();

        // The missing file fails first, so the answer is status 1 and a.txt, listed after it, is
        // never requested; no empty file is left behind.
        assertEquals("\"data\":[{\"status\":1}]})", download("[" + entry("missing.txt", 1) + "," + entry("a.txt", 1) + "]"));
        assertEquals(0, requests(DIR + "a.txt"));
        assertFalse(ResourceInfoIO.getFile(DIR + "missing.txt").exists());
        // The failed file is not recorded, so it is tried again.
        assertEquals("\"data\":[{\"status\":1}]})", download("[" + entry("missing.txt", 1) + "]"));
        assertEquals(2, requests(DIR + "missing.txt"));

        // An empty fileList is answered with status 2.
        assertEquals("\"data\":[{\"status\":2}]})", download("[]"));
    }

    @Test
    public void cacheClearRemovesTheFilesAndTheirRecord() throws Exception {
        serve(DIR + "a.txt", "A1");
        open();
        download("[" + entry("a.txt", 1) + "]");
        assertTrue(ResourceInfoIO.getFile(DIR + "a.txt").exists());

        // The button only asks for confirmation; the files are removed when the positive button is
        // clicked.
        controller.get().findViewById(R.id.cacheClearButton).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        File folder = ResourceInfoIO.getFolder();
        // A removed folder and an empty folder are both accepted.
        assertTrue(!folder.exists() || folder.list().length == 0);
        download("[" + entry("a.txt", 1) + "]");
        // The record was cleared too, so a.txt is fetched a second time.
        assertEquals(2, requests(DIR + "a.txt"));
    }

    private Intent playFirstLoginMovie() throws Exception {
        // A plain Activity is enough to host ExtendedPlayMovieManager; the started intent is
        // polled because it comes later.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ExtendedPlayMovieManager(activity, true).playMovieWithServerSetting();
        final Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the intent so it can be returned once the wait
        // ends.
        Await.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void theFirstLoginMovieFollowsTheServedSettingElseTheFirstSeason() throws Exception {
        // The expected path is the movie_path string with the opmv resource id appended as text.
        String moviePath = App.getInstance().getString(R.string.movie_path) + R.raw.opmv;
        // With this served setting, the intent carries the opmv path and visible_controller true;
        // the server must be asked exactly once.
        serve(DIR + "movie_setting.json", "{\"movie_type\":2,\"visible_controller\":1}");
        Intent intent = playFirstLoginMovie();
        assertEquals(1, requests(DIR + "movie_setting.json"));
        assertEquals(moviePath, intent.getStringExtra("movie_path"));
        assertTrue(intent.getBooleanExtra("visible_controller", false));

        // With the setting file gone, the same path is used, and visible_controller is false.
        new File(tmp.getRoot(), "img" + DIR + "movie_setting.json").delete();
        intent = playFirstLoginMovie();
        assertEquals(moviePath, intent.getStringExtra("movie_path"));
        assertFalse(intent.getBooleanExtra("visible_controller", true));
    }

    @Test
    public void aSaveImageLinkStoresTheImageInPictures() throws Exception {
        serve("/pic.png", "PNGDATA");
        open();
        // The screen's own resolver numbers its first insert 1.
        ShadowContentResolver resolver = shadowOf(controller.get().getContentResolver());
        final ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Bytes written to the first row the screen inserts into the images table are captured in
        // stored.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), stored);

        // The link must be handled (true); the download and write happen later, so the test polls
        // until bytes arrive.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                App.getInstance().getString(R.string.link_key) + "@save_image=http://localhost:18765/img/pic.png"));
        Await.until(() -> stored.size() > 0);

        assertArrayEquals("PNGDATA".getBytes("UTF-8"), stored.toByteArray());
        // The insert must target the external images table with the file's name, its PNG type and
        // a Pictures/tenka relative path.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(Uri.parse("content://media/external/images/media"), resolver.getInsertStatements().get(0).getUri());
        assertEquals("pic.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("image/png", values.getAsString(MediaStore.Images.Media.MIME_TYPE));
        assertEquals("Pictures/tenka", values.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    }
}
