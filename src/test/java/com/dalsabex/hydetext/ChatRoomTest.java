/*
 * Robolectric tests of the chat room against the test server driven by Host. Each test starts from
 * a new user whose room with OTHER holds a sent "hi" and a received "hey", and it opens the room
 * from the room list. The helpers open a room by clicking its row, read rows through the adapter
 * past the pull-to-refresh headers, and send text by waiting until the room is idle again. The
 * tests cover read marks and sync, sending offline and online, the first message of a new room,
 * copying a bubble and renaming the room, deleting a room, and sharing the conversation.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lcsky.SVProgressHUD;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest {
    /**
     * Eleven digits, within the 11 to 15 that ValidPhoneNumber accepts.
     */
    static final String OTHER = "12125550199";
    ActivityRoomList list;
    /**
     * The number the server allocated to this user for the room with OTHER.
     */
    String own;

    /** A new user who has sent "hi" to OTHER; returns the number the server allocated for it. */
    static String userWithARoom() throws IOException {
        Host.start();
        Host.signUp();
        Host.Reply reply = new Host.Reply();
        // The sender number is left empty, so the reply's "from" field carries the number the
        // server picked.
        HerokuManager.instance().SendMessage("", OTHER, "hi", null, null, reply);
        return reply.data().optString("from");
    }

    /** A user with one room holding a sent message and an unread reply, opened from the room list. */
    @Before
    public void setUp() throws IOException {
        // Order matters: the user and both messages must exist before the room list opens and
        // makes its first fetch.
        own = userWithARoom();
        Host.sms(OTHER, own, "hey");
        list = RoomListTest.open().get();
    }

    static ChatRoom openRoom(ActivityRoomList list, int row) {
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.lv_room_list)).getRefreshableView();
        // Header views come first in a PullToRefreshListView, so the row index is offset by their
        // count.
        shadowOf(rows).performItemClick(rows.getHeaderViewsCount() + row);
        return (ChatRoom) Host.next(list);
    }

    static View row(ChatRoom room, int position) {
        ListView rows = ((PullToRefreshListView) room.findViewById(R.id.lv_chat_list)).getRefreshableView();
        // Building the row through the adapter gives the view as it would be drawn without laying
        // out the list.
        return rows.getAdapter().getView(rows.getHeaderViewsCount() + position, null, rows);
    }

    static int rowCount(ChatRoom room) {
        ListView rows = ((PullToRefreshListView) room.findViewById(R.id.lv_chat_list)).getRefreshableView();
        // Headers and footers are subtracted so that the count covers messages only.
        return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
    }

    static void send(final ChatRoom room, String text) {
        ((EditText) room.findViewById(R.id.et_text_message)).setText(text);
        room.OnClickSend(null);
        // All three conditions must hold, so the helper returns only after the send has fully
        // finished, not when it starts.
        Host.waitFor(() -> !room.bSending && !SVProgressHUD.getEnabled() && ((EditText) room.findViewById(R.id.et_text_message)).length() == 0);
    }

    @Test
    public void rowsAreReadSynchedAndTextIsSent() throws Exception {
        // Feeds a synced log of type "E" that names the sent message; row 0 below then shows its
        // error status.
        DatabaseManager.instance().SyncMessages(new JSONArray("[{\"id\":\"999999999999\",\"type\":\"E\",\"ids\":[\""
                + USER_INFO.messages.get(OTHER + ":" + own).get(0).id + "\"]}]"));
        // The in-memory messages are reloaded so the room opens with the synced state.
        USER_INFO.messages = DatabaseManager.instance().GetMessageInfos();
        final ChatRoom room = openRoom(list, 0);
        assertEquals("hi", ((TextView) row(room, 0).findViewById(R.id.tv_even_text)).getText().toString());
        assertEquals(View.VISIBLE, row(room, 0).findViewById(R.id.error_message_status).getVisibility());
        assertEquals("hey", ((TextView) row(room, 1).findViewById(R.id.tv_odd_text)).getText().toString());
        assertEquals(View.INVISIBLE, row(room, 1).findViewById(R.id.error_message_status).getVisibility());
        // Opening the room marks the received message as read in the background, hence the wait.
        Host.waitFor(() -> DatabaseManager.instance().GetMessageInfos().get(OTHER + ":" + own).get(1).bRead);

        ConnectivityManager cm = (ConnectivityManager) room.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be restored after Host.offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        Host.offline();
        ((EditText) room.findViewById(R.id.et_text_message)).setText("more");
        room.OnClickSend(null);
        Host.waitFor(() -> "connection is not reachable".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(cm).setActiveNetworkInfo(network);
        send(room, "more");
        // Three rows: "hi", "hey" and "more"; the refused offline attempt added none.
        assertEquals(3, rowCount(room));
        assertEquals("80", room.getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).getString("PREF_ACCOUNT_BALANCE", ""));

        Host.sms(OTHER, own, "again");
        // A pull brings in the "again" that Host just delivered.
        Host.pull((PullToRefreshListView) room.findViewById(R.id.lv_chat_list));
        Host.waitFor(() -> rowCount(room) == 4);
        Host.waitFor(() -> DatabaseManager.instance().GetMessageInfos().get(OTHER + ":" + own).get(3).bRead);
        JSONArray messages = Host.messagesOnServer();
        assertEquals(4, messages.length());
        // Every message on the server, the sent ones included, must be marked read.
        for (int i = 0; i < messages.length(); i++) assertTrue(messages.optJSONObject(i).optBoolean("read"));
    }

    @Test
    public void theFirstMessageOfANewRoomTakesTheAllocatedNumber() {
        list.OnClickNewMessage(null);
        Intent newConversation = shadowOf(list).getNextStartedActivity();
        // Feeds the picker's result straight to the list instead of driving the picker's screen.
        shadowOf(list).receiveResult(newConversation, Activity.RESULT_OK, new Intent()
                .putExtra("RESULT_NEW_CHAT", "ADD_CHAT_ROOM").putExtra("RESULT_NEW_CHAT_TO_NUMBER", "14155550123"));
        final ChatRoom room = (ChatRoom) Host.next(list);
        send(room, "hello");
        // The room's own number is only known once the first message has been sent.
        assertFalse(room.mMyNumber.isEmpty());
        assertEquals(1, rowCount(room));

        room.onBackPressed();
        // Hands the room's result to the list, as the system would when the room closes.
        shadowOf(list).receiveResult(room.getIntent(), Activity.RESULT_OK, shadowOf(room).getResultIntent());
        // Room keys are "to:from", here the picked number joined to the allocated one.
        Host.waitFor(() -> list.list.contains("14155550123:" + room.mMyNumber));
    }

    @Test
    public void aBubbleIsCopiedAndTheTitleChanges() {
        ChatRoom room = openRoom(list, 0);
        // A long click on the received bubble opens a menu whose first item copies its text.
        row(room, 1).findViewById(R.id.ll_odd_bubble).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) room.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hey", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        shadowOf(room).clickMenuItem(R.id.action_change_title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_chnage_title)).setText("Work");
        Host.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Work", ((Toolbar) room.findViewById(R.id.tb_chat_room)).getTitle().toString());

        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.lv_room_list)).getRefreshableView();
        View first = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        // The list's first row shows the new title too, so the rename is stored where the list
        // reads titles.
        assertEquals("Work", ((TextView) first.findViewById(R.id.tv_room_list_title)).getText().toString());
    }

    @Test
    public void deletingARoomRemovesItOnTheServerThenHere() {
        ChatRoom room = openRoom(list, 0);
        // A title is stored first so the test can check that deleting the room removes it.
        UTILS.SetRoomTitle(room, OTHER + ":" + own, "Work");
        shadowOf(room).clickMenuItem(R.id.action_delete_room);
        Host.click(Host.alert(room.getString(R.string.message_chat_delete_room)), AlertDialog.BUTTON_POSITIVE);

        assertTrue(room.isFinishing());
        assertNull(DatabaseManager.instance().GetMessageInfos().get(OTHER + ":" + own));
        assertEquals("", UTILS.GetRoomTitle(room, OTHER + ":" + own));
        Host.Reply reply = new Host.Reply();
        HerokuManager.instance().FetchUserdata("all", null, reply);
        // The server's first message log entry for the user must now be of type "D".
        assertEquals("D", reply.data().optJSONArray("messagelogs").optJSONObject(0).optString("type"));
    }

    @Test
    public void shareOffersTheConversationAsOnePicture() throws IOException {
        ChatRoom room = openRoom(list, 0);
        shadowOf(room).clickMenuItem(R.id.action_share);
        // The chooser starts only after background work, so the test waits for it.
        Host.waitFor(() -> shadowOf(room).peekNextStartedActivity() != null);
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent share = shadowOf(room).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File png = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(png.getPath(), options);
        // Reading only the bounds checks the format and size without decoding any pixels.
        assertEquals("image/png", options.outMimeType);
        assertTrue(options.outHeight > 0);

        File folder = png.getParentFile(); // a file stands where the folder was
        // The folder is emptied first because File.delete fails on a directory that is not empty.
        for (File file : folder.listFiles()) file.delete();
        assertTrue(folder.delete() && folder.createNewFile());
        shadowOf(room).clickMenuItem(R.id.action_share);
        Host.alert("Failed to save the image.");
        // After the failed save the alert is shown and the progress HUD is gone.
        assertFalse(SVProgressHUD.getEnabled());
    }
}
