/*
 * Lets the user pick or type a recipient number and returns it to the activity that opened this
 * screen. On create it wires the number field and toolbar, reads the device contacts on a
 * background thread into three collections keyed by contact id, then builds the contact list on
 * the UI thread. Tapping a contact fills the number field, and the search action refills the same
 * collections from phone rows whose name or number matches. Sending prefixes the country number,
 * may warn about an earlier conversation with that number, and ends by putting the normalized
 * number in the result intent and finishing.
 */
package com.dalsabex.hydetext;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityNewConversation extends ActionBarActivity {

    private static final String TAG = "ActivityNewConversation";

    protected Application mApplication;


    EditText mContactNumber;
    EditText mTextMessage;

    /**
     * These are static, so they are shared by every instance and outlive the activity.
     * mCountryNumber is the prefix put before typed numbers. mToNumber is set by
     * OnClickOpenNewConversation and then read by CheckNewMessageSend, OpenNewConversationWithRoom
     * and FinishWithNewNumber.
     */
    static String mCountryNumber = "1";
    static String mCountryCode = "US";
    static String mToNumber;

    /**
     * Taken from COUNTRY_INFO.fromCountries in onCreate, or filled from the policy JSON by
     * InitCountryNumber.
     */
    ArrayList<AUTHENTICATION> validCountries;
    Context mContext;

    /**
     * The three collections share contact ids as keys: mContactIdList gives the row order,
     * mContactMap the row label and mNumbersMap the numbers for that id. InitContactData fills
     * them on a background thread, and OnClickSearch clears and refills them on the UI thread.
     */
    HashMap<String, ArrayList<String>> mNumbersMap = new HashMap<String, ArrayList<String>>();
    HashMap<String, String> mContactMap = new HashMap<String, String>();
    ArrayList<String> mContactIdList = new ArrayList<String>();
    ListView mContactListView;

    ContactListAdapter adapter;

    /**
     * bInitContact is true while InitContactList sets up the list. bLoadingContact is true while a
     * search runs and stops OnClickSearch from starting another. bRefreshingContacts is true
     * during RefreshContactList.
     */
    boolean bInitContact = false;
    boolean bRefreshingContacts, bLoadingContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_conversation);
        mApplication = (Application) getApplicationContext();

        mContext = this;

        InitNewConversation();
        // The device's contacts are read off the UI thread; InitContactList then fills the list.
        new Thread() {
            public void run() {
                InitContactData();
            }
        }.start();
        validCountries = COUNTRY_INFO.fromCountries;
        if (validCountries == null) {
            // With no policy and no country list, the default prefix "1" is kept.
            if (USER_INFO.policy == null) {
                mCountryNumber = "1";
            } else {
                try {
                    InitCountryNumber(USER_INFO.policy.getJSONObject("messages"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mCountryCode = UTILS.GetCurrentCountry(mContext, "CODE");
            mCountryNumber = UTILS.GetCurrentCountry(mContext, "NUMBER");
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_new_conversation, menu);
        return true;
    }


    @Override
    protected void onStart() {
        super.onStart();
        mApplication.bind();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mApplication.unbind();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();

        if (id == R.id.action_new_conversation_send) {
            OnClickOpenNewConversation();
        } else if (id == android.R.id.home) {
            FinishWithNewNumber(false, null);
        } else {
            result = super.onOptionsItemSelected(item);
        }


        return result;
    }

    @Override
    public void onBackPressed() {
        FinishWithNewNumber(false, null);
    }


    /**
     * The formatting watcher reformats the number as it is typed. The keyboard's search action
     * runs OnClickSearch on the text typed so far, and the soft keyboard is forced open when the
     * screen appears.
     */
    private void InitNewConversation() {
        mTextMessage = (EditText) findViewById(R.id.et_text_message);
        mContactNumber = (EditText) findViewById(R.id.et_contact_to);
        mContactNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mContactNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    OnClickSearch(null);
                    handled = true;
                }
                return handled;
            }
        });
        mTextMessage = (EditText) findViewById(R.id.et_text_message);

        Toolbar actionBarToolBar = (Toolbar) findViewById(R.id.tb_new_conversation);
        setSupportActionBar(actionBarToolBar);

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Runs on the background thread started in onCreate. One query lists all contacts, and for
     * each contact that reports a phone number a second query reads its phone rows. Contacts
     * without a phone number never reach the collections. InitContactList is called once the loop
     * ends.
     */
    private void InitContactData() {
        {
            ContentResolver cr = getContentResolver();
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    null, null, null, null);

            if (cur.getCount() > 0) {

                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cur.getString(cur
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    ArrayList<String> phonenumber = new ArrayList<String>();

                    // HAS_PHONE_NUMBER is read as a string and parsed, so any value above zero
                    // counts as having a number.
                    if (Integer
                            .parseInt(cur.getString(cur
                                    .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null,
                                null);
                        while (pCur.moveToNext()) {
                            phonenumber.add(pCur
                                    .getString(pCur
                                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                        }
                        pCur.close();

                        ArrayList<String> numbers = new ArrayList<String>();
                        for (String number : phonenumber) {
                            numbers.add(number);
                        }

                        // The same id goes into both maps and the list, which keeps the three
                        // collections in step for the adapter and the click handler.
                        mNumbersMap.put(id, numbers);
                        mContactMap.put(id, name);
                        mContactIdList.add(id);
                    }
                }
            }
        }
        InitContactList();
    }

    /**
     * Posts the list setup to the UI thread, because it is called from the background contact
     * thread as well as from OnClickSearch. Each call builds a new adapter over the current
     * mContactIdList and mContactMap.
     */
    private void InitContactList() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                bInitContact = true;

                // init and add the list view
                mContactListView = (ListView) findViewById(R.id.lv_contact_list);
                adapter = new ContactListAdapter(mContext, R.layout.contact_row, mContactIdList, mContactMap);
                mContactListView.setAdapter(adapter);

                // listen on item click
                mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {

                        // get numbers list
                        String item = (String) parent.getItemAtPosition(position);
                        // The adapter's items are contact ids, so the clicked item is the key into
                        // mNumbersMap.
                        ArrayList<String> numbers = mNumbersMap.get(item);
                        // let the user choose one of several numbers
                        if (numbers.size() > 1) {

                            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
                            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                                    mContext,
                                    android.R.layout.select_dialog_item, numbers);
                            builderSingle.setAdapter(arrayAdapter,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                            String strName = arrayAdapter.getItem(which);
                                            dialog.dismiss();
                                            // Dashes and spaces are removed from the chosen
                                            // number, so " 555-123 4567" becomes "555-123 4567"
                                            // after trim, then "555123 4567", then "5551234567".
                                            strName = strName.trim().replace("-", "");
                                            strName = strName.replace(" ", "");

                                            // set to edit box
                                            mContactNumber.setText(strName);
                                        }
                                    });

                            // show the options
                            builderSingle.show();

                        } else {

                            // get the number
                            String selectedNumber = numbers.get(0);
                            String strippedNumber = PhoneNumberUtils
                                    .stripSeparators(selectedNumber);
                            int toa = PhoneNumberUtils.toaFromString(selectedNumber);
                            // The single number goes into the field as stored, separators
                            // included, unlike the dialog path above.
                            mContactNumber.setText(selectedNumber);
                        }
                    }
                });

                // Clearing bLoadingContact here ends a search that had to build the list for the
                // first time.
                bInitContact = false;
                if (bLoadingContact)
                    bLoadingContact = false;
            }
        });

    }

    /**
     * Builds one AUTHENTICATION per entry of the policy's "countries" array. The prefix comes from
     * optInt, so {"prefix":44} gives "44" and a missing prefix gives "0". An entry whose "default"
     * is true sets mCountryNumber and mCountryCode, and with several defaults the last one wins. A
     * non-null COUNTRY_INFO.fromCountries is cleared and refilled in place, otherwise a new list
     * is held only in validCountries.
     */
    private void InitCountryNumber(JSONObject numberPolicy) {

        JSONArray countries = numberPolicy.optJSONArray("countries");
        // A missing or empty countries array leaves validCountries and the current country number
        // untouched.
        if (countries == null || countries.length() == 0) return;

        AUTHENTICATION currentAuth = null;
        validCountries = COUNTRY_INFO.fromCountries;
        if (validCountries == null) {
            validCountries = new ArrayList<AUTHENTICATION>();
        } else {
            validCountries.clear();
        }

        for (int i = 0; i < countries.length(); i++) {
            currentAuth = new AUTHENTICATION();
            currentAuth.code = countries.optJSONObject(i).optString("code");
            currentAuth.name = countries.optJSONObject(i).optString("name");
            currentAuth.prefix = String.valueOf(countries.optJSONObject(i).optInt("prefix"));
            // An entry without "default" is not selected.
            currentAuth.selected = (countries.optJSONObject(i).has("default")) ? countries.optJSONObject(i).optBoolean("default") : false;
            if (currentAuth.selected) {
                mCountryNumber = currentAuth.prefix;
                mCountryCode = currentAuth.code;
            }
            currentAuth.area_selectable = countries.optJSONObject(i).optBoolean("area_selectable");

            validCountries.add(currentAuth);
        }

    }

    private String getSendNumber() {
        // A "+" is dropped first, so "+1 555-1234" counts as beginning with "1".
        String tmpNumber = mContactNumber.getText().toString().replace("+", "");
        // Text that already begins with the country number is kept as typed. Anything else gets
        // it in front, so "5551234" becomes "15551234" with the default "1".
        if (!tmpNumber.startsWith(getCountryNumber())) {
            tmpNumber = getCountryNumber() + tmpNumber;
        }
        // With an empty field the result is the country number alone, for example "1".
        return tmpNumber;
    }

    /**
     * Returns true when sending may go on. If the policy's messages.receiver.duplicatable is
     * false, it returns true at once without checking history. Otherwise, including when
     * "messages" or "receiver" is missing and getJSONObject throws, it scans USER_INFO.numbers for
     * the normalized mToNumber. A match shows a dialog and returns false, and the dialog then
     * decides the next step.
     */
    private boolean CheckNewMessageSend() {
        boolean allowed = true;
        try{
            if(USER_INFO.policy != null){
                if(!USER_INFO.policy.getJSONObject("messages").getJSONObject("receiver").optBoolean("duplicatable")){
                    Log.d(TAG, "Not supported send message to one user from multiple user");
                    return allowed;
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        // A null history list is replaced by an empty one, so the loop runs zero times and sending
        // is allowed.
        if(USER_INFO.numbers == null)
            USER_INFO.numbers = new ArrayList<NumberInfo>();
        for (NumberInfo ni : USER_INFO.numbers) {
            if (ni.toNumber.equals(UTILS.NormalizedNumber(mToNumber))) {

                AlertDialog alertDialog = new AlertDialog.Builder(ActivityNewConversation.this).create();
                alertDialog.setMessage(getResources().getString(R.string.dialog_exist_send_history));
                // Choosing a new message goes on with the send, and cancel leaves the screen
                // without a result.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.button_new_message), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        OpenNewConversationWithRoom(false);
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        FinishWithNewNumber(false, null);
                    }
                });

                alertDialog.show();
                allowed = false;
                // Stops at the first match so only one dialog is shown.
                break;
            }
        }
        return allowed;
    }

    /**
     * Shows the names from country_arrays and writes "US" into the tapped view for the first
     * choice and "CA" for any other. Both choices set mCountryNumber to "1", and mCountryCode is
     * not changed.
     */
    public void OnClickChangeCountry(View v) {
        if (v instanceof TextView) {
            final TextView tv = (TextView) v;
            List<String> regions = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.country_arrays)));


            AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                    mContext,
                    android.R.layout.select_dialog_item, regions);
            builderSingle.setAdapter(arrayAdapter,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {

                            String strName = arrayAdapter.getItem(which);
                            dialog.dismiss();
                            if (tv != null)
                                tv.setText((which == 0) ? "US" : "CA");
                            mCountryNumber = "1";
                        }
                    });

            // show the options
            builderSingle.show();

        }
    }

    /**
     * Checks the normalized number. A number that fails gets a dialog where OK sends it anyway and
     * the negative button leaves the user on this screen. A valid number finishes at once. Both
     * paths pass "", so no ":" suffix is added.
     */
    private void OpenNewConversationWithRoom(boolean bUseExistRoom) {
        Log.d(TAG, "Exist Conversation.." + mToNumber + " With exist room " + bUseExistRoom);
        if(!UTILS.ValidPhoneNumber(UTILS.NormalizedNumber(mToNumber))) {
            new AlertDialog.Builder(mContext)
                    .setMessage(getResources().getString(R.string.error_invalid_number_continue) + "\n +" + mToNumber)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            FinishWithNewNumber(true, "");
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        } else
            FinishWithNewNumber(true, "");
    }

    private String checkCountryNumber(String number) {
        // strip every leading country number, "1" or another
        while (number.startsWith(getCountryNumber()))
            number = number.substring(getCountryNumber().length());

        // For example, with country number "1", "1115551234" loses all three leading "1"s to
        // become "5551234" and is returned as "15551234".
        return getCountryNumber() + number;

    }

    /**
     * Builds the number from the field, normalizes its country prefix, runs the history check, and
     * only then opens the conversation. Each step may stop the flow with a dialog.
     */
    public void OnClickOpenNewConversation() {
        mToNumber = getSendNumber();
        if (mToNumber == null || mToNumber.length() == 0) {
            UTILS.OpenAlertDialog(mContext, getResources().getString(R.string.error_invalid_number));
            return;
        }

        Log.w(TAG, "Number : " + mToNumber);
        // The number is normalised a second time here. A leading country number is stripped and
        // put back, so a number typed with or without it gives the same result.
        mToNumber = checkCountryNumber(mToNumber);
        Log.w(TAG, "Number : " + mToNumber);

        // A false result means a dialog is showing, and its buttons carry on the flow.
        if (!CheckNewMessageSend()) return;

        OpenNewConversationWithRoom(true);

    }

    /**
     * With bExistNewNumber the starting intent gets the result extras and RESULT_OK. A non-empty
     * withFromNumber would be added after a ":", for example "15551234:X", but every call here
     * passes "" or null. Without the flag no result is set and the activity just finishes.
     */
    private void FinishWithNewNumber(boolean bExistNewNumber, String withFromNumber) {
        if (bExistNewNumber) {
            String sendNumber = UTILS.NormalizedNumber(mToNumber);
            if (withFromNumber != null && withFromNumber.length() > 0)
                sendNumber = sendNumber + ":" + withFromNumber;
            Intent intent = getIntent();
            intent.putExtra("RESULT_NEW_CHAT", "ADD_CHAT_ROOM");
            intent.putExtra("RESULT_NEW_CHAT_TO_NUMBER", sendNumber);
            setResult(RESULT_OK, intent);

        }
        finish();
    }

    /**
     * Rebuilds the collections from the phone data rows, one row per number, so a contact with two
     * numbers gives two entries labelled "name, number". Searches are skipped while the list is
     * being set up or while another search is loading.
     */
    public void OnClickSearch(View v) {

        if ((mContactNumber.getText() == null
                && mContactNumber.getText().length() == 0)
                || bInitContact) {
            return;
        } else if (bLoadingContact) return;

        bLoadingContact = true;
        String searchText = mContactNumber.getText().toString();

        // clear array
        mNumbersMap.clear();
        mContactMap.clear();
        mContactIdList.clear();

        Uri contactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // Only the columns read below are requested.
        final String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, ContactsContract.CommonDataKinds.Phone.NUMBER};

        Cursor people = getContentResolver().query(contactsUri, projection, null, null, null);

        int indexId = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
        int indexName = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        int indexNumber = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        int indexHasNum = people.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
        // The cursor is moved to the first row before the count check, and an empty result closes
        // it and clears the loading flag.
        people.moveToFirst();
        if (people.getCount() == 0) {
            people.close();
            bLoadingContact = false;
            return;
        }

        // Text that matches Patterns.PHONE is searched as a substring of each number, and any
        // other text as a substring of each name. String.contains is case-sensitive, so "Ann"
        // matches "Anna" but "ann" does not.
        boolean bPhone = Patterns.PHONE.matcher(searchText).matches();
        do {
            boolean bValid;
            String id = people.getString(indexId);
            String name = people.getString(indexName);
            String number = people.getString(indexNumber);
            int hasNum = people.getInt(indexHasNum);

            // In a do-while, continue jumps to the moveToNext condition, so skipped rows still
            // advance the cursor.
            if (id == null || name == null || number == null || hasNum == 0)
                continue;

            if (bPhone) {
                bValid = number.contains(searchText);
            } else {
                bValid = name.contains(searchText);
            }

            if (bValid && hasNum > 0) {
                ArrayList<String> numbers = new ArrayList<String>();
                numbers.add(number);
                mNumbersMap.put(id, numbers);
                mContactMap.put(id, name + ", " + number);
                mContactIdList.add(id);
            }

        } while (people.moveToNext());
        people.close();

        // The adapter is still null when the background contact load has not reached
        // InitContactList. In that case the list is built from the search results, and
        // InitContactList clears bLoadingContact.
        if (adapter == null) {
            InitContactList();
        } else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The refresh is skipped while list setup or another refresh is running.
                    if (bInitContact || bRefreshingContacts)
                        return;
                    // notify to refresh list of contacts
                    adapter.RefreshContactList(mContactIdList, mContactMap);
                    adapter.notifyDataSetChanged();
                    bLoadingContact = false;
                }
            });
        }

    }


    /**
     * Falls back to "1" when no country number has been set.
     */
    private String getCountryNumber() {
        if (mCountryNumber == null)
            mCountryNumber = "1";
        return mCountryNumber;
    }


    /**
     * this class is responsible to handle list of contacts
     */
    private class ContactListAdapter extends ArrayAdapter<String> {
        /**
         * mIdMap maps each contact id to its position for getItemId, and mName maps each id to the
         * text shown in its row.
         */
        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();
        HashMap<String, String> mName = new HashMap<String, String>();
        Context mContext;

        /**
         * The id-to-position map is built from the starting list, and a repeated id keeps its last
         * position.
         */
        public ContactListAdapter(Context context, int textViewResourceId,
                                  List<String> objects, HashMap<String, String> contactList) {
            super(context, textViewResourceId, objects);
            mContext = context;
            mName = contactList;
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        /**
         * Only the two maps are rebuilt. The rows come from the list given to the constructor,
         * which is the activity's mContactIdList that OnClickSearch refills in place.
         */
        public void RefreshContactList(List<String> objects, HashMap<String, String> contactList) {
            bRefreshingContacts = true;
            mIdMap.clear();
            mName = contactList;
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
            bRefreshingContacts = false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.contact_row, null);
                // configure view holder
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) rowView.findViewById(R.id.tv_contact_name);
                rowView.setTag(viewHolder);
            }

            // fill data
            ViewHolder holder = (ViewHolder) rowView.getTag();
            holder.tvName.setText(mName.get(getItem(position)));
            Log.d(TAG, "Pos : " + position + ", ID : " + getItem(position) + ", TEXT : " + mName.get(getItem(position)));

            return rowView;
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }

    /**
     * Caches the name TextView so findViewById runs only once, when a row is first inflated.
     */
    static class ViewHolder {
        public TextView tvName;
    }
}
