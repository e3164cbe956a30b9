/*
 * Builds one HTML page with an image per stored popup id, shows it in a WebView, and on the close
 * button clears the stored ids and records the read time. The activity_name extra decides what
 * follows: from the logo it opens WebviewActivity, from anywhere else it only closes.
 */
package com.renralia.joshige.tenka;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.renralia.joshige.tenka.util.Preference;

/**
 * Shows the popup banners whose ids are stored (one image each on the image host, one under the
 * other). Closing marks them read; opened from the logo, it goes on to the game.
 */
public class PopupbannerActivity extends BaseActivity {

    private String activityName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popupbanner);

        // Null when the extra is absent, which counts as not from the logo.
        activityName = getIntent().getStringExtra("activity_name");

        StringBuilder html = new StringBuilder("<html><body style=\"margin:0\">");
        // Ids are comma separated; for example " 12, ,34" gives two images, 12.png and 34.png, and
        // the blank entry is skipped.
        for (String id : Preference.getPopupIds().split(",")) {
            if (!TextUtils.isEmpty(id.trim())) {
                // Each id is trimmed and URL-encoded before it is joined to the image host and
                // path, so spaces or symbols cannot break the src attribute.
                html.append("<img style=\"width:100%\" src=\"")
                        .append(App.getEnvironmentHelper().getImgUrl())
                        .append(getString(R.string.popup_banner_image_path))
                        .append(Uri.encode(id.trim()))
                        .append(".png\">");
            }
        }
        html.append("</body></html>");
        WebView webView = findViewById(R.id.popupbannerWebview);
        // The image host is the base URL, so the page loads as if it came from there.
        webView.loadDataWithBaseURL(App.getEnvironmentHelper().getImgUrl(), html.toString(), "text/html", "UTF-8", null);

        Button closeButton = findViewById(R.id.popupbannerCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

    private void close() {
        // 既読にする: checkPopupBannerRead reads the time as epoch milliseconds.
        Preference.savePopupIds("");
        Preference.savePopupReadDate(String.valueOf(System.currentTimeMillis()));

        // Any other opener only gets finish, which returns to the screen that started this one.
        if ("logo".equals(activityName)) {
            startActivity(new Intent(this, WebviewActivity.class));
        }
        finish();
    }
}
