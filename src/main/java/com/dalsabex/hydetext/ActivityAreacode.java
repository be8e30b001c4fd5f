/*
 * Lets the user pick an area code from a list fetched from the server and returns it to the
 * caller. On create it seeds the shared COUNTRY_INFO.areacodes list with a default "000" entry and
 * starts an empty-keyword search. Each search runs HerokuManager.GetAreaCode on a new thread,
 * builds a fresh list with the default entry first, and swaps it in on the UI thread before
 * MakeList rebuilds the string list the adapter holds. Rows draw their text from
 * COUNTRY_INFO.areacodes by position, so it must stay in step with mAreacodeList. Tapping a row
 * ends the activity with that code as the result; the home button ends it without one.
 */
package com.dalsabex.hydetext;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityAreacode extends ActionBarActivity {
    private static final String TAG = "ActivityAreacode";

    Context mContext;
    ListView mAreacodeListView;
    EditText etKeyword;

    protected Application mApplication;
    /**
     * Area-code strings held by the adapter, filled from COUNTRY_INFO.areacodes in the same order
     * so positions match.
     */
    ArrayList<String> mAreacodeList = new ArrayList<>();
    /**
     * Country code from the launching Intent, sent with every search.
     */
    String mCountryCode;
    AreacodeListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_areacode);

        mApplication = (Application)getApplicationContext();

        mContext = this;

        InitAreacode();

        OnSearchWithKeyword("");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Paired with unbind in onStop, so the binding is held only while the activity is started.
        mApplication.bind();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mApplication.unbind();
    }

    /**
     * Must run before the first search: it sets mCountryCode, which every search sends, and resets
     * the shared list to just the default entry so the list shows something before the server
     * answers.
     */
    private void InitAreacode() {
        Toolbar actionBarToolBar = (Toolbar) findViewById(R.id.tb_areacode);
        setSupportActionBar(actionBarToolBar);

        mCountryCode = getIntent().getStringExtra(ACTIVITY_EXTRA.AREACODE_COUNTRY_CODE);

        etKeyword = (EditText)findViewById(R.id.et_areacode);

        // The static list can outlive an earlier visit to this screen, so it is emptied rather
        // than reused with stale entries.
        if (COUNTRY_INFO.areacodes == null) {
            COUNTRY_INFO.areacodes = new ArrayList<>();
        } else {
            COUNTRY_INFO.areacodes.clear();
        }

        AREACODE sCode = new AREACODE();
        // The "000" default entry heads the list here and in every search result; its label comes
        // from resources, not the server.
        sCode.area_code = "000";
        sCode.country = "";
        sCode.region = "";

        sCode.text = mContext.getResources().getString(R.string.pref_areacode_from_default);
        COUNTRY_INFO.areacodes.add(sCode);

        MakeList();
    }

    /**
     * Copies each shared entry's area_code into mAreacodeList; the first call creates the adapter
     * and click listener, later calls rebuild the adapter's id map and notify it.
     */
    private void MakeList() {
        // List and adapter changes run on the UI thread, which also hands over each search's
        // answer.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mAreacodeList == null) {
                    mAreacodeList = new ArrayList<>();
                } else {
                    mAreacodeList.clear();
                }

                for (AREACODE sCode : COUNTRY_INFO.areacodes) {
                    mAreacodeList.add(sCode.area_code);
                }

                // mAreacodeListView doubles as the first-call flag; the ArrayAdapter keeps
                // mAreacodeList itself, so clearing and refilling it in place is what changes the
                // shown items.
                if (mAreacodeListView == null) {
                    mAreacodeListView = (ListView) findViewById(R.id.lv_areacode);
                    adapter = new AreacodeListAdapter(mContext, R.layout.areacode_row, mAreacodeList);

                    mAreacodeListView.setAdapter(adapter);
                    mAreacodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The item is the area_code string, e.g. "000" for the default row,
                            // which becomes the result.
                            String selectedCode = (String) parent.getItemAtPosition(position);
                            Finish(selectedCode);
                        }
                    });
                } else {
                    adapter.RefreshAreacodeList(mAreacodeList);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Runs the server query off the UI thread. On failure, or when the response has no "data"
     * array, nothing changes and the list keeps its last contents.
     */
    private void OnSearchWithKeyword(final String keyword) {
        new Thread() {
            @Override
            public void run() {
                HerokuManager.instance().GetAreaCode(keyword,  mCountryCode, new HerokuManager.OnCompleteListener() {
                    @Override
                    public void onComplete(boolean bSuccess, JSONObject result) {
                        if (bSuccess) {
                            Log.d(TAG, "Areacode get response : " + result);
                            JSONArray array = result.optJSONArray("data");

                            if (array != null) {
                                // Built apart and handed over on the UI thread, so getView never
                                // reads a list that this thread or another search is refilling.
                                final ArrayList<AREACODE> areacodes = new ArrayList<>();

                                AREACODE sCode = new AREACODE();
                                sCode.area_code = "000";
                                sCode.country = "";
                                sCode.region = "";

                                sCode.text = mContext.getResources().getString(R.string.pref_areacode_from_default);
                                areacodes.add(sCode);

                                for (int i = 0; i < array.length(); i++) {
                                    sCode = new AREACODE();

                                    // optString yields an empty string for a missing field, so
                                    // each server row still becomes an entry.
                                    sCode.area_code = array.optJSONObject(i).optString("area_code");
                                    sCode.country = array.optJSONObject(i).optString("country");
                                    sCode.region = array.optJSONObject(i).optString("region");
                                    sCode.text = array.optJSONObject(i).optString("text");

                                    areacodes.add(sCode);
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // runOnUiThread runs at once when already on the UI
                                        // thread, so MakeList refills mAreacodeList right after
                                        // the shared list is replaced, keeping both the same
                                        // length for getView.
                                        COUNTRY_INFO.areacodes = areacodes;
                                        MakeList();
                                    }
                                });
                            }

                        }
                    }
                });

            }
        }.start();
    }

    /**
     * Caches the row's TextView in the row's tag so reused rows skip findViewById.
     */
    static class ViewHolder {
        public TextView tvName;
    }

    /**
     * Search button handler; the toast shows even for an empty keyword, but only a non-empty one,
     * e.g. "21", starts a query with mCountryCode.
     */
    public void OnCLickSearchAreacode(View view) {
        String key = etKeyword.getText().toString();

        Toast.makeText(mContext,"Area code search : " + key, Toast.LENGTH_SHORT).show();

        if (key != null && key.length() > 0) {
            OnSearchWithKeyword(key);
        }
    }

    /**
     * Maps each area-code string to its index so getItemId can report ids; for duplicate codes the
     * last index wins.
     */
    private class AreacodeListAdapter extends ArrayAdapter<String> {
        Context mContext;
        HashMap<String, Integer> mIdMap = new HashMap<>();

        public AreacodeListAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);

            mContext = context;

            for (int i = 0; i < objects.size(); i++) {
                mIdMap.put(objects.get(i), i);
            }
        }

        /**
         * Only rebuilds the id map; the items come from the list the adapter already holds, which
         * MakeList refills before calling this.
         */
        public void RefreshAreacodeList(List<String> objects) {
            mIdMap.clear();
            for (int i = 0; i < objects.size(); i++) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // The id is the item's index when the map was last built, e.g. the default "000" entry
            // gets 0.
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            // Returning true tells the ListView it may match rows across data changes by the ids
            // from mIdMap.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.areacode_row, null);
                // configure view holder
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) rowView.findViewById(R.id.tv_areacode_name);
                rowView.setTag(viewHolder);
            }

            // fill data
            ViewHolder holder = (ViewHolder) rowView.getTag();

            // Shows the entry's descriptive text at the same position rather than the bare code
            // the adapter holds, e.g. the default row shows its resource label while its item is
            // "000".
            holder.tvName.setText(COUNTRY_INFO.areacodes.get(position).text);
            holder.tvName.setTextColor(getResources().getColor(R.color.color_brown01));

            return rowView;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean bRet = true;

        if (id == R.id.action_areacode_save) {

        } else if (id == android.R.id.home) {
            // Home leaves without setting a result, so the caller gets RESULT_CANCELED.
            Finish(null);
        } else {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    /**
     * Reuses the launching Intent to carry the chosen code under ACTIVITY_RESULT.SETTING_AREACODE,
     * so it still carries the country code extra too; a null code finishes with no result set.
     */
    private void Finish(String selectedCode) {
        if (selectedCode != null) {
            Intent intent = getIntent();
            intent.putExtra(ACTIVITY_RESULT.SETTING_AREACODE, selectedCode);
            setResult(Activity.RESULT_OK, intent);
        }

        finish();
    }
}
