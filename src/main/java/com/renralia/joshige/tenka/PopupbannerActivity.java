package com.renralia.joshige.tenka;

/**
 * Shows the popup banners.
 */
public class PopupbannerActivity extends BaseActivity {
}
