/*
 * Runs the launch logo screen. It picks the server environment, through a selector dialog when
 * debug_flag is "1", sets up the service check, loads the start data, draws the logo, and starts
 * an asynchronous fetch of the latest version. If an SNS id exists it checks the session first,
 * then fades the logo out. When the fade ends, it shows an update dialog or, by permission state,
 * opens the first-login movie, the popup banner, WebviewActivity or AttentionActivity.
 * latestAppVersionCode and updateAlertType are written by the fetch callback and read at fade end.
 */
package com.renralia.joshige.tenka;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renralia.joshige.common.adv.VLinkHelper;
import com.renralia.joshige.common.permission.PermissionManager;
import com.renralia.joshige.tenka.bgm.BgmPlayer;
import com.renralia.joshige.tenka.bgm.VoicePlayer;
import com.renralia.joshige.tenka.delegate.ActivityServiceDelegate;
import com.renralia.joshige.tenka.delegate.TaskDelegate;
import com.renralia.joshige.tenka.dialog.alert.ForceUpdateDialog;
import com.renralia.joshige.tenka.dialog.alert.OptionUpdateDialog;
import com.renralia.joshige.tenka.movie.ExtendedPlayMovieManager;
import com.renralia.joshige.tenka.service.AttentionService;
import com.renralia.joshige.tenka.task.CheckSessionTask;
import com.renralia.joshige.tenka.util.PermissionHelper;
import com.renralia.joshige.tenka.util.Preference;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

/*
 * ロゴ画面 
 */
public class LogoActivity extends BaseActivity {

	private ImageView image;

	/**
	 * Stays -1 until the version callback arrives; while it is -1, the fade-end test versionCode <
	 * latestAppVersionCode fails, so no update alert is shown.
	 */
	private int latestAppVersionCode = -1;
	/**
	 * Stays 0 if the package lookup fails.
	 */
	private int versionCode	= 0;
	private int updateAlertType = 1;
	/**
	 * Set when the user picks "later" in the optional update dialog, so the alert is not shown
	 * again on this screen.
	 */
	private boolean isLaterTap = false;
	private boolean isTaskFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// In debug builds continueOnCreate waits for a choice in the selector; otherwise
		// production is set and startup continues at once.
		if(getString(R.string.debug_flag).equals("1"))
		{
			showEnvironmentSelector();
		}
		else
		{
			App.getEnvironmentHelper().setProduction();
			continueOnCreate();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		cancelLoad();
	}

	@Override
	public void onStop() {
		super.onStop();
		cancelLoad();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * アプリケーション使用許諾が必要かチェックする。
	 */
	private boolean isPermitted() {
		return !PermissionManager.isCheckPermission(this, PermissionHelper.getArrayPermission());
	}

	/**
	 * 環境（本番／テスト）選択ダイアログ表示
	 */
	private void showEnvironmentSelector()
	{
		final String selectItems[] =
				{
						getString(R.string.tenka_production_environment),
						getString(R.string.tenka_test_environment),
						getString(R.string.joshige_pre_test_environment),
				};

		//選択肢を持つダイアログの作成
		AlertDialog.Builder dlg = new AlertDialog.Builder(LogoActivity.this);
		dlg.setTitle(R.string.environment_dialog_title);
		dlg.setItems(selectItems, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface di, int position)
			{
				// The positions follow the order of selectItems; continueOnCreate runs after any
				// choice.
				switch(position){
					case 0:
						// 本番環境。TENKA
						App.getEnvironmentHelper().setProduction();
						break;
					case 1:
						App.getEnvironmentHelper().setTest();
						break;
					case 2:
						App.getEnvironmentHelper().setJoshigePreTest();
						break;
				}

				continueOnCreate();
			}
		});
		// The dialog cannot be dismissed, because without a choice startup would never continue.
		dlg.setCancelable(false);//ダイアログ以外をクリックしても消えないようにする
		//作成＆表示
		dlg.create().show();
	}

	private void continueOnCreate()
	{
		App.getJsgServiceCheck().initJsgServiceCheck(App.getEnvironmentHelper().getAppId(), this.getResources().getDrawable(R.drawable.icon_push), App.getEnvironmentHelper().isDebugForJsgServiceCheck());
		// The service check must be initialised with the chosen environment's app id before the
		// forced check.
		App.getJsgServiceCheck().onceForceCheck();

		// プリファレンス読み込み
		if (StringUtils.isEmpty(mJoshigeCommonIf.getAppSnsId()))
		{
			Preference.loadAppStartData(mJoshigeCommonIf);
		}

		// BGMの音が鳴るのを抑止
		BgmPlayer.getInstance().stopPlay();

		// ロゴ画像の表示
		FrameLayout frame = new FrameLayout(this);
		this.setContentView(frame);

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
		image = new ImageView(LogoActivity.this);
		image.setImageBitmap(bitmap);
		image.setBackgroundColor(Color.rgb(255,255,255));
		frame.addView(image);

		// アプリバージョン取得
		PackageManager pm = getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		/**
		 * 最新のバージョン情報を取得する
		 */
		new AttentionService().execute(new ActivityServiceDelegate<HashMap<String, Integer>>() {
			@Override
			public void onCompleted(HashMap<String, Integer> list) {
				// The fetch runs alongside the session check and the fade. If it finishes after
				// the fade ends, its values are never used.
				latestAppVersionCode = list.get("version");
				updateAlertType = list.get("updateType");
				isTaskFinish = true;
			}
		});

		// With an SNS id the session is checked first; both paths then reach
		// onPermissionRequestComplete.
		if(!"".equals(mJoshigeCommonIf.getAppSnsId())) {
			// セッションを確認
			new CheckSessionTask(WebviewActivity.CALL_KIND_APP_START).execute(new TaskDelegate<Void>() {
				@Override
				public void onCompleted(Void result) {
					onPermissionRequestComplete();
				}

			});
		}
		else
		{
			onPermissionRequestComplete();
		}
	}

	/**
	 * Attentionページへの遷移を行う。
	 */
	private void startAttentionActivity(){
		AlphaAnimation anim = new AlphaAnimation(1, 0);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				/**
				 * アップデートアラートを表示する。
				 */
				if (versionCode < latestAppVersionCode && !isLaterTap && latestAppVersionCode != 0){
					showUpdateAlert();
				}
				else{
					checkPermission();
				}
			}
		});
		VoicePlayer.getInstance().startRandomPlay("list_for_voltage");
		// The logo waits 1000 ms and then fades over 2000 ms; fill-after keeps it hidden while the
		// next screen starts.
		anim.setStartOffset(1000);
		anim.setDuration(2000);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		image.startAnimation(anim);
	}

	/**
	 * 許諾リクエストが完了した時に呼び出される。
	 */
	private void onPermissionRequestComplete(){
		VLinkHelper.accessGetUniqueID();
		startAttentionActivity();
	}


	/**
	 * Attentionページへの遷移を判断するための許諾判定を行う。
	 */
	private void checkPermission(){
		// isPermitted is true when PermissionManager.isCheckPermission returns false.
		if(isPermitted()) {

			if (Preference.checkFirstLogin()) {
				// アプリの初回起動時は問答無用でFirstLoginの動画を表示する
				new ExtendedPlayMovieManager(this, true)
						.playMovieWithServerSetting();

				finish();

			} else {
				// バナーが出ている最中ならその画面に行く
				if(!Preference.getPopupIds().equals(""))
				{
					Intent intent = new Intent(LogoActivity.this, PopupbannerActivity.class);
					intent.putExtra("activity_name", "logo");
					LogoActivity.this.startActivity(intent);
					LogoActivity.this.finish();
				}
				else
				{
					// 2回目以降は即Top画面へ遷移する
					Intent intent = new Intent(LogoActivity.this, WebviewActivity.class);
					LogoActivity.this.startActivity(intent);
					LogoActivity.this.finish();
				}
			}
		} else {
			// 初回起動時もpermissionの許可を促すようにするが、その場合は動画再生へ遷移する
			Intent attentionIntent = new Intent(this, AttentionActivity.class);
			startActivity(attentionIntent);
			finish();
		}
	}

	/**
	 * アップデートアラートを表示する。
	 */
	public void showUpdateAlert(){
		// The type is compared against integer resources. The force types show ForceUpdateDialog
		// and go no further here. The "later" types continue through checkPermission only from the
		// negative button. Any other value continues at once.
		if (updateAlertType == getResources().getInteger(R.integer.update_all_force)
				|| updateAlertType == getResources().getInteger(R.integer.update_andro_force))
		{
			new ForceUpdateDialog(this).show();
		}
		else if (updateAlertType == getResources().getInteger(R.integer.update_all_later)
				|| updateAlertType == getResources().getInteger(R.integer.update_andro_later))
		{
			new OptionUpdateDialog(this){
				@Override
				protected void onClickNegativeButton()
				{
					isLaterTap = true;
					checkPermission();

				}
			}.show();
		}
		else
		{
			checkPermission();
		}
	}

	private void cancelLoad() {
	}
}
