/*
 * Skins the support menu popup of a WebviewActivity for one season. Each image resource name is
 * built from the season prefix returned by SeasonType.getTypeStr(type) followed by a base name.
 * ResIdGetter.toImgId turns that name into a drawable id, which is applied to the view with the
 * given id; the header also gets the season's background colour. setImages must run after the
 * activity's layout holding these ids has been set, because every view is looked up through
 * findViewById and a missing one would be null.
 */
package com.renralia.joshige.tenka.support;

import android.graphics.Color;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renralia.joshige.tenka.R;
import com.renralia.joshige.tenka.WebviewActivity;
import com.renralia.joshige.tenka.util.ResIdGetter;
import com.renralia.joshige.tenka.util.SeasonType;

public class SupportMenuSetter {
	private WebviewActivity webviewActivity;
	/**
	 * Season code handed to SeasonType for both the resource name prefix and the header colour.
	 */
	private int type;
	
	public SupportMenuSetter(WebviewActivity webviewActivity, int type) {
		this.webviewActivity = webviewActivity;
		this.type = type;
	}
	
	public void setImages() {
		setImageResourceOfImageView(R.id.menupopHeader, "menu_header");
		setBackgroundColorOfImageView(R.id.menupopHeader);
		setImageResourceOfImageButton(R.id.closeButton, "close_support");
		setImageResourceOfImageView(R.id.supportTopLine, "menu_line_side");
		setImageResourceOfImageView(R.id.supportUnderLine, "menu_line_side");
		setImageResourceOfImageButton(R.id.playButton, "icon_play");
		setImageResourceOfImageButton(R.id.localPushOnButton, "icon_on");
		setImageResourceOfImageButton(R.id.localPushOffButton, "icon_off");
		setImageResourceOfImageButton(R.id.reloadButton, "btn_reload");
		setImageResourceOfImageButton(R.id.cacheClearButton, "btn_cacheclear");
		setImageResourceOfImageView(R.id.menupopImageView, "menu_popup");
	}
	
	/**
	 * Prefix and imageName are joined with no separator, so imageName must match the end of the
	 * resource name exactly. The cast fails if the id belongs to something other than an
	 * ImageView.
	 */
	private void setImageResourceOfImageView(int viewId, String imageName) {
		((ImageView)webviewActivity.findViewById(viewId)).setImageResource(
				ResIdGetter.toImgId(SeasonType.getTypeStr(type) + imageName));
	}

	private void setImageResourceOfImageButton(int buttonId, String imageName) {
		((ImageButton)webviewActivity.findViewById(buttonId)).setImageResource(
				ResIdGetter.toImgId(SeasonType.getTypeStr(type) + imageName));
	}
	
	/**
	 * SeasonType.getColor must return a string Color.parseColor accepts, such as "#RRGGBB",
	 * otherwise parseColor throws IllegalArgumentException.
	 */
	private void setBackgroundColorOfImageView(int viewId) {
		webviewActivity.findViewById(viewId).setBackgroundColor(
				Color.parseColor(SeasonType.getColor(type)));
	}

}
