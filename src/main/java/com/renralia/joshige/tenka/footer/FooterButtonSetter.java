/*
 * Builds the footer's buttons into menuBarLayout, either from the JSON items of a FooterOrder or
 * as the fixed default pair. Every button comes from addButton, which tags it with its name, gives
 * it an equal share of the bar and wires its click by name. Button images are set from assets at
 * once, or loaded in the background through FooterBackgroundFactory.ImageLoadTask.
 */
package com.renralia.joshige.tenka.footer;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.task.TaskExecutor;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Builds the footer's buttons. Each item of FooterOrder's "footer" is one JSON object:
 * {"name": NAME, "image": {"file_name", "update_at"}, "url_type": "joshige"|"site"|"top"|"recommend",
 * "id": ID, "sub_title": SEASON}. "back" goes back, "support" opens the support menu in the
 * season of its "sub_title" (WebviewActivity.setSupportType), any other name loads the page of UrlType "url_type" and "id".
 * Each button carries its name as its tag, so that FooterHelper finds it by name.
 */
public class FooterButtonSetter {
    static final String BACK = "back";
    static final String SUPPORT = "support";

    private static final String ASSET_BACK = "footer/footer_back.png";
    private static final String ASSET_SUPPORT = "footer/footer_support.png";

    private final WebviewActivity activity;
    private final LinearLayout menuBarLayout;

    public FooterButtonSetter(WebviewActivity activity) {
        this.activity = activity;
        this.menuBarLayout = activity.findViewById(R.id.menuBarLayout);
    }

    public void createFooterForParams(ArrayList<String> params) throws Exception {
        // Clearing first lets a new order replace the footer instead of adding to it.
        menuBarLayout.removeAllViews();

        for (String param : params) {
            JSONObject item = new JSONObject(param);
            // getString throws on an item without a name, which stops the loop; the buttons added
            // before it stay in the bar.
            String name = item.getString("name");

            if (SUPPORT.equals(name) && item.has("sub_title")) {
                // optInt gives 0 when sub_title is not a number.
                activity.setSupportType(item.optInt("sub_title"));
            }

            final ImageButton button = addButton(name, item.optString("url_type"), item.optString("id"));

            // The image is read after the button is added. An item without an image object
            // therefore throws here, ends the loop and leaves its button in the bar with no image.
            FooterImageSetting image = FooterImageSettingGen.get(item.getJSONObject("image").toString());
            if (!StringUtils.isEmpty(image.getFileName())) {
                TaskExecutor.execute(new FooterBackgroundFactory.ImageLoadTask() {
                    @Override
                    void onLoaded(Bitmap bitmap) {
                        button.setImageBitmap(bitmap);
                    }
                }, FooterBackgroundFactory.getImageUrl(image));
            }
        }
    }

    /**
     * The default footer of the joshige pages: back and support, their images from the app's assets.
     */
    void createDefaultFooter() throws Exception {
        menuBarLayout.removeAllViews();

        // Back and support never reach the url-type branch of the click handler, so an empty url
        // type and id are enough.
        addButton(BACK, "", "").setImageBitmap(FooterBackgroundFactory.loadAsset(activity, ASSET_BACK));
        addButton(SUPPORT, "", "").setImageBitmap(FooterBackgroundFactory.loadAsset(activity, ASSET_SUPPORT));
    }

    private ImageButton addButton(final String name, final String urlType, final String id) {
        ImageButton button = new ImageButton(activity);
        button.setTag(name);
        // Removing the background and padding lets the image fill the whole button under FIT_XY.
        button.setBackground(null);
        button.setPadding(0, 0, 0, 0);
        button.setScaleType(ImageView.ScaleType.FIT_XY);
        // A width of 0 with a weight of 1 gives each button an equal share: with four buttons,
        // each gets a quarter of the bar.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (BACK.equals(name)) {
                    activity.back();
                } else if (SUPPORT.equals(name)) {
                    activity.MenuButton_OnClick(activity.getSupportType());
                } else {
                    // The url type and id are captured when the button is built, and the URL is
                    // made from them on each click.
                    activity.loadUrl(UrlType.toEnum(urlType).getUrl(id));
                }
            }
        });

        menuBarLayout.addView(button);
        return button;
    }
}
