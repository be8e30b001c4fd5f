/*
 * Names the Intent extra keys that activities share for passing passcode, chat room, area-code
 * country, web view and picture detail values.
 */
package com.dalsabex.hydetext;

class ACTIVITY_EXTRA {
    public static final String CHANGE_PASSCODE = "CHANGE_PASSCODE";
    public static final String NEW_PASSCODE = "NEW_PASSCODE";
    public static final String CHAT_ROOM_TITLE = "CHAT_ROOM_TITLE";
    public static final String CHAT_ROOM_MY_NUM = "CHAT_ROOM_MY_NUM";
    public static final String AREACODE_COUNTRY_CODE = "AREACODE_COUNTRY_CODE";

    public static final String WEBVIEW_TITLE = "WEBVIEW_TITLE";
    public static final String WEBVIEW_URL = "WEBVIEW_URL";

    public static final String PICTURE_DETAIL = "PICTURE_DETAIL";
}
