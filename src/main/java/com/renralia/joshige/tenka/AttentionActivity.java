/*
 * Shows a notice screen whose single button drives the runtime permission requests, then fades the
 * button and background out and leaves. A tap runs permissionButton_OnClick, which asks for the
 * app permission set or, on API 33 and later, for POST_NOTIFICATIONS with request code 3; each
 * answer arrives in onRequestPermissionsResult, which either shows a result dialog, asks for the
 * notification permission, or calls startAnimation. The fade's end listener reads firstLogin,
 * loaded once in onCreate, to choose between the first-login movie and WebviewActivity. The touch
 * flag makes sure the fade and the move to the next screen start at most once.
 */
package com.renralia.joshige.tenka;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.renralia.joshige.common.permission.PermissionManager;
import com.renralia.joshige.tenka.bgm.BgmPlayer;
import com.renralia.joshige.tenka.movie.ExtendedPlayMovieManager;
import com.renralia.joshige.tenka.util.PermissionHelper;
import com.renralia.joshige.tenka.util.Preference;

public class AttentionActivity extends BaseActivity {
    private ImageButton permissionButton;
    private ImageView topBackground;
    AlphaAnimation anim_on = new AlphaAnimation(0, 1);
    /**
     * The same instance is started on both views so they fade in step, and its end listener
     * performs the navigation.
     */
    AlphaAnimation anim_off = new AlphaAnimation(1, 0);
    /**
     * Set by the first startAnimation call and never cleared, so later permission results cannot
     * restart the fade.
     */
    Boolean touch = false;
    /**
     * Read from Preference once in onCreate and used only when the fade ends.
     */
    private boolean firstLogin = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attention);

        BgmPlayer.getInstance().stopPlay();
        
        firstLogin = Preference.checkFirstLogin();

        permissionButton = findViewById(R.id.attentionButtonImage);
        topBackground    = findViewById(R.id.attentionImage);

        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled for 1000 ms so that quick repeated taps cannot open
                // overlapping permission dialogs; the Handler re-enables it on the thread that
                // created it.
                permissionButton.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionButton.setEnabled(true);
                    }
                }, 1000);
                permissionButton_OnClick();
            }
        });

        anim_off.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // On a first login the movie manager takes over the next screen, so this activity
                // only finishes; otherwise it opens WebviewActivity itself before finishing.
                if (firstLogin) {
                    // 初期起動時
                    new ExtendedPlayMovieManager(AttentionActivity.this, true).playMovieWithServerSetting();
                    finish();
                } else {
                    // 2回目以降は即Top画面へ遷移する
                    Intent intent = new Intent(AttentionActivity.this, WebviewActivity.class);
                    AttentionActivity.this.startActivity(intent);
                    AttentionActivity.this.finish();
                }
            }
        });
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * パーミッション要求結果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result for the main request code that PermissionHelper.isCheckPermissionGranted
        // accepts only gets the result dialog, and the flow stops until the button is tapped
        // again.
        if (requestCode == PermissionManager.getPermissionRequestCode()
                && PermissionHelper.isCheckPermissionGranted(grantResults, requestCode)) {
            PermissionManager.showDialogToRequestPermissionResult(this, requestCode, PermissionHelper.getArrayPermission(),
                    PermissionHelper.getPermissionText(), PermissionHelper.isCheckPermissionGranted(grantResults, requestCode));
        } else {
            // Below API 33 there is no notification permission to ask for, so any other result
            // starts the fade. From API 33 on, code 3 marks the notification request's own answer:
            // the main request's result (code other than 3) triggers the notification request, and
            // its result (code 3) starts the fade.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startAnimation();
            } else {
                if (requestCode == 3) {
                    startAnimation();
                } else {
                    PermissionManager.showDialogToRequestPermission(this, new String[]{
                            Manifest.permission.POST_NOTIFICATIONS}, 3);
                }
            }
        }
    }

    /**
     * ボタン処理
     */
    private void permissionButton_OnClick(){
        // When PermissionManager.isCheckPermission reports the app permission set, that set is
        // requested first; otherwise the flow goes straight to the notification request or the
        // fade, depending on the API level.
        if (PermissionManager.isCheckPermission(this, PermissionHelper.getArrayPermission())) {
            PermissionManager.showDialogToRequestPermission(this, PermissionHelper
                    .getArrayPermission(), PermissionManager.getPermissionRequestCode());

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionManager.showDialogToRequestPermission(this, new String[]{
                        Manifest.permission.POST_NOTIFICATIONS}, 3);
            } else {
                startAnimation();
            }
        }
    }

    private void startAnimation() {
        if(!touch) {
            touch = true;
            // A 1000 ms pause, then a 1000 ms fade. Fill-after keeps both views invisible until
            // the activity finishes in the end listener.
            anim_off.setStartOffset(1000);
            anim_off.setDuration(1000);
            anim_off.setFillAfter(true);
            anim_off.setFillEnabled(true);
            permissionButton.startAnimation(anim_off);
            topBackground.startAnimation(anim_off);
        }
    }
}
