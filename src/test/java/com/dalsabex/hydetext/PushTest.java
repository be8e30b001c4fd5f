/*
 * Checks what the app does when a Parse push for an incoming text arrives. With the room list in
 * front, it shows a toast naming the sender and refreshes the row. With a chat room in front, it
 * adds the message to the room. With no current screen, it posts a notification instead. push()
 * first stores the text on the host through Host.sms and then broadcasts the same data in Parse's
 * receive intent, so the refresh has a message to fetch.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    static final String OTHER = ChatRoomTest.OTHER;
    ActivityRoomList list;
    String own;

    @Before
    public void setUp() throws IOException {
        own = ChatRoomTest.userWithARoom();
        list = RoomListTest.open().get();
    }

    /** A text arrives at the server, and Parse hands the app its push. */
    private void push(String text) throws IOException {
        Host.sms(OTHER, own, text);
        // The payload gives sender and receiver in the same order as the room key OTHER + ":" +
        // own that is used further down.
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"" + text + "\",\"payload\":{\"from_number\":\"" + OTHER + "\",\"to_number\":\"" + own + "\"}}");
        RuntimeEnvironment.getApplication().sendBroadcast(push);
    }

    private void waitForToast(final String text) {
        Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theRoomListRefreshesInPlaceNamingTheSender() throws IOException {
        push("one");
        // The toast names the sender by formatted number here, by contact name once one is added,
        // and by room title once one is set.
        waitForToast("+1 212-555-0199\n\tone");
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.lv_room_list)).getRefreshableView();
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount(), null, rows);
        assertEquals("one", ((TextView) row.findViewById(R.id.tv_room_list_last_message)).getText().toString());

        ContactsProvider.add("Carol Poe", "+1 212-555-0199");
        push("two");
        waitForToast("Carol Poe\n\ttwo");

        UTILS.SetRoomTitle(list, OTHER + ":" + own, "Work");
        push("a text longer than twenty");
        // The 25-character text is cut to its first 17 characters plus "...", 20 characters in
        // all.
        waitForToast("Work\n\ta text longer tha...");
    }

    @Test
    public void theChatRoomRefreshesInPlace() throws IOException {
        final ChatRoom room = ChatRoomTest.openRoom(list, 0);
        push("one");
        // The pushed text must bring the open room to two rows without reopening it.
        Host.waitFor(() -> ChatRoomTest.rowCount(room) == 2);
    }

    @Test
    public void anotherScreenInFrontGetsParsesNotification() throws IOException {
        ((Application) RuntimeEnvironment.getApplication()).SetCurrentContext(null);
        // With the current context cleared, the push must end as one system notification and no
        // toast at all.
        push("one");
        NotificationManager notifications = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(() -> shadowOf(notifications).size() == 1);
        assertTrue(ShadowToast.shownToastCount() == 0);
    }
}
