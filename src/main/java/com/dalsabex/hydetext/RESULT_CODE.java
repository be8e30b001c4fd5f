package com.dalsabex.hydetext;

/**
 * String constants naming results: refresh the room list locally or from the server, add a chat
 * room, verification succeeded or failed, and logout.
 */
class RESULT_CODE {
    public static final String REFRESH = "REFRESH_ROOM_LIST";
    public static final String REFRESH_SERVER = "REFRESH_ROOM_LIST_SERVER";
    public static final String NEW_CHAT = "ADD_CHAT_ROOM";
    public static final String LOGIN_CERT_SUCCESS = "VERIFY_SUCCEED";
    public static final String LOGIN_CERT_FAIL = "VERIFY_FAILED";
    public static final String LOGOUT = "LOGOUT";
}
