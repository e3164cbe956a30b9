package com.renralia.joshige.tenka.footer;

import com.renralia.joshige.tenka.WebviewActivity;
import java.util.ArrayList;

/**
 * Builds the footer's buttons.
 */
public class FooterButtonSetter {
    private final WebviewActivity activity;

    public FooterButtonSetter(WebviewActivity activity) {
        this.activity = activity;
    }

    public void createFooterForParams(ArrayList<String> params) throws Exception {
    }
}
