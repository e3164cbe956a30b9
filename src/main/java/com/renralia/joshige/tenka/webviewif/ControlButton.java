/*
 * Declares the footer-button and native-API operations a web screen offers to other classes, so
 * they can drive its buttons, loading state and footer parameters without depending on the
 * activity itself.
 */
package com.renralia.joshige.tenka.webviewif;

import android.widget.Button;
import org.json.JSONObject;
import java.util.ArrayList;

/**
 * What the web screen lets others do with its footer buttons and the page's native API.
 */
public interface ControlButton {
    void callNativeApi(String api_name, JSONObject params);

    void activeButton(boolean flag);

    void nonActiveButton(boolean isError);

    void setLoadingButton();

    boolean isButtonEnable(Button button);

    void setFooterParams(ArrayList<String> params);
}
