/*
 * Collects the name of the preference file and the key strings kept in it: user id, verification,
 * passcode use, change and rescue modes, account number and balance, the country and area code
 * lists, the one-time help flag, an all flag, and the id of the last synced message.
 */
package com.dalsabex.hydetext;

class PREFERENCE {
	public static final String FILE_NAME					= "PREF_TEXTHYDE";

	public static final String USER_ID						= "USER_INFO_ID";
	public static final String VERIFICATION					= "VERIFICATION";
	public static final String PASSCODE_USE					= "PREF_PASSCODE_USE"; // 암호 사용 모드
	public static final String PASSCODE_CHANGE				= "PREF_PASSCODE_CHANGE"; // 암호 변경 시도 모드
	public static final String PASSCODE_RESCUE				= "PREF_PASSCODE_RESCUE"; // 암호 구제 모드
	public static final String ACCOUNT_PHONE_NUMBER 		= "PREF_ACCOUNT_PHONE_NUMBER";
	public static final String ACCOUNT_BALANCE 				= "PREF_ACCOUNT_BALANCE";

	public static final String COUNTRYCODE_FROM_LIST 		= "PREF_CONTRYCODE_FROM_LIST";
	public static final String AREACODE_FROM_LIST 			= "PREF_AREACODE_FROM_LIST";
	public static final String COUNTRYCODE_TO_LIST 			= "PREF_CONTRYCODE_TO_LIST";

	public static final String GENERAL_HELP 				= "PREF_GENERAL_HELP";	// 측면메뉴 도움말 1회 보기 모드
	public static final String ALL 							= "PREF_ALL";

	// push sync
	public static final String LAST_SYNC_MESSAGE_ID			= "LAST_SYNC_MESSAGE_ID";

}
