/*
 * Covers the room list screen. A first server fetch replaces local rows once, through a migration.
 * When offline, rooms are built from the local database. It also covers the menu, the double-back
 * exit, and the static SetPolicy and SetPasscode parsers. Other test classes reuse the helpers:
 * insertMessage writes one message row into DatabaseManager, open() builds the activity and waits
 * for its first load, and coins() finds the balance label.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lcsky.SVProgressHUD;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class RoomListTest {
    @Before
    public void setUp() throws IOException {
        Host.start();
    }

    /**
     * Builds a one-element JSON array for InsertMessage with a fixed time and status 200;
     * direction and read go in unquoted as a number and a boolean, the other values as quoted
     * strings, so they must contain no quote characters.
     */
    static void insertMessage(String id, String to, String from, String text, int direction, boolean read) throws Exception {
        DatabaseManager.instance().InsertMessage(new JSONArray("[{\"id\":\"" + id + "\",\"to\":\"" + to + "\",\"from\":\"" + from
                + "\",\"text\":\"" + text + "\",\"direction\":" + direction + ",\"time\":1700000000,\"read\":" + read + ",\"status\":200}]"));
    }

    static ActivityController<ActivityRoomList> open() {
        final ActivityController<ActivityRoomList> controller = Robolectric.buildActivity(ActivityRoomList.class).setup();
        // Both the initial-load flag and the progress overlay must clear before callers inspect
        // the list, or they could see rows from before the load finished.
        Host.waitFor(() -> !controller.get().bInitLoading && !SVProgressHUD.getEnabled());
        return controller;
    }

    static TextView coins(ActivityRoomList list) {
        return (TextView) list.findViewById(R.id.tv_coin);
    }

    @Test
    public void serverFetchFillsRoomsAfterTheOneTimeMigration() throws Exception {
        Host.signUp();
        Host.Reply sent = new Host.Reply();
        HerokuManager.instance().SendMessage("", "12125550199", "hello", null, null, sent);
        String own = sent.data().getString("from");
        // A local row for a room the server never had; the first open must drop it.
        insertMessage("stale", "19998887777", "12065559999", "old", 1, true);

        ActivityRoomList list = open().pause().resume().get(); // the balance shows on resume
        // Only the server's room remains, showing the migration replaced the local rows.
        assertEquals(Arrays.asList("12125550199:" + own), list.list);
        assertTrue(list.getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getBoolean("MIGRATION", false));
        assertTrue(new File(list.getFilesDir(), "Policy.json").exists());
        assertEquals("coin100", USER_INFO.products.get(0).id);
        // 90 is the 100 coins of a new sign-up less the cost of sending "hello"; at this balance
        // the label is red, while the 150 of the offline test shows brown.
        assertEquals("90 coins", coins(list).getText().toString());
        assertEquals(list.getResources().getColor(R.color.color_red01), coins(list).getCurrentTextColor());

        // a reply shows after pull to refresh
        Host.sms("12125550199", own, "hi back");
        Host.pull((PullToRefreshListView) list.findViewById(R.id.lv_room_list));
        Host.waitFor(() -> "hi back".equals(USER_INFO.numbers.get(0).lastMessage));

        // no migration the second time: local rows stay
        insertMessage("stale", "19998887777", "12065559999", "old", 1, true);
        open();
        assertTrue(DatabaseManager.instance().GetMessageInfos().containsKey("19998887777:12065559999"));
    }

    @Test
    public void offlineRoomsShowFromTheDatabase() throws Exception {
        Host.offline();
        ContactsProvider.add("Alice Doe", "+1 212-555-0101");
        // The sender number matches Alice Doe's contact, so the title must show her name; read
        // false is what makes the new-message mark visible.
        insertMessage("000000000001", "12065550001", "12125550101", "see you", 0, false);
        Context app = RuntimeEnvironment.getApplication();
        // With the host offline, this stored 150 is the balance whose label must be brown.
        app.getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).edit().putString("PREF_ACCOUNT_BALANCE", "150").commit();

        ActivityRoomList list = open().get();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.lv_room_list)).getRefreshableView();
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        assertEquals("Alice Doe", ((TextView) row.findViewById(R.id.tv_room_list_title)).getText().toString());
        assertEquals("see you", ((TextView) row.findViewById(R.id.tv_room_list_last_message)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_room_list_new).getVisibility());
        assertEquals(list.getResources().getColor(R.color.color_brown01), coins(list).getCurrentTextColor());

        shadowOf(list).clickMenuItem(R.id.action_shop);
        assertEquals(ActivityShop.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.action_settings);
        assertEquals(ActivitySetting.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // The first back press only shows the exit toast; only the second one finishes the screen.
        list.onBackPressed();
        assertEquals(list.getString(R.string.alert_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void policyKeepsTheFirstProductOfAnIdAndPasscodeTurnsTheLockOn() throws Exception {
        JSONObject data = new JSONObject("{\"policy\":{\"products\":{\"data\":["
                + "{\"id\":\"coin100\",\"coins\":100},{\"id\":\"coin100\",\"coins\":999},{\"id\":\"coin500\",\"coins\":500}]},"
                + "\"promotions\":{\"title\":\"Free coins\",\"data\":[{\"header\":{\"title\":\"Rate us\"},\"data\":[{\"id\":\"rate_us\"}]}]}}}");
        // Applied twice with coin100 listed twice, yet only two products remain and the first
        // keeps 100 coins: repeated calls do not pile up, and the first product of an id wins.
        ActivityRoomList.SetPolicy(data);
        ActivityRoomList.SetPolicy(data);
        assertEquals(2, USER_INFO.products.size());
        assertEquals(100, USER_INFO.products.get(0).coins);
        assertEquals(1, USER_INFO.promotions.size());
        assertEquals("Free coins", USER_INFO.promotionTitle);
        // A policy without a promotions key leaves the earlier promotion list in place.
        ActivityRoomList.SetPolicy(new JSONObject("{\"policy\":{\"products\":{\"data\":[]}}}")); // no promotions
        assertEquals(1, USER_INFO.promotions.size());

        Context app = RuntimeEnvironment.getApplication();
        ActivityRoomList.SetPasscode(app, new JSONObject("{\"passcode\":\"secret\",\"rescue_email\":\"me@mail.example\"}"));
        // An empty passcode afterwards must neither turn the lock off nor clear the values saved
        // by the first call.
        ActivityRoomList.SetPasscode(app, new JSONObject("{\"passcode\":\"\"}"));
        SharedPreferences prefs = app.getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("PREF_PASSCODE_USE", false));
        assertEquals("secret", prefs.getString("PREF_PASSCODE_CHANGE", ""));
        assertEquals("me@mail.example", prefs.getString("PREF_PASSCODE_RESCUE", ""));
    }
}
