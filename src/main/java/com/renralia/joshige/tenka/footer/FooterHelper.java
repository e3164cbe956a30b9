/*
 * Decides which pages get the default footer, and switches footer buttons on or off. Every call
 * looks up menuBarLayout again and finds buttons by their tag. It therefore works on whatever
 * buttons the bar holds at that moment, whether they came from createDefaultFooter or from a
 * page's order.
 */
package com.renralia.joshige.tenka.footer;

import android.view.View;
import android.widget.LinearLayout;

import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.WebviewActivity;

import java.util.ArrayList;

/**
 * Shows the footer and enables its buttons by name. The buttons are found by the name each
 * carries as its tag (FooterButtonSetter), so the default footer's buttons answer as well as those
 * of the last FooterOrder (params).
 */
public class FooterHelper {
    private final WebviewActivity activity;

    public FooterHelper(WebviewActivity activity) {
        this.activity = activity;
    }

    /**
     * The joshige pages (JSG, TRANSFER) get the default footer with its background from the app's
     * assets; on the other pages the page sets the footer (FooterOrder).
     */
    public void setFooter(FooterType footerType) throws Exception {
        // Any other type, including null, returns and leaves the footer unchanged.
        if (footerType != FooterType.JSG && footerType != FooterType.TRANSFER) {
            return;
        }

        // The background is set before the buttons. Both come from the assets, so nothing waits on
        // the network.
        new FooterBackgroundFactory(activity).setBackGroundFromAssets();
        new FooterButtonSetter(activity).createDefaultFooter();
    }

    public void setAllbuttonEnable(ArrayList<String> params, boolean enabled) throws Exception {
        LinearLayout menuBarLayout = getMenuBarLayout();
        for (int i = 0; i < menuBarLayout.getChildCount(); i++) {
            // Every child view of the bar is switched, not only the views that carry a name tag.
            menuBarLayout.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * A footer without a button of that name does not stop its job.
     */
    public boolean isButtonEnabled(ArrayList<String> params, String name) throws Exception {
        // findViewWithTag compares tags with equals, so name must match the button's name exactly.
        View button = getMenuBarLayout().findViewWithTag(name);
        return button == null || button.isEnabled();
    }

    public void setButtonEnabled(ArrayList<String> params, boolean enabled, String name) throws Exception {
        View button = getMenuBarLayout().findViewWithTag(name);
        // A name with no matching button is ignored.
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    /**
     * After a progress that ends without a page load, all the buttons work again.
     */
    public void setAllButtonEnableForProgress(ArrayList<String> params) throws Exception {
        setAllbuttonEnable(params, true);
    }

    private LinearLayout getMenuBarLayout() {
        return activity.findViewById(R.id.menuBarLayout);
    }
}
