package com.dalsabex.hydetext;

import java.util.ArrayList;

/**
 * Country information class to hold country information
 */
class COUNTRY_INFO {
    /**
     * Shared static lists. ActivityVerify refills authentications in place when it is non-null.
     */
    public static ArrayList<AUTHENTICATION> authentications; // for verification
    public static ArrayList<AREACODE> areacodes;

    public static ArrayList<AUTHENTICATION> fromCountries;
    public static ArrayList<AUTHENTICATION> toCountries;
}
