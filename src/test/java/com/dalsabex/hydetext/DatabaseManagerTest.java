/*
 * Checks that DatabaseManager groups server messages into rooms, applies sync logs that delete or
 * mark messages, stores reads and keeps pictures per message id. Each test first calls Host.start,
 * which clears the manager's singleton field, so instance() builds the manager anew. setUp then
 * inserts three messages: a sent one, its reply, and one in a second room.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    DatabaseManager db;

    @Before
    public void setUp() throws Exception {
        Host.start();
        db = DatabaseManager.instance();
        // a sent message, a reply to it, and a message in a second room with another own number
        db.InsertMessage(new JSONArray("["
                + "{\"id\":\"000000000001\",\"to\":\"12125550199\",\"from\":\"12065550001\",\"text\":\"hi\",\"direction\":1,\"time\":100,\"read\":true,\"status\":200},"
                + "{\"id\":\"000000000002\",\"to\":\"12065550001\",\"from\":\"12125550199\",\"text\":\"hey\",\"direction\":0,\"time\":200,\"read\":false,\"status\":200,"
                + "\"attachments\":[{\"url\":\"http://127.0.0.1/a.jpg\",\"type\":\"image/jpeg\"}]},"
                + "{\"id\":\"000000000003\",\"to\":\"14155550100\",\"from\":\"12065550002\",\"text\":\"yo\",\"direction\":1,\"time\":150,\"read\":true,\"status\":200}]"));
    }

    @Test
    public void messagesAreKeptPerRoomWithTheFirstCopyOfAnId() throws Exception {
        // Inserting id 000000000001 again with other text must leave the stored "hi" in place,
        // because the first copy of an id wins.
        db.InsertMessage(new JSONArray("[{\"id\":\"000000000001\",\"to\":\"12125550199\",\"from\":\"12065550001\",\"text\":\"changed\",\"direction\":1,\"time\":100,\"read\":true,\"status\":200}]"));

        // The room key is the other party's number, a colon, then the own number.
        List<MessageInfo> room = db.GetMessageInfos().get("12125550199:12065550001");
        assertEquals(2, room.size());
        // "hi" (time 100) is read before "hey" (time 200).
        assertEquals("hi", room.get(0).message);
        assertEquals("hey", room.get(1).message); // received: its to and from were swapped into the room's
        assertFalse(room.get(1).bRead);
        assertEquals("http://127.0.0.1/a.jpg", room.get(1).attachments.get(0).url);

        List<NumberInfo> rooms = db.GetNumberInfos();
        // There are two rooms: 12125550199 with own number 12065550001, and 14155550100 with own
        // number 12065550002.
        assertEquals(2, rooms.size());
        // The room whose last message is the reply at time 200 is listed ahead of the room that
        // ends at time 150.
        assertEquals("12065550001", rooms.get(0).fromNumber);
        assertEquals("hey", rooms.get(0).lastMessage);
        // 000000000002 is returned even though 000000000003 was inserted after it, which matches
        // the latest time, 200.
        assertEquals("000000000002", db.GetLastMessageId());
    }

    @Test
    public void aMessageWithAFieldOfAnotherTypeIsStoredIfItReadsAndSkippedIfNot() throws Exception {
        // The first message has its direction, read and status as strings that still parse. The
        // second message has time "soon", which can't be read as a number.
        db.InsertMessage(new JSONArray("["
                + "{\"id\":\"000000000004\",\"to\":\"13125550100\",\"from\":\"12065550003\",\"text\":\"ok\",\"direction\":\"1\",\"time\":300,\"read\":\"true\",\"status\":\"200\"},"
                + "{\"id\":\"000000000005\",\"to\":\"13125550100\",\"from\":\"12065550003\",\"text\":\"bad\",\"direction\":1,\"time\":\"soon\",\"read\":true,\"status\":200}]"));
        List<MessageInfo> room = db.GetMessageInfos().get("13125550100:12065550003");
        // Only message 000000000004 is stored.
        assertEquals(1, room.size());
        // The string "200" comes back as the int 200, and "true" comes back as a boolean.
        assertEquals(200, room.get(0).status);
        assertTrue(room.get(0).bRead);
        // Index 1 of the first room is the reply, which started unread.
        db.UpdateReadMessage(new ArrayList<>(Arrays.asList("000000000002"))); // the database is free again
        assertTrue(db.GetMessageInfos().get("12125550199:12065550001").get(1).bRead);
    }

    @Test
    public void logsDeleteOrMarkMessagesAndReadsAreStored() throws Exception {
        // Log 10, of type "D", lists message 3, the only message of the second room. Log 11, of
        // type "E", lists message 1. The call returns the id of the last log applied.
        String last = db.SyncMessages(new JSONArray("[{\"id\":\"000000000010\",\"type\":\"D\",\"ids\":[\"000000000003\"]},"
                + "{\"id\":\"000000000011\",\"type\":\"E\",\"ids\":[\"000000000001\"]}]"));
        assertEquals("000000000011", last);
        // An empty log array returns null, not an id.
        assertNull(db.SyncMessages(new JSONArray()));
        // Deleting the second room's only message removes that room as well.
        assertEquals(1, db.GetNumberInfos().size());
        // The "E" log set message 1's status from 200 to 500.
        assertEquals(500, db.GetMessageInfos().get("12125550199:12065550001").get(0).status);

        db.UpdateReadMessage(new ArrayList<>(Arrays.asList("000000000002")));
        assertTrue(db.GetMessageInfos().get("12125550199:12065550001").get(1).bRead);

        // Arguments are the other number, then the own number. Removing the last room leaves the
        // map empty.
        db.DeleteMessages("12125550199", "12065550001");
        assertTrue(db.GetMessageInfos().isEmpty());
    }

    @Test
    public void attachmentsAndTheWholeDatabaseCanBeCleared() {
        // The bitmap is 4 wide and 3 high, so its width identifies it when it is read back.
        Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        db.InsertAttachments(new ArrayList<>(Arrays.asList(picture)), "000000000002");
        assertEquals(4, db.GetAttachments("000000000002").get(0).getWidth());
        // A message with no stored pictures gives null, not an empty list.
        assertNull(db.GetAttachments("000000000001"));

        db.DeleteAllData();
        assertNull(db.GetLastMessageId());
        // Dropping and recreating the database leaves instance() with no messages.
        db.DeleteAllDatabase();
        db.CreateDatabase();
        assertTrue(DatabaseManager.instance().GetMessageInfos().isEmpty());
    }
}
