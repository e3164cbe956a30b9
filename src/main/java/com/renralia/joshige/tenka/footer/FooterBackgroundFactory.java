package com.renralia.joshige.tenka.footer;

import com.renralia.joshige.tenka.WebviewActivity;

/**
 * Sets the footer's background.
 */
public class FooterBackgroundFactory {
    private final WebviewActivity activity;

    public FooterBackgroundFactory(WebviewActivity activity) {
        this.activity = activity;
    }

    public void create(String backgroundImageInfo) throws Exception {
    }

    public void setBackGroundFromAssets() throws Exception {
    }
}
