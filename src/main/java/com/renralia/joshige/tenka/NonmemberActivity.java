/*
 * Shows the top screen for users who have not joined, plays bgm02, and loads the recovery data
 * whose status values decide the button layout. The start, restore and transfer buttons each
 * launch one service and set WebviewActivity.transfer first, true only for transfer. The static
 * isDisplayLock lets only one launch go ahead until the next onResume clears it. The back key is
 * swallowed so this screen cannot be closed with it, and any static dialogs are cancelled on
 * destroy.
 */
package com.renralia.joshige.tenka;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.renralia.joshige.tenka.bgm.BgmPlayer;
import com.renralia.joshige.tenka.dialog.alert.BaseAlertDialogs;
import com.renralia.joshige.tenka.dialog.progress.BaseProgressDialogs;
import com.renralia.joshige.tenka.service.GameStartService;
import com.renralia.joshige.tenka.service.RecoveryStartService;
import com.renralia.joshige.tenka.service.TransferStartService;
import com.renralia.joshige.tenka.util.Preference;
import com.renralia.joshige.tenka.util.ResIdGetter;

public class NonmemberActivity extends BaseActivity {
	/** Button */
	// start
	private ImageButton startButton;
	// transfer
	private ImageButton transferButton;
	// restore
	private ImageButton restoreButton;

	/**
	 * Static, so the lock holds across instances. A tap sets it before starting a service, and
	 * each onResume clears it, so further taps are ignored until the screen resumes.
	 */
	public static boolean isDisplayLock = false;

	/** Dialog */
	public static BaseAlertDialogs alertDialog;
	/**
	 * Static, so any code can reach the open dialogs; onDestroy cancels whichever is set.
	 */
	public static BaseProgressDialogs dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // BGMの再生
        BgmPlayer.getInstance().startPlay("bgm02");

		// The recovery data must be loaded before getStatus and getConfirmStatus are read.
		Preference.loadRecoveryData(mJoshigeCommonIf);
		String status=mJoshigeCommonIf.getStatus();
		String confirmStatus=mJoshigeCommonIf.getConfirmStatus();


		// Viewの設定
		setContentView(R.layout.activity_nonmembertop);

		// Button
		startButton = findViewById(R.id.nonmember_top_start_button);
		transferButton = findViewById(R.id.nonmember_top_transfer_button);
		restoreButton = findViewById(R.id.nonmember_top_restore_button);

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startButton_OnClick();
			}
		});

		transferButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transferButton_OnClick();
			}
		});

		restoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restoreButton_OnClick();
			}
		});

		// 初期状態
		if (status.equals("0") && !confirmStatus.equals("0")) {
			restoreButton.setVisibility(View.GONE);
			transferButton.setImageResource(ResIdGetter.toImgId("nonmember_top_transfer_button_only"));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// 通知音を止める
		WebviewActivity.startNotify = false;

		// Returning to this screen reopens the buttons for another attempt.
		isDisplayLock = false;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		//ProgressDialogをキャンセルする。
		if (dialog != null) {
			dialog.cancel();
		}

		if (alertDialog != null) {
			alertDialog.cancel();
		}

	}

	@Override
	public void onStop()
	{
		super.onStop();

	}

	private void startButton_OnClick() {
		// ロックの確認
		if (!isDisplayLock){
			// Transfer Flag
			WebviewActivity.transfer = false;
			// Lock
			isDisplayLock = true;
			// Start
			new GameStartService(this).execute();
		}
	}

	private void restoreButton_OnClick() {
		// ロックの確認
		if (!isDisplayLock){
			// Transfer Flag
			WebviewActivity.transfer = false;
			// Lock
			isDisplayLock = true;
			// Start
			new RecoveryStartService(this).execute();
		}
	}

	private void transferButton_OnClick() {
		// ロックの確認
		if (!isDisplayLock){
			// Transfer Flag
			WebviewActivity.transfer = true;
			// Lock
			isDisplayLock = true;
			// Start
			new TransferStartService(this).execute();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// アンドロイド端末の戻るキーを無効化
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			//TOP画面は終了しない
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
