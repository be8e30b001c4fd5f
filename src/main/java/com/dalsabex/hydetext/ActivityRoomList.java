/*
 * Shows the user's conversation rooms as a pull-to-refresh list and keeps the shared USER_INFO and
 * COUNTRY_INFO state in step with local storage and the server. onCreate first fills the list from
 * DatabaseManager so cached rooms appear at once. When online, InitData then starts a background
 * fetch, after a one-time migration on builds with version code above 20, and that fetch's
 * callback feeds SetUserData. SetUserData stores balance, country and area prefs, merges messages
 * into the database through SetMessages, reloads USER_INFO and rebuilds the rows on the UI thread.
 * Rows are "toNumber:fromNumber" strings kept in the same order as USER_INFO.numbers, which the
 * adapter reads by position. Child screens report back through onActivityResult with request codes
 * 1 (new chat), 2 (chat room) and 3 (settings).
 */
package com.dalsabex.hydetext;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lcsky.SVProgressHUD;

public class ActivityRoomList extends ActionBarActivity
{
    private static final String TAG = "NumberList";
    /**
     * Set in onCreate and cleared only when a fetch with bInit true succeeds; onResume shows the
     * loading HUD again while it is set. A failed fetch only dismisses the HUD and leaves this
     * flag true.
     */
    boolean bInitLoading;

	Context mContext;
	TextView tvCoin;
    protected Application mApplication;

	PullToRefreshListView listView;
    /**
     * Row keys of the form "toNumber:fromNumber", built from USER_INFO.numbers in the same order.
     * The adapter is constructed on this list object, so clearing and refilling it changes what
     * the adapter shows; assigning a new list needs a new adapter, which InitRoomList creates.
     */
    ArrayList<String> list;
    /**
     * Null until InitRoomList runs: in onCreate when the database returned a number list,
     * otherwise in the first fetch with bInit true.
     */
    RoomListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_list);
		mContext = this;
        mApplication = (Application) getApplicationContext();

		Toolbar actionBarToolBar = (Toolbar) findViewById(R.id.tb_room_list);
		setSupportActionBar(actionBarToolBar);
		tvCoin = (TextView) findViewById(R.id.tv_coin);

		// Init USER_INFO
        bInitLoading = true;
        // Shown before the local load; it is dismissed below when offline, or when the server
        // fetch ends.
        SVProgressHUD.showInView(mContext, this.getResources().getString(R.string.progress_loading), true);
		if(USER_INFO.numbers == null) {
			USER_INFO.numbers = new ArrayList<>();
		}
        if(USER_INFO.messages == null) {
            USER_INFO.messages = new HashMap<>();
        }
		// The id is read from prefs only when none is set in memory, so an id already set in this
		// process is kept.
		if(USER_INFO.id == null || USER_INFO.id.length() <= 0)
			USER_INFO.id = getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getString("USER_INFO_ID", "");

		// Cached database rows are loaded first so rooms appear before the network reply; they
		// replace the empty defaults created just above.
		USER_INFO.messages = DatabaseManager.instance().GetMessageInfos();
		USER_INFO.numbers = DatabaseManager.instance().GetNumberInfos();
		if(USER_INFO.numbers != null) {
			if (list == null)
				list = new ArrayList<>();
			else
				list.clear();
			for (int i = 0; USER_INFO.numbers != null && i < USER_INFO.numbers.size(); i++){
				// For toNumber "123" and fromNumber "456" the key is "123:456"; the click and
				// result handlers split it back at the first colon.
				list.add(USER_INFO.numbers.get(i).toNumber + ":" + USER_INFO.numbers.get(i).fromNumber);
			}
			InitRoomList();
		}
		if(USER_INFO.lastSyncedMessageId == null || USER_INFO.lastSyncedMessageId.length() <= 0)
			USER_INFO.lastSyncedMessageId = getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getString("LAST_SYNC_MESSAGE_ID", null);

		// Offline there is no fetch at all, so the HUD is closed here and bInitLoading is cleared;
		// the list keeps only the cached rows.
		if(!UTILS.isOnline(mContext)){
            bInitLoading = false;
			SVProgressHUD.dismiss(mContext);
		} else {
            InitData();
        }
	}

    private void InitData(){

        // Stays 0 if the package lookup fails, which keeps the migration branch below from
        // running.
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE);
        Boolean bMigrationComplete = prefs.getBoolean("MIGRATION", false);

        // Run the one-time migration on newer builds
        if((!bMigrationComplete) && versionCode > 20) {
            // Replaces the loading HUD with the migration message.
            SVProgressHUD.dismiss(mContext);
            Log.w(TAG, "Start Migration...");
            SVProgressHUD.showInView(mContext, getResources().getString(R.string.progress_migration), true);
            // The network work runs off the UI thread; SetUserData later posts its list changes
            // back through runOnUiThread.
            Thread migThread = new Thread() {
                @Override
                public void run() {
                    // Request migration..
                    HerokuManager.instance().RequestMigration(new HerokuManager.OnCompleteListener() {
                        @Override
                        public void onComplete(boolean bSuccess, JSONObject object) {
                            if(bSuccess){
                                Log.w(TAG, "Success Result : " + object);
                                try {
                                    // A true data.update.user flag in the reply wipes the local
                                    // database before the fresh fetch refills it. A missing key
                                    // throws JSONException, which is logged, and the wipe is
                                    // skipped.
                                    if(object.getJSONObject("data").getJSONObject("update").getBoolean("user") == true){
                                        Log.w(TAG, "Clean Database");
                                        DatabaseManager.instance().DeleteAllData();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Runs whether or not the migration succeeded, so initialisation and
                            // the full fetch always follow the request.
                            HerokuManager.instance().InitAWS();
                            GetUserDataFromServer(true);

                            // Written after GetUserDataFromServer returns and regardless of
                            // bSuccess, so later launches take the plain path in the else branch.
                            getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).edit().putBoolean("MIGRATION", true).commit();
                        }
                    });
                }
            };
            migThread.start();

        } else {
            // Same start-up as after migration, without the migration request.
            Thread initThread = new Thread() {
                @Override
                public void run() {
                    HerokuManager.instance().InitAWS();
                    GetUserDataFromServer(true);
                }
            };
            initThread.start();
        }
    }



	// SERVICE Binding
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with unbind in onStop, so the binding lasts from onStart to onStop.
		mApplication.bind();
	}
	@Override
	protected void onStop() {
		super.onStop();
		mApplication.unbind();
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Registers this activity as the Application's current context each time it comes to the
        // front.
        mApplication.SetCurrentContext(mContext);
        if(bInitLoading)
            SVProgressHUD.showInView(mContext, this.getResources().getString(R.string.progress_loading), true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// SetUserData stores the balance as String.valueOf of an int, so it parses as an integer;
		// the default "0" covers the case where no balance has been stored yet.
		int coins = Integer.parseInt(getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getString("PREF_ACCOUNT_BALANCE", "0"));
		// Balances under 100 show in red.
		if(coins < 100) tvCoin.setTextColor(getResources().getColor(R.color.color_red01));
		else tvCoin.setTextColor(getResources().getColor(R.color.color_brown01));
		// The %, grouping flag renders 1234 as "1,234 " followed by the coins string.
		tvCoin.setText(String.format("%,d " + getResources().getString(R.string.coins), coins));
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Request code 1 comes from NewChatRoom.
			if (requestCode == 1) {
				if (data.getStringExtra("RESULT_NEW_CHAT").contains("ADD_CHAT_ROOM")) {
					String toNumber = data.getStringExtra("RESULT_NEW_CHAT_TO_NUMBER");
					String fromNumber = "";
					// Example: "123:456" gives toNumber "123" and fromNumber "456". Without a
					// colon the whole extra is the to-number and fromNumber stays empty.
					if(toNumber.contains(":")){
						fromNumber = toNumber.substring(toNumber.indexOf(":") + 1, toNumber.length());
						toNumber = toNumber.substring(0, toNumber.indexOf(":"));
					}
					Log.d(TAG, "New Room.. From : " + fromNumber + ", To : " + toNumber);

					// Open the new chat room
					OpenChatRoom(toNumber, fromNumber);
				}
			} else if (requestCode == 2) {
				// Because "REFRESH_ROOM_LIST_SERVER" contains "REFRESH_ROOM_LIST", the second test
				// is needed to keep server refreshes out of this local-only branch.
				if(data.getStringExtra("RESULT_CHAT").contains("REFRESH_ROOM_LIST")
						&& !data.getStringExtra("RESULT_CHAT").contains("REFRESH_ROOM_LIST_SERVER")) {
					Log.d(TAG, "Refresh");
					// A local refresh reloads numbers from the database only and redraws at once
					// on the UI thread.
					USER_INFO.numbers = DatabaseManager.instance().GetNumberInfos();
					list.clear();
					for (int i = 0; USER_INFO.numbers != null && i < USER_INFO.numbers.size(); i++)
						list.add(USER_INFO.numbers.get(i).toNumber + ":" + USER_INFO.numbers.get(i).fromNumber);
					adapter.refreshItems(list, USER_INFO.numbers);
					adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
					EmptyRoomCheck();
				} else if(data.getStringExtra("RESULT_CHAT").contains("REFRESH_ROOM_LIST_SERVER")){
					Log.d(TAG, "Refresh Server");
					// The server refresh runs on its own thread and redraws later inside
					// SetUserData with bInit false.
					Thread thread = new Thread()
					{
						@Override
						public void run() {
							GetUserDataFromServer(false);
						}
					};
					thread.start();


				}
			} else if(requestCode == 3) {
				if(data.getStringExtra("RESULT_SETTING").contains("LOGOUT")) {
					Log.d(TAG, "Logout!!!");
					// Sets PREF_ALL to an empty value through UTILS, then opens ActivityMain;
					// finish removes this screen from the back stack.
					UTILS.SetPreference(mContext, "PREF_ALL", "");
					Intent intent = new Intent(mContext, ActivityMain.class);
					startActivity(intent);
					finish();
				}
			}
		}
	}

    private void GetUserDataFromServer(boolean bInit) {
        // Called from worker threads in InitData, onActivityResult and GetRefreshTask. With bInit
        // true, a successful reply is also saved to a file, the policy is applied and the country
        // defaults are settled. With bInit false, only data and rows are refreshed.
        HerokuManager.instance().FetchUserdata("all", USER_INFO.lastMessageId, new HerokuManager.OnCompleteListener() {
            @Override
            public void onComplete(boolean bSuccess, JSONObject object) {

                Log.d(TAG, "Success : " + bSuccess);
                if(!bSuccess){
                    SVProgressHUD.dismiss(mContext);
                }  else {// Parse and assign important objects
                    Log.d(TAG, "USER Data initialized " + mApplication.getApplicationContext().toString());
                    Log.w(TAG, "USER DATA " + object);

                    // Runs before the country loop below, so the list built by InitCountryNumber
                    // is in place when that loop reads COUNTRY_INFO.fromCountries.
                    SetUserData(object.optJSONObject("data"), bInit);
                    if(bInit) {
                        try {
                            // The whole data object, not just its policy, goes to Policy.json in
                            // app-private storage and replaces any earlier copy.
                            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput("Policy.json", Context.MODE_PRIVATE));
                            outputStreamWriter.write(object.optJSONObject("data").toString());
                            outputStreamWriter.close();
                        } catch (IOException e) {
                            Log.e("Exception", "File write failed: " + e.toString());
                        }
                        SetPolicy(object.optJSONObject("data"));

                        // Cleared only after the policy is applied, so onResume stops showing the
                        // loading HUD from here on.
                        bInitLoading = false;
                        // An empty area code falls back to "000", the same default SetUserData
                        // uses when the sender has no area.
                        if(getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getString("PREF_AREACODE_FROM_LIST", "").equals("")){
                            // Default area code
                            UTILS.SetPreference(mContext, "PREF_AREACODE_FROM_LIST", "000");
                        }
                        String verifiedCountry = getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getString("PREF_CONTRYCODE_FROM_LIST", "");
                        // An empty stored country is replaced by "United States" in the else
                        // branch. Otherwise each write in the loop stores the value just read, so
                        // the stored country stays verifiedCountry. The loop stops at the first
                        // country whose name equals it and has area_selectable set.
                        if(!verifiedCountry.equals("")) {
                            // Without a country list from the policy there is nothing to match.
                            for (AUTHENTICATION authentication : COUNTRY_INFO.fromCountries != null ? COUNTRY_INFO.fromCountries : new ArrayList<AUTHENTICATION>()) {
                                if (authentication.selected) {
                                    // Set default
                                    UTILS.SetPreference(mContext, "PREF_CONTRYCODE_FROM_LIST", verifiedCountry);
                                }
                                if (authentication.name.equals(verifiedCountry) && authentication.area_selectable) {
                                    UTILS.SetPreference(mContext, "PREF_CONTRYCODE_FROM_LIST", verifiedCountry);
                                    break;
                                }
                            }
                        } else {
                            // If no default Verified from server
                            UTILS.SetPreference(mContext, "PREF_CONTRYCODE_FROM_LIST", "United States");
                        }
                    }
                }
            }
        });
    }
    /**
     * Runs in the fetch callback. Order matters: InitCountryNumber may write a default country
     * with area "000", and the sender block after it then overrides those prefs with the account's
     * own values.
     */
    private void SetUserData(final JSONObject data, final boolean bInit){
        SharedPreferences sp = Application.getAppContext().getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE);
        
    	// User Information
    	if(sp.getString("PREF_ACCOUNT_PHONE_NUMBER", "").equals("")){
    		// Set dummy
			USER_INFO.number = UTILS.PhoneNumberFormat("10000000000");
			// A formatted placeholder number is stored only when none was saved, so an existing
			// phone number is kept.
			sp.edit().putString("PREF_ACCOUNT_PHONE_NUMBER", USER_INFO.number).commit();
    	}
		// optInt gives 0 when coins is missing, so the balance that onResume reads always parses.
		sp.edit().putString("PREF_ACCOUNT_BALANCE", String.valueOf(data.optInt("coins"))).commit();

    	// Policy
		JSONObject sender = data.optJSONObject("sender");

		try {
			// A missing messages object throws JSONException, which is caught below, and
			// COUNTRY_INFO stays as it was.
			InitCountryNumber(data.optJSONObject("policy").getJSONObject("messages"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			// With no sender, the country becomes "US" and the area "000". With a sender, the
			// country is written only when present, while a missing area_code resets the area to
			// "000".
			if(sender == null){
				sp.edit().putString("PREF_CONTRYCODE_FROM_LIST", "US").commit();
				sp.edit().putString("PREF_AREACODE_FROM_LIST", "000").commit();
			}
			else {
				if (sender.has("country")) {
					String countryName = sender.getString("country");
					sp.edit().putString("PREF_CONTRYCODE_FROM_LIST", countryName).commit();
				}
				if (sender.has("area_code"))
					sp.edit().putString("PREF_AREACODE_FROM_LIST", sender.getString("area_code")).commit();
				else
					sp.edit().putString("PREF_AREACODE_FROM_LIST", "000").commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Message / Number
		SetMessages(data);

        // List and adapter work is posted to the UI thread because this method runs in the network
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On init, the fresh list needs the new adapter that InitRoomList builds.
                // Otherwise the existing list is refilled in place for the current adapter.
                if(bInit)
                    list = new ArrayList<>();
                else
                    list.clear();
                for (int i = 0; USER_INFO.numbers != null && i < USER_INFO.numbers.size(); i++)
                    list.add(USER_INFO.numbers.get(i).toNumber + ":" + USER_INFO.numbers.get(i).fromNumber);

                if(bInit)
                    InitRoomList();
                else {
                    adapter.refreshItems(list, USER_INFO.numbers);
                    adapter.notifyDataSetChanged();
                }
                // The HUD is closed only after the rows are redrawn.
                EmptyRoomCheck();
                SVProgressHUD.dismiss(mContext);
            }
        });
    }

	/**
	 * Reloads USER_INFO.numbers from the database.
	 */
	public static void SetNumbers(JSONObject data){
		USER_INFO.numbers = DatabaseManager.instance().GetNumberInfos();
	}

	/**
	 * Inserts the messages array and applies messagelogs through SyncMessages, which returns the
	 * new last synced id. It then reloads messages and numbers, so USER_INFO mirrors the database
	 * rather than the raw JSON.
	 */
	public static void SetMessages(JSONObject data){
		JSONArray messages = data.optJSONArray("messages");
        if(USER_INFO.messages == null)
            USER_INFO.messages = new HashMap<>();
        DatabaseManager.instance().InsertMessage(messages);

        JSONArray syncs = data.optJSONArray("messagelogs");
        USER_INFO.lastSyncedMessageId = DatabaseManager.instance().SyncMessages(syncs);
        USER_INFO.messages = DatabaseManager.instance().GetMessageInfos();
        USER_INFO.numbers = DatabaseManager.instance().GetNumberInfos();
	}

	/**
	 * optString returns "" for missing keys, so only a non-empty passcode or rescue email is
	 * written; empty values leave the saved prefs as they are. A passcode also sets
	 * PREF_PASSCODE_USE to "true".
	 */
	public static void SetPasscode(final Context cont, final JSONObject passcode){
		USER_INFO.passcode = passcode.optString("passcode");
		USER_INFO.rescueEmail = passcode.optString("rescue_email");
		if(USER_INFO.passcode != null && USER_INFO.passcode.length() > 0){
			UTILS.SetPreference(cont, "PREF_PASSCODE_CHANGE", USER_INFO.passcode);
			UTILS.SetPreference(cont, "PREF_PASSCODE_USE", "true");
		}
		if(USER_INFO.rescueEmail != null &&USER_INFO.rescueEmail.length() > 0){
			UTILS.SetPreference(cont, "PREF_PASSCODE_RESCUE", USER_INFO.rescueEmail);
		}
	}

	// JSON to POJO convertor
	public static void SetPolicy(final JSONObject object) {
		USER_INFO.policy = object.optJSONObject("policy");

		// Assign policy objects
		JSONArray array = USER_INFO.policy.optJSONObject("products").optJSONArray("data");
		// Products merge into the existing list object by id: new ids are appended, and existing
		// entries keep their old fields. Example: held ids [a, b] and incoming [b, c] give [a, b,
		// c]. A JSONException ends the loop but keeps the items added so far.
		ArrayList<Product> tmp = USER_INFO.products;
		try {
			for (int i = 0; i < array.length(); i++) {
				Product tmpObj = new Product();
				tmpObj.id = array.getJSONObject(i).optString("id");
				tmpObj.desc = array.getJSONObject(i).optString("description");
				tmpObj.coins = array.getJSONObject(i).optInt("coins");
				tmpObj.price = array.getJSONObject(i).optString("price");

				if (tmp == null) tmp = new ArrayList<>();
				boolean bAdd = true;
				for (Product data : tmp) {
					if (data.id.equals(tmpObj.id)) {
						bAdd = false;
						break;
					}
				}
				if (bAdd) tmp.add(tmpObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		USER_INFO.products = tmp;

		if(USER_INFO.policy.optJSONObject("promotions") != null)
			USER_INFO.promotionTitle = USER_INFO.policy.optJSONObject("promotions").optString("title");
		// Without promotions the list below stays as it was.
		array = USER_INFO.policy.optJSONObject("promotions") != null ? USER_INFO.policy.optJSONObject("promotions").optJSONArray("data") : new JSONArray();
		// Promotions merge the same way, keyed by header title. A promotion whose title is already
		// held is dropped, together with its new data entries.
		ArrayList<Promotion> tmpPromotion = USER_INFO.promotions;
		try{
			for(int i = 0; i < array.length(); i++){
				Promotion tmpObj = new Promotion();
				tmpObj.header = array.getJSONObject(i).optJSONObject("header").optString("title");
				JSONArray promotionData = array.getJSONObject(i).optJSONArray("data");
				// A promotion without data entries keeps promotionDatas null.
				if(promotionData != null && promotionData.length() > 0){
					if(tmpObj.promotionDatas == null)
						tmpObj.promotionDatas = new ArrayList<>();

					for(int j = 0; j < promotionData.length(); j++){
						PromotionData data = new PromotionData();
						data.title = promotionData.getJSONObject(j).optString("title");
						data.id = promotionData.getJSONObject(j).optString("id");
						data.detail =promotionData.getJSONObject(j).optString("detail");
						data.selector =promotionData.getJSONObject(j).optString("selector");
						data.identifier =promotionData.getJSONObject(j).optString("identifier");

						JSONObject arg = promotionData.getJSONObject(j).optJSONObject("arguments");
						// arguments becomes a map only when present; otherwise data.arguments
						// keeps its default.
						if(arg != null){
							// Json to Map
							data.arguments = UTILS.jsonToMap(arg);
						}
						tmpObj.promotionDatas.add(data);
					}
				}

				if(tmpPromotion == null) tmpPromotion = new ArrayList<>();
				boolean bAdd = true;
				for(Promotion data : tmpPromotion){
					if(data.header.equals(tmpObj.header)){
						bAdd = false;
						break;
					}
				}
				if(bAdd) tmpPromotion.add(tmpObj);
			}

		}catch (JSONException e){
			e.printStackTrace();
		}
		USER_INFO.promotions = tmpPromotion;
	}

	/**
	 * Rebuilds fromCountries from scratch. A missing or empty array returns early and leaves the previous
	 * list and prefs untouched. Each country flagged default writes its code and resets the area
	 * to "000", so the last flagged country wins. A missing prefix becomes "0".
	 */
	private static void InitCountryNumber(JSONObject data){

		SharedPreferences sp = Application.getAppContext().getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE);

		JSONArray countries = data.optJSONArray("countries");
		if(countries == null || countries.length() == 0)
			return;

		// Setting up and refresh authentications
        if(COUNTRY_INFO.fromCountries == null)
            COUNTRY_INFO.fromCountries = new ArrayList<>();
        else
            COUNTRY_INFO.fromCountries.clear();

        for(int i = 0; i < countries.length(); i++){
            AUTHENTICATION authentication = new AUTHENTICATION();
            authentication.code = countries.optJSONObject(i).optString("code");
            authentication.name = countries.optJSONObject(i).optString("name");
            authentication.prefix = String.valueOf(countries.optJSONObject(i).optInt("prefix"));
            authentication.selected = countries.optJSONObject(i).has("default") ? countries.optJSONObject(i).optBoolean("default") : false;
            authentication.area_selectable = countries.optJSONObject(i).optBoolean("area_selectable");

            if(authentication.selected) {
                sp.edit().putString("PREF_CONTRYCODE_FROM_LIST", authentication.code).commit();
                sp.edit().putString("PREF_AREACODE_FROM_LIST", "000").commit();
            }
            COUNTRY_INFO.fromCountries.add(authentication);
        }
        Log.w(TAG, "Default Country : " + sp.getString("PREF_CONTRYCODE_FROM_LIST", ""));
	}

	private void InitRoomList(){
		// Runs again on every fetch with bInit true, so the view gets a new refresh listener and a
		// new adapter each time.
		listView = (PullToRefreshListView) findViewById(R.id.lv_room_list);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);


				// Shows the current date and time as the last-updated label.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// The refresh work runs in GetRefreshTask, whose onPostExecute ends the pull
				// animation.
				new GetRefreshTask().execute();
			}
		});
		// list and USER_INFO.numbers are parallel: list supplies getItem and the click keys, and
		// numbers supplies each row's content at the same position.
		adapter = new RoomListAdapter(this, R.layout.room_list_row, list, USER_INFO.numbers);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * Open the chat room of the clicked row
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {
				// The key is split at the first colon, as in onActivityResult.
				final String raw = (String) parent.getItemAtPosition(position);
				String toNumber = raw;
				String fromNumber = "";
				if(raw.contains(":")){
					fromNumber = raw.substring(raw.indexOf(":") + 1, raw.length());
					toNumber = raw.substring(0, raw.indexOf(":"));
				}
				Log.d(TAG, "On Click Room " + toNumber + ", " + fromNumber);
				OpenChatRoom(toNumber, fromNumber);
			}

		});
	}

	/**
	 * doInBackground starts the server fetch on a worker thread. onPostExecute then redraws on the
	 * UI thread from whatever list and USER_INFO.numbers hold at that moment, and ends the
	 * pull-to-refresh animation. SetUserData redraws again when the reply is handled.
	 */
	private class GetRefreshTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected String[] doInBackground(Void... params) {
			GetUserDataFromServer(false);
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			adapter.refreshItems(list, USER_INFO.numbers);
			adapter.notifyDataSetChanged();

			EmptyRoomCheck();

			// Call onRefreshComplete when the list has been refreshed.
			listView.onRefreshComplete();

			super.onPostExecute(result);
		}
	}
	
	private void OpenChatRoom(String toNumber, String fromNumber) {
		Intent intent = new Intent(mContext, ChatRoom.class);
		intent.putExtra("CHAT_ROOM_TITLE", toNumber);
		intent.putExtra("CHAT_ROOM_MY_NUM", fromNumber);
		// Request code 2 routes the chat room's result to the refresh branches of
		// onActivityResult.
		startActivityForResult(intent, 2);
	}
	
	private void NewChatRoom() {
		Intent accountsActivity = new Intent(mContext, ActivityNewConversation.class);
		// Request code 1: the result carries the new room's key.
		startActivityForResult(accountsActivity, 1);
	}

    /**
     * Refresh room list
     */
    public void RefreshRoomList(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                list.clear();
                // Rebuilds the keys from the in-memory USER_INFO.numbers without touching the
                // database.
                for (int i = 0; USER_INFO.numbers != null && i < USER_INFO.numbers.size(); i++)
                    list.add(USER_INFO.numbers.get(i).toNumber + ":" + USER_INFO.numbers.get(i).fromNumber);

                if(adapter != null){
                    adapter.refreshItems(list, USER_INFO.numbers);
                    adapter.notifyDataSetChanged();
                    EmptyRoomCheck();
                }
            }
        });
    }
	
	public void OnClickNewMessage(final View view)
	{
		NewChatRoom();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_room_list, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here.
		int id = item.getItemId();

		if(id == R.id.action_settings)
		{
			Intent intent = new Intent(this, ActivitySetting.class);
			// Settings reports back through request code 3, where a LOGOUT result is handled; the
			// shop returns no result.
			startActivityForResult(intent, 3);

			return true;
			
		}
		else if(id == R.id.action_shop)
		{
			Intent intent = new Intent(this, ActivityShop.class);
			startActivity(intent);
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows tv_no_room in place of the list when there are no rows. INVISIBLE keeps both views in
	 * the layout.
	 */
	private void EmptyRoomCheck() {
		if(list.size() == 0) {
			listView.setVisibility(View.INVISIBLE);
			TextView tv = (TextView)findViewById(R.id.tv_no_room);
			tv.setVisibility(View.VISIBLE);
		}
		else {
			listView.setVisibility(View.VISIBLE);
			TextView tv = (TextView)findViewById(R.id.tv_no_room);
			tv.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Adapter over the row keys, with a parallel NumberInfo list for row content. mIdMap gives
	 * each key its index, so getItemId stays tied to the key, as hasStableIds declares.
	 */
	private class RoomListAdapter extends ArrayAdapter<String> {
		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        Context mContext;
        List<NumberInfo> mNumberInfos;

        public RoomListAdapter(Context context, int textViewResourceId, List<String> objects, List<NumberInfo> numberInfos) {
            super(context, textViewResourceId, objects);

            mContext = context;
            mNumberInfos = numberInfos;
			for (int i = 0; i < objects.size(); ++i) {
				// If two rows share a key, the later index overwrites the earlier one.
				mIdMap.put(objects.get(i), i);
			}
		}


        /**
         * Replaces only the id map and the info list. The displayed keys are the list the adapter
         * was built with, so callers refill that same list before calling this and then call
         * notifyDataSetChanged.
         */
        public void refreshItems(List<String> objects, List<NumberInfo> numberInfos) {
			mIdMap.clear();

			mNumberInfos = numberInfos;
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}

		@Override
		public long getItemId(int position) {
			String item = getItem(position);
			if (mIdMap.containsKey(item)) {
				return mIdMap.get(item);
			}
			else {
				Log.d(TAG, "No Key.." + item + ", " + position);
				// A key missing from the map falls back to the position.
				return position;
			}
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView = convertView;
            // Row views are inflated once and then reused; the ViewHolder stored in the tag avoids
            // repeated findViewById calls.
            if(rowView == null)
            {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.room_list_row, null);

                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.tvTitle = (TextView) rowView.findViewById(R.id.tv_room_list_title);
                viewHolder.tvLastMessage = (TextView) rowView.findViewById(R.id.tv_room_list_last_message);
                viewHolder.tvTime = (TextView) rowView.findViewById(R.id.tv_room_list_time);
                viewHolder.ivNewMessage = (ImageView) rowView.findViewById(R.id.iv_room_list_new);

                rowView.setTag(viewHolder);
            }

			final ViewHolder holder = (ViewHolder) rowView.getTag();
            
            // Drops the first character of toNumber before the contact lookup, so toNumber must
            // hold at least one character.
            String toNmubmer = mNumberInfos.get(position).toNumber.substring(1, mNumberInfos.get(position).toNumber.length());
    		String title = UTILS.GetContactName(mContext, toNmubmer);
    		// Title precedence: a non-empty saved room title first, then the contact name, then
    		// the formatted to-number.
    		if(UTILS.GetRoomTitle(mContext, mNumberInfos.get(position).toNumber + ":" + mNumberInfos.get(position).fromNumber).equals("")) {
    			if(title == null) title = UTILS.PhoneNumberFormat(mNumberInfos.get(position).toNumber);
    		} else title = UTILS.GetRoomTitle(mContext, mNumberInfos.get(position).toNumber + ":" + mNumberInfos.get(position).fromNumber);

    		holder.tvTitle.setText(title);
    		holder.tvLastMessage.setText(mNumberInfos.get(position).lastMessage);
    		// A viewed value of 0 marks an unread room and shows the new-message icon.
    		if(mNumberInfos.get(position).viewed == 0.0)
    			holder.ivNewMessage.setVisibility(View.VISIBLE);
    		else
    			holder.ivNewMessage.setVisibility(View.INVISIBLE);
    		
    		Log.d(TAG, "Row : " + position + ", Time : " + mNumberInfos.get(position).lastMsgTime + ", " + mNumberInfos.get(position).lastMessage);
    		// Current time in seconds, from integer division of millis, minus lastMsgTime.
    		// Example: now 5,000,000 ms gives 5000, and lastMsgTime 4880 gives a diff of 120.
    		double diff = System.currentTimeMillis() / 1000 - mNumberInfos.get(position).lastMsgTime;
    		holder.tvTime.setText(UTILS.GetPostDuration((long) diff));
            
            return rowView;
        }
	}

	/**
	 * Holds a row's child views; getView stores it as the row's tag.
	 */
	static class ViewHolder {
		public TextView tvTitle, tvLastMessage, tvTime;
        public ImageView ivNewMessage;
	}
	 
	@Override
	public void onBackPressed() {
		// A second back press within 2000 ms of the first leaves the screen. Otherwise the press
		// only shows a toast and sets the flag.
		if(doubleBackToExitPressedOnce){
			super.onBackPressed();
		}else{
			this.doubleBackToExitPressedOnce = true;
			Toast.makeText(mContext, getResources().getString(R.string.alert_exit), Toast.LENGTH_SHORT).show();

			// The Handler clears the flag after 2000 ms, so a later single press shows the warning
			// again.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			},2000);
		}
	}
	
	/**
	 * Set by the first back press and cleared by the delayed Runnable.
	 */
	boolean doubleBackToExitPressedOnce = false;
}
