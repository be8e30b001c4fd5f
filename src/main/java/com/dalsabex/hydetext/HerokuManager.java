/*
 * Wraps every call the app makes to its REST API and reports each result through
 * OnCompleteListener. Public methods check the shared USER_INFO and USER_AGENT state and their
 * arguments, then build a parameter map. Many of them sign the request with a token from
 * Native.instance().CreateToken, built over a millisecond timestamp plus request fields. The map
 * then goes to SendData (JSON body, POST or PUT) or GetData (GET with a query string). Both call
 * back with true only for an HTTP 200 or 301 whose JSON has "success": true. Media upload first
 * obtains an identity through InitAWS, setupAWS and RequestUploader (which uses the blocking
 * SyncData), then builds Cognito credentials that UploadMedia hands to an S3 TransferManager.
 */
package com.dalsabex.hydetext;

import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the upload identity, the credentials and a retry counter across calls; only
 * instance() is synchronized, and every request runs on the caller's thread and calls back before
 * returning.
 */
public class HerokuManager {

    private final static String TAG = "HerokuManager";

    // Define instance of singleton
    private static HerokuManager fSingleton = null;
    /**
     * Lazily filled by getUserAgent and then reused for every request; an empty string counts as
     * unset, so it is rebuilt until a non-empty value is stored.
     */
    private static String mUserAgent = null;
    /**
     * Read once at class load from the system property hydetext.baseurl, with a built-in default;
     * every endpoint is this value plus a path such as "/metadata" or "/user/{id}".
     */
    private static String mBaseURL = System.getProperty("hydetext.baseurl", "https://api.messaging.example/1");

    /**
     * Both are set only by RequestUploader from a successful response; InitAWS starts the setup
     * only while both are null, and setupAWS keeps requesting until neither is null.
     */
    private String uploadIdentityId;
    private String uploadIdentityToken;

    /**
     * Stays null until setupAWS has both identity values; UploadMedia tests it to decide whether
     * to run InitAWS first.
     */
    private CognitoCachingCredentialsProvider credentialsProvider;
    /**
     * Counts the 5-second retries in setupAWS; InitAWS resets it before each fresh setup, and
     * setupAWS resets it after giving up.
     */
    private int retryCount;
    OnCompleteListener mOnCompleteListener;

    // Callback delivering the result of a server request
    interface OnCompleteListener {
        /**
         * success is true only when the server answered 200 or 301 with "success": true, and
         * response then holds the parsed body; failures pass null, except offline checks and a
         * missing user in UploadMedia, which pass a small error object.
         */
        void onComplete(boolean success, JSONObject response);
    }

    /**
     * Creates the single instance under the class lock on first use. The thread policy is set on
     * every call because StrictMode policies are per thread, so each thread that fetches the
     * instance may then do network I/O directly without raising NetworkOnMainThreadException.
     */
    public static synchronized HerokuManager instance() {
        if (fSingleton == null) {
            fSingleton = new HerokuManager();
        }

        // Allow network calls on the calling thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        return fSingleton;
    }

    /**
     * A non-empty PREF_USER_AGENT preference wins. Otherwise the value is built from USER_AGENT
     * fields in the form name/version (model; osName osVersion), for example "app/2.1 (Pixel;
     * Android 13)".
     */
    private String getUserAgent() {
        if (mUserAgent == null || mUserAgent.length() == 0) {
            mUserAgent = Application.getAppContext().getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getString("PREF_USER_AGENT", "");
            if (mUserAgent.equals("")) {
                mUserAgent = USER_AGENT.bundleName + "/" + USER_AGENT.bundleVersion + " (" + USER_AGENT.model + "; " + USER_AGENT.osName + " " + USER_AGENT.osVersion + ")";
            }
        }
        return mUserAgent;
    }

    private String NormalizedNumber(String number) {
        return UTILS.NormalizedNumber(number);
    }

    // The error body, or an empty one when the server sent none.
    private InputStream ErrorStream(HttpURLConnection conn) {
        // getErrorStream returns null when the server sent no error body; an empty stream lets the
        // callers' readLine loops end at once instead of failing on null.
        InputStream is = conn.getErrorStream();
        return is != null ? is : new ByteArrayInputStream(new byte[0]);
    }

    /**
     * No parameters, so GetData substitutes an empty map and the request URL ends in a bare "?".
     */
    public void RequestVerificationRegion(OnCompleteListener completion) {
        String urlString = mBaseURL + "/metadata";

        GetData(urlString, null, completion);
    }

    /**
     * Posts the number to /code/request. Unlike the helpers, this method builds its own connection
     * and its JSON body by string concatenation, so the normalized number is inserted as-is
     * between quotes. It calls back exactly once on the paths shown: offline, server failure,
     * success flag false, or any caught exception.
     */
    public void RequestCodeForNumber(String number, OnCompleteListener completion) {
        if (UTILS.isOnline(Application.getAppContext()) == false) {
            try {
                completion.onComplete(false, new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        mOnCompleteListener = completion;
        String normalizedNumber = NormalizedNumber(number);

        // The millisecond value is cast to float and printed with no decimals. A float keeps 24
        // bits of precision, so a value such as 1,700,000,000,000 comes out as a multiple of
        // 131072. The same string goes into both the token and the body, so the two always match.
        String timestamp = String.format("%.0f", (float)Calendar.getInstance().getTimeInMillis());
        String[] tokens = {timestamp, normalizedNumber, "code", "request"};
        // The token is built from the fields in this array order, and the body repeats the
        // timestamp and number that went into it.
        String token =  Native.instance().CreateToken(tokens);

        try {
            URL url = new URL(mBaseURL + "/code/request");

            String bodyString = "{\"number\": \"" + normalizedNumber + "\", \"timestamp\": \"" + timestamp + "\", \"token\": \"" + token + "\"}";

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Only the connect phase is bounded, at 10 seconds.
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Length", Integer.toString(bodyString.length()));

            OutputStream os = conn.getOutputStream();
            os.write(bodyString.getBytes());
            os.flush();

            // 200 and 301 are both read as a normal body; every other status goes to the default
            // branch.
            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_OK: {
                    int len = 0;
                    String responseMsg;
                    ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                    byte[] byteBuffer = new byte[1024];
                    // Copies the body in 1 KB chunks until read returns -1 at end of stream.
                    while ( (len = bis.read(byteBuffer)) > 0 )
                    {
                        responseBuffer.write(byteBuffer, 0, len);
                    }
                    byte[] responseByte = responseBuffer.toByteArray();
                    // Decodes with the platform default charset.
                    responseMsg = new String (responseByte);

                    JSONObject responseJSON = new JSONObject(responseMsg);
                    Log.d(TAG, "Response : " + responseJSON);
                    // optBoolean yields false when "success" is missing or not a boolean, so a 200
                    // without it is reported as failure with null.
                    if (responseJSON.optBoolean("success")) {
                        completion.onComplete(true, responseJSON);
                    } else {
                        completion.onComplete(false, null);
                    }
                }
                break;

                default: {
                    // The error body is read only to log it; the caller still gets null.
                    InputStream is = ErrorStream(conn);
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF8"), 1024);
                    String errmsg = "";
                    String str;
                    while ((str = br.readLine()) != null) {
                        errmsg += str;
                    }
                    Log.d(TAG, "FAIL : " + errmsg);

                    completion.onComplete(false, null);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        } catch (IOException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        } catch (JSONException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        }

    }

    /**
     * Same request flow as RequestCodeForNumber, posting to /code/verify. The token is built over
     * code, timestamp, number and sid, in that order, plus "code" and "verify". The body repeats
     * the same values.
     */
    public void VerifyCode(String number, String code, String sid, OnCompleteListener completion) {
        if (UTILS.isOnline(Application.getAppContext()) == false) {
            try {
                completion.onComplete(false, new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        mOnCompleteListener = completion;
        String normalizedNumber = NormalizedNumber(number);

        String timestamp = String.format("%.0f", (float)Calendar.getInstance().getTimeInMillis());
        String[] tokens = {code, timestamp, normalizedNumber, sid, "code", "verify"};
        String token =  Native.instance().CreateToken(tokens);

        try {
            URL url = new URL(mBaseURL + "/code/verify");

            String bodyString =   "{\"number\": \"" + normalizedNumber + "\"" +
                    ", \"code\": \"" + code + "\"" +
                    ", \"sid\": \"" + sid + "\"" +
                    ", \"timestamp\": \"" + timestamp + "\"" +
                    ", \"token\": \"" + token + "\"" +
                    "}";

            // Logs only the body length, not the code or the token.
            Log.d(TAG, "BODY LENGTH : " + bodyString.length());

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);

            conn.setDoOutput(true);


            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Length", Integer.toString(bodyString.length()));

            OutputStream os = conn.getOutputStream();
            os.write(bodyString.getBytes());
            os.flush();

            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_OK: {
                    int len = 0;
                    String responseMsg;
                    ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                    byte[] byteBuffer = new byte[1024];
                    while ( (len = bis.read(byteBuffer)) > 0 )
                    {
                        responseBuffer.write(byteBuffer, 0, len);
                    }
                    byte[] responseByte = responseBuffer.toByteArray();
                    responseMsg = new String (responseByte);

                    JSONObject responseJSON = new JSONObject(responseMsg);
                    Log.d(TAG, "Response : " + responseJSON);
                    if (responseJSON.optBoolean("success")) {
                        completion.onComplete(true, responseJSON);
                    } else {
                        completion.onComplete(false, null);
                    }
                }
                break;

                default: {
                    InputStream is = ErrorStream(conn);
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF8"), 1024);
                    String errmsg = "";
                    String str;
                    while ((str = br.readLine()) != null) {
                        errmsg += str;
                    }
                    Log.d(TAG, "FAIL : " + errmsg);

                    completion.onComplete(false, null);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        } catch (IOException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        } catch (JSONException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        }

    }

    /**
     * Needs a logged-in user id. The body nests the fields under "sender" and goes by PUT to
     * /user/{id}. For example ("US", "000") sends {"sender":{"country":"US"}}, while ("US", "212")
     * also adds "area_code":"212".
     */
    public void SaveCountryArea(String countryCode, String areaCode, OnCompleteListener completion) {
        if (USER_INFO.id == null || USER_INFO.id.length() <= 0) {
            completion.onComplete(false, null);
            return;
        }
        HashMap senderparameters = new HashMap<String, JSONObject>();
        HashMap parameters = new HashMap<String, String>();

        parameters.put("country", countryCode);
        // A null area code or "000" means no area code is sent.
        if (areaCode != null && !areaCode.equals("000")) {
            parameters.put("area_code", areaCode);
        }
        JSONObject jsonParameters = new JSONObject(parameters);
        senderparameters.put("sender", jsonParameters);

        String urlString = mBaseURL + "/user/" + USER_INFO.id;

        JSONObject jsonParams = new JSONObject(senderparameters);

        Log.d("TEST PUT JSON", "JSON : " + jsonParams + ", Str : " + parameters);
        SendData(jsonParams, "PUT", urlString, completion);
    }

    /**
     * Posts userid and timestamp to /promotion/{promotionId}; unlike most signed calls, this one
     * adds no token. Both the user id and the promotion id must be non-empty.
     */
    public void UnlockPromotion(String promotionId, OnCompleteListener completion) {
        if (USER_INFO.id == null || USER_INFO.id.length() <= 0) {
            completion.onComplete(false, null);
            return;
        }

        if (promotionId == null || promotionId.length() <= 0) {
            completion.onComplete(false, null);
            return;
        }

        String urlString = mBaseURL + "/promotion/" + promotionId;
        String timestamp = String.format("%.0f", (float)Calendar.getInstance().getTimeInMillis());

        HashMap parameters = new HashMap<String, String>();
        parameters.put("userid", USER_INFO.id);
        parameters.put("timestamp", timestamp);
        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * Needs both a user id and a device token. The token in the body tells the server which device
     * is logging out of /user/{id}/logout.
     */
    public void Logout(OnCompleteListener completion) {
        if (USER_INFO.id == null || USER_INFO.id.length() <= 0) {
            completion.onComplete(false, null);
            return;
        }
        if (USER_AGENT.deviceToken == null || USER_AGENT.deviceToken.length() <= 0) {
            completion.onComplete(false, null);
            return;
        }
        String urlString = mBaseURL + "/user/" + USER_INFO.id + "/logout";

        HashMap parameters = new HashMap<String, String>();
        parameters.put("device_token", USER_AGENT.deviceToken);

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * keyword is sent only when non-null. country is always put, and queryString turns a null
     * value into an empty one, so a null country is sent as "country=".
     */
    public void GetAreaCode(String keyword, String country, OnCompleteListener completion) {
        if (USER_INFO.id == null || USER_INFO.id.length() <= 0) {
            completion.onComplete(false, null);
            return;
        }
        String urlString = mBaseURL + "/areacode/search";

        HashMap parameters = new HashMap<String, String>();
        if (keyword != null) {
            parameters.put("keyword", keyword);
        }
        parameters.put("country", country);
        parameters.put("userid", USER_INFO.id);


        GetData(urlString, parameters, completion);
    }

    /**
     * Sends the passcode exactly as passed, flagged with passcode_set, by PUT to /user/{id}. The
     * device token is added only when it is non-empty.
     */
    public void SavePasscode(String encryptedPasscode, OnCompleteListener completion) {
        if (USER_INFO.id == null || USER_INFO.id.length() <= 0) {
            completion.onComplete(false, null);
            return;
        }

        HashMap parameters = new HashMap<String, String>();
        parameters.put("passcode_set", "set");
        parameters.put("passcode", encryptedPasscode);
        if (USER_AGENT.deviceToken != null && !USER_AGENT.deviceToken.equals("")) {
            parameters.put("device_token", USER_AGENT.deviceToken);
        }

        String urlString = mBaseURL + "/user/" + USER_INFO.id;

        JSONObject jsonParams = new JSONObject(parameters);
        SendData(jsonParams, "PUT", urlString, completion);
    }

    /**
     * A null mail becomes "", so calling with null sends an empty rescue_email rather than leaving
     * the key out.
     */
    public void SaveRescueMail(String mail, OnCompleteListener completion) {
        if (USER_INFO.id == null || USER_INFO.id.length() <= 0) {
            completion.onComplete(false, null);
            return;
        }

        HashMap parameters = new HashMap<String, String>();
        parameters.put("rescue_email_set", "set");
        parameters.put("rescue_email", mail == null ? "" : mail);
        if (USER_AGENT.deviceToken != null && !USER_AGENT.deviceToken.equals("")) {
            parameters.put("device_token", USER_AGENT.deviceToken);
        }

        String urlString = mBaseURL + "/user/" + USER_INFO.id;

        JSONObject jsonParams = new JSONObject(parameters);
        SendData(jsonParams, "PUT", urlString, completion);
    }

    /**
     * Signed POST to /purchase/register. The token is built over user id, product id, timestamp,
     * "purchase" and "register", and the body carries the same three values.
     */
    public void GetPurchaseKey(String productId, OnCompleteListener completion) {
        if (USER_INFO.id == null || USER_INFO.id.length() <= 0) {
            completion.onComplete(false, null);
            return;
        }

        if (productId == null || productId.length() <= 0) {
            completion.onComplete(false, null);
            return;
        }

        HashMap parameters = new HashMap<String, String>();
        String urlString = mBaseURL + "/purchase/register";
        String timestamp = String.format("%.0f", (float)Calendar.getInstance().getTimeInMillis());

        String[] tokens = {USER_INFO.id, productId, timestamp, "purchase", "register"};
        String token =  Native.instance().CreateToken(tokens);

        parameters.put("userid", USER_INFO.id);
        parameters.put("product_id", productId);
        parameters.put("timestamp", timestamp);
        parameters.put("token", token);

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * Requires a user id, a non-empty product id and purchase data. The token order here starts
     * with productId, unlike GetPurchaseKey.
     */
    public void ValidatePurchaseWithReceipt(String productId, JSONObject purchaseData, OnCompleteListener completion) {

        if (USER_INFO.id == null || USER_INFO.id.length() <= 0) {
            completion.onComplete(false, null);
            return;
        }

        if (productId == null || productId.length() <= 0) {
            completion.onComplete(false, null);
            return;
        }

        if (purchaseData == null) {
            completion.onComplete(false, null);
            return;
        }

        // Object-valued because "order" holds the purchaseData JSONObject, which is nested as-is
        // in the body; the product id goes under the key "key".
        HashMap parameters = new HashMap<String, Object>();
        String urlString = mBaseURL + "/purchase/verify";
        String timestamp = String.format("%.0f", (float)Calendar.getInstance().getTimeInMillis());


        String[] tokens = {productId, USER_INFO.id, timestamp, "purchase", "verify"};
        String token =  Native.instance().CreateToken(tokens);

        parameters.put("userid", USER_INFO.id);
        parameters.put("key", productId);
        parameters.put("order", purchaseData);
        parameters.put("timestamp", timestamp);
        parameters.put("token", token);

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * With type "all", messageIds is ignored and may be null. Any other type needs a list, which
     * JSONObject wraps into a JSON array under "messages".
     */
    public void SyncReadMessage(String type, List<String> messageIds, OnCompleteListener completion) {

        if (messageIds == null && !type.equals("all")) {
            completion.onComplete(false, null);
            return;
        }

        HashMap parameters = new HashMap<String, Object>();
        if (type.equals("all")) {
            parameters.put("all", "1");
        } else {
            parameters.put("messages", messageIds);
        }


        SyncReadMessageWithParameters(parameters, completion);

    }

    /**
     * Adds userid, token, timestamp and badge "0" to the map the caller passed in, then PUTs it to
     * /messages/read. The token is built over user id, timestamp, "messages" and "read".
     */
    private void SyncReadMessageWithParameters(HashMap parameters, OnCompleteListener completion) {
        if (USER_INFO.id == null || USER_INFO.id.length() == 0) {
            completion.onComplete(false, null);
            return;
        }
        // With no policy loaded the sync always goes ahead. With a policy, it goes ahead only when
        // messages.read.sync is true; otherwise the callback gets (false, null) and nothing is
        // sent.
        if (USER_INFO.policy != null) {
            boolean bSync = USER_INFO.policy.optJSONObject("messages").optJSONObject("read").optBoolean("sync");
            if (bSync == false) {
                completion.onComplete(false, null);
                Log.d(TAG, "No sync by default policy");
                return;
            }
        }
        String urlString = mBaseURL + "/messages/read";
        String timestamp = String.format("%.0f", (float)Calendar.getInstance().getTimeInMillis());

        String[] tokens = {USER_INFO.id, timestamp, "messages", "read"};
        String token =  Native.instance().CreateToken(tokens);

        parameters.put("userid", USER_INFO.id);
        parameters.put("token", token);
        parameters.put("timestamp", timestamp);
        parameters.put("badge", "0");

        JSONObject jsonParams = new JSONObject(parameters);

        SendData(jsonParams, "PUT", urlString, completion);

    }

    /**
     * Turns type into flags: "all" sets all, "numbers" sets both numbers and calls, "coins" and
     * "messages" set one flag each, and any other type sets none. The newest message id from the
     * local database is then added, and FetchUser signs nothing but adds user and device fields.
     */
    public void FetchUserdata(String type, String afterMessageId, OnCompleteListener completion) {

        String lastMessageId = DatabaseManager.instance().GetLastMessageId();

        HashMap parameters = new HashMap<String, String>();

        if (type.equals("all")) {
            parameters.put("all", "1");
        } else {
            if (type.equals("numbers")) {
                parameters.put("numbers", "1");
                parameters.put("calls", "1");
            } else if (type.equals("coins")) {
                parameters.put("coins", "1");
            } else if (type.equals("messages")) {
                parameters.put("messages", "1");
            }
        }

        // Asks only for messages newer than the last one stored locally; with an empty database
        // the key is left out.
        if (lastMessageId != null && lastMessageId.length() > 0) {
            Log.d(TAG, "Last Message ID : " + lastMessageId);
            parameters.put("after_message_id", lastMessageId);
        }

        // The log id is also written to the LAST_SYNC_MESSAGE_ID preference. Unlike SendMessage,
        // this method leaves USER_INFO.lastSyncedMessageId set.
        if (USER_INFO.lastSyncedMessageId != null && !USER_INFO.lastSyncedMessageId.equals("")) {
            Log.d(TAG, "User Fetch Last Sync Message ID : " + USER_INFO.lastSyncedMessageId);
            parameters.put("after_messagelog_id", USER_INFO.lastSyncedMessageId);

            UTILS.SetPreference(Application.getAppContext(), "LAST_SYNC_MESSAGE_ID", USER_INFO.lastSyncedMessageId);
        }

        FetchUser(parameters, completion);

    }

    /**
     * Numbers are passed raw here; SendMessageWithParameter normalizes them and signs the request.
     * The lastMessageId argument is not read by this method.
     */
    public void SendMessage(String from, String to, String text, List<Attachment> attachment, String lastMessageId, OnCompleteListener completion) {
        HashMap parameters = new HashMap<String, String>();
        parameters.put("to", to);
        parameters.put("from", from);
        parameters.put("text", text);

        if (USER_INFO.lastSyncedMessageId != null && !USER_INFO.lastSyncedMessageId.equals("")) {
            Log.d(TAG, "Send message Last Sync Message ID : " + USER_INFO.lastSyncedMessageId);
            parameters.put("after_messagelog_id", USER_INFO.lastSyncedMessageId);

            // clear for next time.
            USER_INFO.lastSyncedMessageId = null;
        }


        SendMessageWithParameter(parameters, attachment, completion);
    }

    /**
     * Note the argument order (to, from). DeleteRoomWithParameter normalizes both before signing.
     */
    public void DeleteRoom(String to, String from, OnCompleteListener completion) {
        HashMap parameters = new HashMap<String, String>();
        parameters.put("to", to);
        parameters.put("from", from);

        DeleteRoomWithParameter(parameters, completion);
    }

    /**
     * A null or empty list fails at once. A JSONException from UploadMedia is only printed, and in
     * that case no callback is made.
     */
    public void UploadMedias(List<Attachment> attachments, OnCompleteListener completion) {
        if (attachments == null || (attachments != null && attachments.size() <= 0)) {
            completion.onComplete(false, null);
            return;
        }
        try {
            UploadMedia(attachments, completion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the caller for the whole upload. If no credentials exist yet, InitAWS runs first and
     * may retry for about 30 seconds. The user id check comes after that setup.
     */
    private void UploadMedia(List<Attachment> attachment, final OnCompleteListener completion) throws JSONException {
        if (credentialsProvider == null) {
            InitAWS();
        }
        if (USER_INFO.id == null || USER_INFO.id.length() == 0) {
            JSONObject json = new JSONObject("{\"error\":{\"message\":\"USER ID is null\"}}");
            completion.onComplete(false, json);
            return;
        }
        if (attachment.size() > 0) {
            // One answer for all the files: true when every upload has ended well.
            final int[] uploaded = {0};
            // Files go one at a time, each with its own TransferManager. filename is the object
            // key and url is read as a local file path. Each object gets a public-read ACL.
            for (Attachment item : attachment) {
                String bucketName = "texthyde/attachments";
                String filePath = item.url;
                String key = item.filename;
                Log.d(TAG, "BucketName : " + bucketName + ", KEY : " + key + ", FilePath : " + filePath);
                PutObjectRequest req = new PutObjectRequest(bucketName, key, new File(filePath));
                req.setCannedAcl(CannedAccessControlList.PublicRead);

                TransferManager transferManager = new TransferManager(credentialsProvider);
                Upload upload = transferManager.upload(req);
                upload.addProgressListener(new ProgressListener() {
                    @Override
                    public void progressChanged(ProgressEvent event) {
                        // The counter rises only on the completed event, so a failed or
                        // interrupted upload leaves it short. For example, with 3 files and 2
                        // completions the callback gets false.
                        if (event.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
                            Log.d(TAG, "Upload Complete");
                            uploaded[0]++;
                        }
                    }
                });
                try {
                    // Waits here so the next file starts only after this one ends; an interruption
                    // is printed and the loop moves on.
                    upload.waitForCompletion();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Releases this manager's threads now that its single upload is finished.
                transferManager.shutdownNow();
            }
            // Called once for the whole batch, with null data. An empty list would get no
            // callback, but UploadMedias rejects that case first.
            completion.onComplete(uploaded[0] == attachment.size(), null);
        }
    }

    /**
     * Builds a fresh map, so only userid, from, to, timestamp and token are sent to /room/delete.
     * The token is built over user id, normalized from, normalized to, timestamp, "room" and
     * "delete".
     */
    private void DeleteRoomWithParameter(HashMap parameters, OnCompleteListener completion) {
        if (USER_INFO.id == null || USER_INFO.id.length() == 0) {
            completion.onComplete(false, null);
            return;
        }
        if (parameters == null) {
            completion.onComplete(false, null);
            return;
        }

        String urlString = mBaseURL + "/room/delete";

        String fromNumber = NormalizedNumber((String)parameters.get("from"));
        String toNumber = NormalizedNumber((String)parameters.get("to"));
        String timestamp = String.format("%.0f", (float)Calendar.getInstance().getTimeInMillis());
        String[] tokens = {USER_INFO.id, fromNumber, toNumber, timestamp, "room", "delete"};
        String token =  Native.instance().CreateToken(tokens);


        HashMap newParameters = new HashMap<String, String>();
        newParameters.put("userid", USER_INFO.id);
        newParameters.put("from", fromNumber);
        newParameters.put("to", toNumber);
        newParameters.put("timestamp", timestamp);
        newParameters.put("token", token);

        JSONObject jsonParams = new JSONObject(newParameters);

        SendData(jsonParams, "POST", urlString, completion);
    }

    /**
     * Copies only to, from and text from the caller's map into a new signed map; any other keys
     * the caller added are not sent. The token is built over timestamp, user id and normalized to,
     * but not from or text.
     */
    private void SendMessageWithParameter(HashMap parameters, List<Attachment> attachment, OnCompleteListener completion) {
        if (USER_INFO.id == null || USER_INFO.id.length() == 0) {
            completion.onComplete(false, null);
            return;
        }
        if (parameters == null) {
            completion.onComplete(false, null);
            return;
        }

        String urlString = mBaseURL + "/message";

        String toNumber = NormalizedNumber((String)parameters.get("to"));
        String fromNumber = NormalizedNumber((String)parameters.get("from"));

        String timestamp = String.format("%.0f", (float)Calendar.getInstance().getTimeInMillis());
        String[] tokens = {timestamp, USER_INFO.id, toNumber, "message", "send"};
        String token =  Native.instance().CreateToken(tokens);


        HashMap newParameters = new HashMap<String, String>();
        newParameters.put("userid", USER_INFO.id);
        newParameters.put("timestamp", timestamp);
        newParameters.put("token", token);
        newParameters.put("to", toNumber);
        // An empty normalized sender is left out of the body instead of being sent as "".
        if (fromNumber != null && fromNumber.length() > 0) {
            newParameters.put("from", fromNumber);
        }
        newParameters.put("text", (String)parameters.get("text"));

        JSONObject jsonParams = new JSONObject(newParameters);

        // Each attachment becomes an object with url, filetype and filename. If building the array
        // fails, the exception is printed and the message is still sent.
        if (attachment != null && attachment.size() > 0) {
            try {
                JSONArray jAttachment = new JSONArray();
                for (Attachment item : attachment) {
                    JSONObject tmp = new JSONObject();
                    tmp.put("url", item.url);
                    tmp.put("filetype", item.filetype);
                    tmp.put("filename", item.filename);
                    jAttachment.put(tmp);
                }
                jsonParams.put("attachments", jAttachment);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        SendData(jsonParams, "POST", urlString, completion);

    }

    /**
     * Adds userid, timestamp and, when present, device_token to the given map, creating a new one
     * if null, then GETs /user. Unlike most signed calls, no token is added.
     */
    private void FetchUser(HashMap parameters, OnCompleteListener completion) {
        if (USER_INFO.id == null || USER_INFO.id.length() == 0) {
            completion.onComplete(false, null);
            return;
        }

        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        String timestamp = String.format("%.0f", (float)Calendar.getInstance().getTimeInMillis());
        String urlString = mBaseURL + "/user";

        parameters.put("userid", USER_INFO.id);
        parameters.put("timestamp", timestamp);
        if (USER_AGENT.deviceToken != null && !USER_AGENT.deviceToken.equals("")) {
            parameters.put("device_token", USER_AGENT.deviceToken);
        }



        GetData(urlString, parameters, completion);
    }

    /**
     * Prefixes every pair with "&", so a non-empty result starts with "&". For example, {country:
     * "US", keyword: "a b"} becomes "&country=US&keyword=a+b", with pairs in HashMap order, which
     * is not fixed. Null keys and values become empty strings, and an empty map gives "".
     */
    private String queryString(HashMap<String, String>parameters)
    {
        String queryString = "";
        try
        {
            for (HashMap.Entry<String, String> entry: parameters.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                key = key != null ? key : "";
                key = URLEncoder.encode(key, "UTF-8");
                value = value != null ? value : "";
                value = URLEncoder.encode(value, "UTF-8");
                queryString = queryString + "&" + key + "=" + value;
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return queryString;
    }

    /**
     * Same request as SendData, but it returns the parsed body instead of calling back. It does no
     * online check and does not test "success". It returns null for any status other than 200 or
     * 301, and for every caught exception.
     */
    private JSONObject SyncData(JSONObject data, String method, String urlSting) {
        JSONObject responseJSON = null;

        try {
            URL url = new URL(urlSting);
            String bodyString = data.toString();

            Log.d(TAG, "Sync BODY " + bodyString + "LENGTH : " + bodyString.length() + ", " + bodyString.getBytes("UTF-8").length);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod(method);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setRequestProperty("Content-Type", "application/json");
            // Content-Length counts UTF-8 bytes, which matches what is written. For example, "é"
            // is 1 char but 2 bytes.
            conn.setRequestProperty("Content-Length", Integer.toString(bodyString.getBytes("UTF-8").length));
            OutputStream os = conn.getOutputStream();
            os.write(bodyString.getBytes("UTF-8"));
            os.flush();

            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_OK: {
                    int len = 0;

                    String responseMsg;
                    ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                    byte[] byteBuffer = new byte[1024];
                    while ((len = bis.read(byteBuffer)) > 0) {
                        responseBuffer.write(byteBuffer, 0, len);
                    }
                    byte[] responseByte = responseBuffer.toByteArray();
                    responseMsg = new String(responseByte);

                    responseJSON = new JSONObject(responseMsg);
                    Log.d(TAG, "Sync Response : " + responseJSON);
                }
                break;

                default:
                {
                    InputStream is = ErrorStream(conn);
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 1024);
                    String errmsg = "";
                    String str;
                    while ((str = br.readLine()) != null) {
                        errmsg += str;
                    }
                    Log.d(TAG, "FAIL : " + errmsg);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            responseJSON = null;
        } catch (IOException e) {
            e.printStackTrace();
            responseJSON = null;
        } catch (JSONException e) {
            e.printStackTrace();
            responseJSON = null;
        }

        return responseJSON;
    }

    /**
     * The shared JSON sender used by most public methods. It checks connectivity, writes the body
     * as UTF-8 with a byte-based Content-Length, and maps the reply to one callback. The callback
     * is true with the parsed JSON only when "success" is true, and false with null otherwise.
     */
    private void SendData(JSONObject data, String method, String urlSting, OnCompleteListener completion) {
        if (UTILS.isOnline(Application.getAppContext()) == false) {
            try {
                completion.onComplete(false, new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            URL url = new URL(urlSting);
            String bodyString = data.toString();

            Log.d(TAG, "BODY " + bodyString + "LENGTH : " + bodyString.length() + ", " + bodyString.getBytes("UTF-8").length);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod(method);
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.setRequestProperty("User-Agent", getUserAgent());
            conn.setRequestProperty("Content-Type", "application/json");
            // Uses the byte count rather than String.length() so that non-ASCII text gets a
            // correct length.
            conn.setRequestProperty("Content-Length", Integer.toString(bodyString.getBytes("UTF-8").length));
            OutputStream os = conn.getOutputStream();
            os.write(bodyString.getBytes("UTF-8"));
            os.flush();

            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_OK: {
                    int len = 0;

                    String responseMsg;
                    ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                    byte[] byteBuffer = new byte[1024];
                    while ((len = bis.read(byteBuffer)) > 0) {
                        responseBuffer.write(byteBuffer, 0, len);
                    }
                    byte[] responseByte = responseBuffer.toByteArray();
                    responseMsg = new String(responseByte);

                    JSONObject responseJSON = new JSONObject(responseMsg);
                    Log.d(TAG, "Response : " + responseJSON);
                    if (responseJSON.optBoolean("success")) {
                        completion.onComplete(true, responseJSON);
                    } else {
                        completion.onComplete(false, null);
                    }
                }
                break;

                default:
                {
                    InputStream is = ErrorStream(conn);
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF8"), 1024);
                    String errmsg = "";
                    String str;
                    while ((str = br.readLine()) != null) {
                        errmsg += str;
                    }
                    Log.d(TAG, "FAIL : " + errmsg);
                    completion.onComplete(false, null);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        } catch (IOException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        } catch (JSONException e) {
            e.printStackTrace();
            completion.onComplete(false, null);
        }

    }

    /**
     * Sends parameters only in the URL, with no body and only a User-Agent header, then uses the
     * same reply handling as SendData.
     */
    private void GetData(String urlString, HashMap<String, String>parameters, OnCompleteListener completion) {
        if (UTILS.isOnline(Application.getAppContext()) == false) {
            try {
                completion.onComplete(false, new JSONObject("{\"error\":{\"message\":\"connection is not reachable\"}}"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }

        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }

        String queryString = queryString(parameters);
        // The "?" is always added and queryString starts with "&". So {userid: "7"} gives
        // ".../user?&userid=7", and no parameters give ".../user?".
        String requestUrl = urlString + "?"+ queryString;
        Log.d(TAG, "GetData URL : " + requestUrl);

        try {
            URL url = new URL(requestUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.setRequestProperty("User-Agent", getUserAgent());

            switch (conn.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_OK: {
                    int len = 0;

                    String responseMsg;
                    ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());

                    byte[] byteBuffer = new byte[1024];
                    while ((len = bis.read(byteBuffer)) > 0) {
                        responseBuffer.write(byteBuffer, 0, len);
                    }
                    byte[] responseByte = responseBuffer.toByteArray();
                    responseMsg = new String(responseByte);

                    JSONObject responseJSON = new JSONObject(responseMsg);
                    Log.d(TAG, "Response : " + responseJSON);
                    if (responseJSON.optBoolean("success")) {
                        completion.onComplete(true, responseJSON);
                    } else {
                        completion.onComplete(false, null);
                    }
                }
                break;

                default:
                {
                    InputStream is = ErrorStream(conn);
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF8"), 1024);
                    String errmsg = "";
                    String str;
                    while ((str = br.readLine()) != null) {
                        errmsg += str;
                    }
                    Log.d(TAG, "FAIL : " + errmsg);

                    completion.onComplete(false, null);
                }
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();

            completion.onComplete(false, null);

        } catch (IOException e) {
            e.printStackTrace();

            completion.onComplete(false, null);

        } catch (JSONException e) {
            e.printStackTrace();

            completion.onComplete(false, null);
        }

    }


    /**
     * Starts a setup only when both identity values are null. It resets the retry counter first,
     * so each fresh setup gets the full number of attempts.
     */
    public void InitAWS() {
        if (uploadIdentityId == null && uploadIdentityToken == null) {
            retryCount = 0;
            setupAWS();
        }
    }

    /**
     * Recurses until both identity values exist. After a successful RequestUploader, the next call
     * skips the request branch and builds the credentials. After a failure it sleeps 5 seconds and
     * tries again. Sleeps happen at retryCount 0 through 5, which makes six waits, about 30
     * seconds, and at most seven requests. Then it gives up, resets the counter and leaves
     * credentialsProvider null.
     */
    public void setupAWS() {
        if (uploadIdentityId == null || uploadIdentityToken == null) {
            try {
                Map<String, String> result = RequestUploader();
                if (result != null) {
                    setupAWS();
                } else {
                    try {
                        if (retryCount > 5) {
                            retryCount = 0;
                        } else {
                            Thread.sleep(5000);
                            retryCount++;
                            setupAWS();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            // Each outer call returns here once its recursive call has finished, so the
            // credentials are built only by the innermost call that found both values.
            return;
        }
        AWSS3Provider cognitoIdentityProvider = new AWSS3Provider("YOUR_AWS_ACCOUNT_ID", "YOUR_IDENTITY_POOL_ID", Regions.US_EAST_1);
        // The credentials provider is built first; the identity token and id are handed to the
        // identity provider right after.
        credentialsProvider = new CognitoCachingCredentialsProvider(Application.getAppContext(), cognitoIdentityProvider, "YOUR_UNAUTH_ROLE_ARN", "YOUR_UNAUTH_ROLE_ARN");
        cognitoIdentityProvider.SetToken(uploadIdentityToken);
        cognitoIdentityProvider.SetIdentityID(uploadIdentityId);

    }


    /**
     * Makes a blocking, signed POST to /request/uploader. The token is built over user id,
     * timestamp, "request" and "uploader". On success it converts "data" to a map and stores
     * identity_id and token in the fields. It returns null when there is no user id, the request
     * fails, or success is false.
     */
    public Map<String, String> RequestUploader() throws JSONException {
        Map result = null;

        if (USER_INFO.id != null && USER_INFO.id.length() > 0) {
            String timestamp = String.format("%.0f", (float) Calendar.getInstance().getTimeInMillis());
            String urlString = mBaseURL + "/request/uploader";

            String[] tokens = {USER_INFO.id, timestamp, "request", "uploader"};
            String token = Native.instance().CreateToken(tokens);

            HashMap newParameters = new HashMap<String, String>();
            newParameters.put("userid", USER_INFO.id);
            newParameters.put("token", token);
            newParameters.put("timestamp", timestamp);

            JSONObject jsonParams = new JSONObject(newParameters);

            JSONObject response = SyncData(jsonParams, "POST", urlString);

            if (response != null && response.optBoolean("success")) {
                result = UTILS.jsonToMap(response.optJSONObject("data"));
                Log.d(TAG, "JSON TO MAP keys : " + result.keySet());
                uploadIdentityId = (String) result.get("identity_id");
                uploadIdentityToken = (String) result.get("token");
                Log.d(TAG, "ID : " + uploadIdentityId);
                // Logs only whether a token arrived, not the token itself.
                Log.d(TAG, "TOKEN received : " + (uploadIdentityToken != null));
            }
        }
        return result;
    }

    /**
     * Sends a signed POST to /migration/data through SendData. The token is built over user id,
     * timestamp, "migration" and "data". Without a user id it calls back (false, null) at once.
     */
    public void RequestMigration(final OnCompleteListener completion) {
        Log.w(TAG, "Migration Start....in Server + " + getUserAgent());

        if (USER_INFO.id != null && USER_INFO.id.length() != 0) {
            String urlString = mBaseURL + "/migration/data";
            String timestamp = String.format("%.0f", (float) Calendar.getInstance().getTimeInMillis());

            String[] tokens = {USER_INFO.id, timestamp, "migration", "data"};
            String token = Native.instance().CreateToken(tokens);

            HashMap newParameters = new HashMap<String, String>();
            newParameters.put("userid", USER_INFO.id);
            newParameters.put("timestamp", timestamp);
            newParameters.put("token", token);

            JSONObject jsonParams = new JSONObject(newParameters);

            SendData(jsonParams, "POST", urlString, completion);
        } else {
            completion.onComplete(false, null);
        }
    }

}
