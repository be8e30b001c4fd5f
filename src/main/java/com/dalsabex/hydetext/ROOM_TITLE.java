package com.dalsabex.hydetext;

/**
 * String constants for room titles: a file name and a removal key.
 */
class ROOM_TITLE {
    public static final String FILE_NAME = "ROOM_TEXTHYDE";
    public static final String REMOVE = "ROOM_REMOVE";
}
