package com.dalsabex.hydetext;

/**
 * Static fields describing the app bundle, device token, device model and operating system.
 * Nothing here gives them initial values.
 */
class USER_AGENT {
    public static String bundleName;
    public static String bundleVersion;
    public static String deviceToken;
    public static String model;
    public static String osName;
    public static String osVersion;
}
