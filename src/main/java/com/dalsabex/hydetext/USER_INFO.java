/*
 * Process-wide static user state: credentials, contact email, coins, promotions, products, policy,
 * allocated numbers and message lists keyed by string.
 */
package com.dalsabex.hydetext;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

class USER_INFO {
    public static String id;
    public static String passcode;
    public static String number;   // user's device phone number
    public static String rescueEmail;
    public static String promotionTitle;
    public static Integer coins;
    public static ArrayList<Promotion> promotions;
    public static ArrayList<Product> products;
    public static JSONObject policy;
    public static ArrayList<NumberInfo> numbers; // user's allocated number
    public static HashMap<String, ArrayList<MessageInfo>> messages;
    /**
     * ParseReceiver passes this to FetchUserdata as the marker to fetch from.
     */
    public static String lastMessageId;
    public static String lastSyncedMessageId;
}
