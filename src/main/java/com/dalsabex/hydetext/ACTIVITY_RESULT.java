/*
 * Names the string keys under which activities put result extras, such as the area code chosen in
 * ActivityAreacode, plus integer codes 0, 1 and 2 for loading an image, taking a picture and
 * sharing.
 */
package com.dalsabex.hydetext;

class ACTIVITY_RESULT {
    public static final String CERTIFICATION = "RESULT_CERT";
    public static final String SETTING = "RESULT_SETTING";
    public static final String CHAT_ROOM = "RESULT_CHAT";
    public static final String NEW_CHAT_ROOM = "RESULT_NEW_CHAT";
    public static final String SETTING_AREACODE = "RESULT_SETTING_AREACODE";
    public static final String NEW_CHAT_TO_NUMBER = "RESULT_NEW_CHAT_TO_NUMBER";

    public static int LOAD_IMAGE = 0;
    public static int TAKE_PICTURE = 1;
    public static int SHARE_ACTION = 2;
}
