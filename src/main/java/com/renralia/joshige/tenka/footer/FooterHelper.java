package com.renralia.joshige.tenka.footer;

import com.renralia.joshige.tenka.WebviewActivity;
import java.util.ArrayList;

/**
 * Shows the footer and enables its buttons by name.
 */
public class FooterHelper {
    private final WebviewActivity activity;

    public FooterHelper(WebviewActivity activity) {
        this.activity = activity;
    }

    public void setFooter(FooterType footerType) throws Exception {
    }

    public void setAllbuttonEnable(ArrayList<String> params, boolean enabled) throws Exception {
    }

    public boolean isButtonEnabled(ArrayList<String> params, String name) throws Exception {
        return true;
    }

    public void setButtonEnabled(ArrayList<String> params, boolean enabled, String name) throws Exception {
    }

    public void setAllButtonEnableForProgress(ArrayList<String> params) throws Exception {
    }
}
