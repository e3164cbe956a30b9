/*
 * Maps the recovery confirm status to an enum value, and returns the recovery SNS ID. Each call
 * builds a fresh JsgCommonHelper and reloads the recovery data from Preference into it before
 * reading.
 */
package com.renralia.joshige.tenka.util;

import com.renralia.joshige.tenka.App;

public enum ConfirmResult {
    	NODATA,
    	RECOVERY,	// リカバリー中
    	ERROR;		// エラー
	   
    // 状態取得　Preference　から　RecoveryData　load
    public static ConfirmResult getResult(){
    	JsgCommonHelper commonIf = new JsgCommonHelper(App.getInstance());
    	// RecoveryData　load
    	Preference.loadRecoveryData(commonIf);
    	String nowStatus = commonIf.getConfirmStatus();
    	// Only the exact strings "0" and "1" are recognised, and any other status value yields
    	// ERROR.
    	if (nowStatus.equals("0")) {
    		return RECOVERY;
    	} else 
    	if (nowStatus.equals("1")) {
        	return NODATA;
        } 
    	
    	return ERROR;
    }
    
    // リカバリーSNS_ID 取得
    public static String getRecoverySnsId(){
    	JsgCommonHelper commonIf = new JsgCommonHelper(App.getInstance());
    	// RecoveryData　load
		Preference.loadRecoveryData(commonIf);
		
		return commonIf.getRecoverySnsId();
    }
}
