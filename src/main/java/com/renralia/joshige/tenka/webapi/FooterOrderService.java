/*
 * Applies a footer layout to WebviewActivity. The constructor reads visible_flag, background_image
 * and the footer button list, and already passes that list to the activity. run then sets
 * visibility and, when the footer is visible, builds the background and buttons. Failures while
 * building are swallowed, so run reports completion on every path.
 */
package com.renralia.joshige.tenka.webapi;

import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.delegate.ServiceControlDelegate;
import com.renralia.joshige.tenka.footer.FooterBackgroundFactory;
import com.renralia.joshige.tenka.footer.FooterButtonSetter;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * フッター表示指示サービス
 *
 * @access public
 */
public class FooterOrderService extends BaseService {

    private boolean footerVisibleFlag = true;
    /**
     * Filled once in the constructor and reused by run, so the same list reaches both
     * setFooterParams and createFooterForParams.
     */
    ArrayList<String> footerParams = new ArrayList<String>();

    private String footerBackgroundImageInfo = "";


    public FooterOrderService(WebDTO dto, ServiceControlDelegate serviceControlDelegate) throws Exception {
        super(dto, serviceControlDelegate);
        this.setFooterParams(dto);
    }

    public void run() {

        WebviewActivity.getInstance().setFooterVisibility(this.footerVisibleFlag);

        if (!this.footerVisibleFlag) {

            // フッターを非表示にして終了
            this.onCompleted();
            return;
        }


        // An empty background_image skips creating a background, and creation errors are ignored.
        if (this.footerBackgroundImageInfo != null && this.footerBackgroundImageInfo.length() > 0) {

            FooterBackgroundFactory factory = new FooterBackgroundFactory(WebviewActivity.getInstance());
            try {
                factory.create(this.footerBackgroundImageInfo);

            } catch (Exception e) {}
        }


        FooterButtonSetter footerButtonSetter = new FooterButtonSetter(WebviewActivity.getInstance());
        try {
            footerButtonSetter.createFooterForParams(footerParams);

        } catch (Exception e) {
            e.printStackTrace();

        }

		/* コールバック */
        this.onCompleted();


    }

    private void setFooterParams(WebDTO dto) throws Exception {

        int nVisibleFlag = dto.getParams().getInt("visible_flag");
        // Any value other than 1, such as 0 or 2, hides the footer.
        this.footerVisibleFlag = nVisibleFlag == 1;

        this.footerBackgroundImageInfo = dto.getParams().getString("background_image");

        // footer is read as a string and parsed as JSON array text; each element is read with
        // getString and kept in its original order.
        JSONArray jsonArray = new JSONArray(dto.getParams().getString("footer"));
        // フッターボタンの並び順設定


        for(int i=0; i < jsonArray.length(); i++) {
            String footerItem = jsonArray.getString(i);
            footerParams.add(footerItem);
        }

        WebviewActivity.getInstance().setFooterParams(footerParams);
    }


}
