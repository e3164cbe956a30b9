/*
 * Holds per-instance recovery data and app start data, and provides helpers for web requests. The
 * recovery fields and the app SNS ID start empty and are filled by Preference load calls that take
 * this helper. getUA and getAccessUrlForContents make such a call before reading the SNS ID. The
 * other methods are standalone helpers: query, link and flat-JSON string parsing; user-agent and
 * URL building from EnvironmentHelper values; regex keyword matching; and time checks for a
 * twice-daily popup reset and a 120-minute session limit.
 */
package com.renralia.joshige.tenka.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.renralia.joshige.tenka.App;
import com.renralia.joshige.tenka.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsgCommonHelper {
	Context mContext;
	String mDataRecoveryStatus = "";		// リカバリーステータス
	String mDataRecoveryConfirmStatus = "";// 汚染チェック判定結果
	String mDataRecoverySnsId = "";		// リカバリー時のSNS_ID
 	String mDataRecoveryConfirmResult = "";// 汚染チェック判定結果

	String mSnsId = "";						// アプリ側のSNS_ID
	String mAppStartTime = "";
	
	private static final int POP_UP_BANNER_FIRST_RESET = 4;  // アプリでの1回目のリセット時
	private static final int POP_UP_BANNER_SECOND_RESET = 16;// アプリでの2回目のリセット時

	
	public JsgCommonHelper(Context context) {
		mContext = context;
	}

	/**
	 * Clears only the three recovery fields; mDataRecoveryConfirmResult and the app start data are
	 * left as they are.
	 */
	public void init() {
		mDataRecoveryStatus = "";
		mDataRecoveryConfirmStatus = "";
		mDataRecoverySnsId = "";
	}

	private void appStartDataInit() {
		mSnsId = "";
		mAppStartTime = "";
	}
	
	public String getStatus() {
		return mDataRecoveryStatus;
	}

	public String getConfirmStatus() {
		return mDataRecoveryConfirmStatus;
	}

	public String getRecoverySnsId() {
		return mDataRecoverySnsId;
	}

	public String getAppSnsId() {
		return mSnsId;
	}

	public String getSiteUrl() {
		return App.getEnvironmentHelper().getSiteUrl();
	}

	public String getAppStartTime() {
		return mAppStartTime;
	}

	public void setAppSnsId(String snsId) {
		mSnsId = snsId;
	}

	public void setAppStartTime(String appStartTime) {
		mAppStartTime = appStartTime;
	}

	public void setStatus(String status) {
		mDataRecoveryStatus =  status;
	}

	public void setConfirmStatus(String status) {
		mDataRecoveryConfirmStatus = status;
	}
	
	public void setRecoverySnsId(String snsId) {
		mDataRecoverySnsId =  snsId;
	}

	/**
	 * Drops the first character of parameter (expected to be "?"), then looks for a "key=" pair,
	 * taking the first match when "&" separates pairs. Example: "?a=1&b=2" with key "b" gives "2",
	 * and an absent key gives "". An empty parameter makes substring(1) throw.
	 */
	public String get_parameter( String parameter, String key ){
		String formed_value = "";
		//区切り文字"&"があるかどうかを確認
		int amp_num = parameter.split("&").length - 1;
		String get_parameter = parameter.substring(1);// 先頭の？を削除
		if(amp_num == 0){
			// 区切り無し
			if(get_parameter.startsWith(key + "=")){
				// 指定キーあり
				formed_value = get_parameter.replace(key + "=", "");
			}
		}else{
			//区切り文字で分解
			String[] parameters = get_parameter.split("&");
			for(int i = 0; i < parameters.length; i++){
				if(parameters[i].startsWith(key + "=")){
					formed_value = parameters[i].replace(key + "=", "");
					break;
				}
			}
		}
		return formed_value;
	}

	/**
	 * Treats json as a flat object: every brace and double quote is removed, the rest is split on
	 * ",", and pieces are matched on a "key:" prefix. The loop does not break, so the last match
	 * wins. Example: {"id":"5","n":"x"} becomes id:5,n:x, and key "n" yields "x".
	 */
	public String get_json_parameter(String json, String key){
		String formed_value = "";
		String jsonStr = json;
		try{
			jsonStr = jsonStr.replace("{", "");// 先頭の{を削除
			jsonStr = jsonStr.replace("}", "");// 最後の}を削除
			jsonStr = jsonStr.replaceAll("\"", "");// "を削除
		}catch (IllegalArgumentException e) {
			/// 何もしない
		}catch (Exception e) {
			throw new RuntimeException(e);
		}

		//区切り文字","があるかどうかを確認
		if(-1 == jsonStr.indexOf(',')){
			// 区切り無し
			if(jsonStr.startsWith(key + ":")){
				formed_value = jsonStr.substring(key.length()+1);
			}
		}else{
			//区切り文字で分解
			String[] parameters = jsonStr.split(",");
			for(int i = 0; i < parameters.length; i++){
				if(parameters[i].startsWith(key + ":")){
					formed_value = parameters[i].substring(key.length()+1);
				}
			}
		}

		return formed_value;
	}

	// UA Headder に加える文字列raw返却
	public String getUA(){
		// Loads the app start data into this helper before the SNS ID is read for the header.
		Preference.loadAppStartData(this);
		String AndroidVersion = Build.VERSION.RELEASE;
		String DeviceType = "Mobile";
		if(checkIsTablet()){
			DeviceType = "Tablet";
		}

		// The result begins with "; " so it can be appended to an existing user-agent. Each
		// segment is a name and value joined by "/", and the app ID comes from the current
		// environment.
		return "; Android " + AndroidVersion
				+ "; VoltageWebviewAndroid/" + getVersionCode()
				+ "; DeviceName/" + Build.MODEL
				+ "; DeviceType/" + DeviceType
				+ "; TelService/" + getTelephonyService()
				+ "; OpensocialOwnerId/" + this.getAppSnsId()
				+ "; AppId/" + App.getEnvironmentHelper().getAppId() + ";";
	}

	// バージョンコード取得
	public String getVersionCode(){
		// パッケージ名を指定して情報取得(バージョン情報も含む)
		PackageInfo packageInfo = null;
		// Stays 0, and is returned as "0", when the package lookup fails.
		int versionCode=0;

		PackageManager packageManager = mContext.getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(mContext.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			versionCode = packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return String.valueOf(versionCode);
	}

	// 電話キャリアを取得
	public String getTelephonyService(){
		// Maps the SIM operator code to one of three fixed carrier names; any other code, or a
		// missing telephony service, gives "unknown".
		String serviceName = "unknown";
		TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null && telephonyManager.getSimOperator().equals("44010")){
			serviceName = "docomo";
		}else if(telephonyManager != null && telephonyManager.getSimOperator().equals("44020")){
			serviceName = "softbank";
		}else if(telephonyManager != null && telephonyManager.getSimOperator().equals("44070")){
			serviceName = "au";
		}
		return serviceName;
	}
	
	/**
	 * Link 文字列の特定キーに該当する値を文字列で返却
	 *  同一キー複数ある場合先勝ち
	 *
	 * @param parameter 
	 *        link *例 "@app_id=xxxx@site_id=xxxx@is_debug=1"
	 * @param key 
	 *        取得したい値のKey *例 "app_id"
	 * @return
	 *        入力のKeyに対応する値
	 */
	public String get_link_value(String parameter, String key){
		// Parses like get_parameter but uses "@" as both the leading prefix and the separator, and
		// any "@" in key is removed first. Example: "@app_id=12@site_id=3" with key "@site_id"
		// splits into app_id=12 and site_id=3 and yields "3".
		String formed_value = "";
		key = key.replace("@", "");// 先頭の@を削除
		//区切り文字"@"があるかどうかを確認
		int amp_num = parameter.split("@").length - 1;
		String get_parameter = parameter.substring(1); // 先頭の"@"を削除
		if(amp_num == 0){
			// 区切り無し
			if(get_parameter.startsWith(key + "=")){
				// 指定キーあり
				formed_value = get_parameter.replace(key + "=", "");
			}
		}else{
			//区切り文字で分解
			String[] parameters = get_parameter.split("@");
			for(int i = 0; i < parameters.length; i++){
				if(parameters[i].startsWith(key + "=")){
					formed_value = parameters[i].replace(key + "=", "");
					break;
				}
			}
		}
		return formed_value;
	}
	
	/**
	 * Returns true (show) unless the stored read time falls after the most recent reset at 4:00 or
	 * 16:00 local time; the read time is epoch milliseconds kept as a string. Example: at 10:00
	 * the last reset is today's 4:00, so a read at 5:00 hides the banner and a read at 3:00 shows
	 * it. At 2:00 the last reset is yesterday's 16:00. An empty stored value counts as never read.
	 */
	public boolean checkPopupBannerRead(){
		boolean isPopupShow = true;
				
		// バナー表示時間の取得
		String popupReadTime = Preference.getPopupReadDate();
		// 空の場合は未表示とみなす
		if (!popupReadTime.equals("")) {
			// A stored value that is not numeric makes parseLong throw NumberFormatException.
			long readDate = Long.parseLong(popupReadTime);
			Date bannerReadDate = new Date();
			bannerReadDate.setTime(readDate);
			Calendar readDateCal = Calendar.getInstance();
			readDateCal.setTime(bannerReadDate);

			// 現在の時刻をCalendar型にセット
			Date dateNow = new Date();
			Calendar dateNowCal = Calendar.getInstance();
			dateNowCal.setTime(dateNow);

			// First Reset 時刻の時刻生成
			Calendar resetCal1 = Calendar.getInstance();
			resetCal1.set(dateNowCal.get(Calendar.YEAR),
	    				dateNowCal.get(Calendar.MONTH),
	    				dateNowCal.get(Calendar.DATE),
	    				POP_UP_BANNER_FIRST_RESET, 0, 0);

			// Second Reset 時刻の時刻生成
	    	Calendar resetCal2 = Calendar.getInstance();
	    	resetCal2.set(dateNowCal.get(Calendar.YEAR),
	    				dateNowCal.get(Calendar.MONTH),
	    				dateNowCal.get(Calendar.DATE),
	    				POP_UP_BANNER_SECOND_RESET, 0, 0);

		    Calendar pastResetCal = Calendar.getInstance();
			// 現在時刻がFirstReset時刻より未来かつSecondResetより過去か
			// 現在時刻がSecondセット時刻より未来か
			if (dateNowCal.after(resetCal1) && dateNowCal.before(resetCal2)) {
				// 過去リセットは1回目のリセット時刻(4:00)
				pastResetCal = resetCal1;
			}else if(dateNowCal.before(resetCal1)){
				// 現在時刻がFirstReset時刻より過去の場合(0:00 ～ 3:59まで)
				// 過去リセットは前日2回目(16:00)のリセット
				// 前日のを取得するためresetCal2の時刻を-1日する
				resetCal2.add(Calendar.DAY_OF_MONTH, -1);
				pastResetCal = resetCal2;
			}else{
				// 過去リセットは2回目のリセット時刻(16:00)
				pastResetCal = resetCal2;
			}

			// バナー表示時間とPastResetを比較し
			// 直近のリセット後に表示済みであれば表示しない
			if(readDateCal.after(pastResetCal)){
				isPopupShow = false;
			}
		}

		return isPopupShow;
	}
	
	/**
	 * 利用しているデバイスがタブレットか否か
	 * @return true：タブレット、false：タブレットではない
	 */
	public boolean checkIsTablet(){
		final int SIZE_SMALLER_WIDTH_DP = 600;
		// 600dp is compared against the smallest screen width, so the result does not change when
		// the device rotates.
		return SIZE_SMALLER_WIDTH_DP <= mContext.getResources().getConfiguration().smallestScreenWidthDp;
	}

	/**
	 * GASへのアクセス先取得
	 * @param url GASへリクエストするコンテンツURL
	 * @return GASのID含んだURL
	 */
	public String getAccessUrlForJoshige(String url) {
		// Appends url to the current environment's joshige base URL without adding any separator.
		return App.getEnvironmentHelper().getJoshigeUrl() + url;
	}

	/**
	 * コンテンツサーバーへのアクセス先取得
	 * @param url GASへリクエストするコンテンツURL
	 * @return コンテンツサーバーのワードとcurrentTimeを加えたURL
	 */
	public String getAccessUrlForContents(String url) {

		String param_sns_id = "";
		// SNS_ID の取得
		if(url.equals(mContext.getString(R.string.bbs_url))){
			Preference.loadAppStartData(this);
			param_sns_id = this.getAppSnsId();
			url = url + param_sns_id;
		}

		String siteUrl = getSiteUrl();
		Date currentTime = new Date();
		SimpleDateFormat sFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		String timeStamp = sFormat.format(currentTime);

		// A "?" is always inserted before the timestamp parameter. Its name comes from the
		// site_param_timestamp resource, and its value is the local time as fourteen digits in
		// yyyyMMddHHmmss form.
		return siteUrl + url + "?" + mContext.getString(R.string.site_param_timestamp) + "=" + timeStamp;
	}

	/**
	 * 指定のキーワードリストのいずれかにpatternが一致するかを返す
	 *
	 * @param keyWordList
	 *        キーワードの文字列リスト
	 * @param pattern
	 *        判定対象文字列
	 * @return
	 *        true: キーワードリストにどれかに一致する文字列が含まれる
	 */
	public boolean checkKeyWordList(ArrayList<String> keyWordList, String pattern) {

		if (keyWordList == null) {
			return false;
		}

		// Entries are checked in order. An entry equal to "NULL", in any case, ends the search
		// with false, so keywords after it are never tried.
		for (String keyWord : keyWordList) {
			// マスタ側のPusu数が足りない場合"NULL"が設定され配列に格納されるため例外処理
			if (keyWord.equalsIgnoreCase("NULL")) {
				return false;
			}

			if (checkKeyword(keyWord, pattern)) {
				return true;
			}
		}

		// キーワードリストの文字列にどれか一致する文字列が無い場合
		return false;
	}

	/**
	 * 文字列を正規表現にマッチするかを返す
	 *
	 * @param keyWord
	 *            検索キーワード
	 * @param pattern
	 *            マッチング対象
	 * @return 正規表現にマッチする文字列を含む場合は<code>true</code>
	 */
	public boolean checkKeyword(String keyWord, String pattern) {

		// keyWord is compiled as a regular expression on every call, so regex metacharacters take
		// effect and an invalid pattern throws PatternSyntaxException. find matches anywhere
		// inside pattern.
		Pattern p = Pattern.compile(keyWord);
		Matcher m = p.matcher(pattern);

		return m.find();
	}

	/**
	 * SNSに依存しないTimeStampの取得
	 * フォーマット形式：yyyyMMddHHmmss
	 * @return TimeStamp
	 */
	public String getTimeStamp(){

		return getDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * 日時フォーマット形式の取得
	 * @param format フォーマット形式
	 * @return SimpleDateFormat
	 */
	public SimpleDateFormat getDateFormat(String format){
		// A new formatter is returned on each call. Locale.ENGLISH keeps the output independent of
		// the device locale.
		return new SimpleDateFormat(format, Locale.ENGLISH);
	}
	
	/**
	 * フォールドを検知する処理
	 * 引数には最終ホーム画面移動かゲーム画面起動かを時間(msec)で渡す
	 * 最終ホーム画面移動またはゲーム画面起動後、設定した時間を経過している場合は
     * trueを通知する.
     * 経過していなければfalseを通知する.
	 * @return フォールド処理が行われる場合はtrue
	 */
	public boolean isOverSessionTime(long setTime){
		boolean ret = false;

		// A setTime of 0 always gives false.
		if(setTime == 0){
			return ret;
		}

		// 前回時刻をCalendar型に変換
		Date pastDate = new Date(setTime);
		Calendar pastDateCal = Calendar.getInstance();
		pastDateCal.setTime(pastDate);

		// 前回時刻から設定時間足す
		pastDateCal.add(Calendar.MINUTE, 120);

		// 現在時刻を取得
		Date dateNow = new Date();
		Calendar dateNowCal = Calendar.getInstance();
		dateNowCal.setTime(dateNow);

		// 現在の時刻が前回の時間（+設定時間）よりも未来か
		if(dateNowCal.after(pastDateCal)){
			// フォールド
			ret = true;
		}
		return ret;
	}
}
