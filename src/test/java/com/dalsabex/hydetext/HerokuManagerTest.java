/*
 * Runs HerokuManager against the local server that Host starts and checks every answer through an
 * OnCompleteListener. The tests cover calls refused without a verified user, exactly one failing
 * answer per call when the server is unreachable or replies with no body, and round trips for
 * settings, messages, purchases, promotions, uploads and migration. Host.Reply keeps only the
 * latest success flag and JSON, so a reused Reply always holds the answer of the call just made.
 * Host.signUp verifies a fresh number for each test that needs a user.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HerokuManagerTest {
    HerokuManager server;

    @Before
    public void setUp() throws Exception {
        Host.start();
        server = HerokuManager.instance();
    }

    /**
     * Fetches everything for the current user, requires success and returns the "data" object.
     */
    private JSONObject fetchAll() {
        Host.Reply reply = new Host.Reply();
        server.FetchUserdata("all", null, reply);
        assertTrue(reply.success);
        return reply.data();
    }

    @Test
    public void callsWithoutAVerifiedUserAreRefused() throws Exception {
        Host.Reply reply = new Host.Reply();
        // A three-digit number is refused.
        server.RequestCodeForNumber("555", reply);
        assertFalse(reply.success);
        // A well-formed number gets an sid, but verifying it with the code "wrong" fails.
        server.RequestCodeForNumber("+1 212-555-0160", reply);
        server.VerifyCode("+1 212-555-0160", "wrong", reply.data().getString("sid"), reply);
        assertFalse(reply.success);

        // success is reset to true before each call, so a false can only come from a callback that
        // actually ran.
        reply.success = true;
        server.FetchUserdata("all", null, reply);
        assertFalse(reply.success);
        reply.success = true;
        server.SendMessage("", "12125550199", "text", null, null, reply);
        assertFalse(reply.success);
        reply.success = true;
        server.SaveRescueMail("a@b.example", reply);
        assertFalse(reply.success);
        // Without a user no uploader is handed out.
        assertNull(server.RequestUploader());
    }

    @Test
    public void everyCallAnswersOnceWhenTheServerFailsOrSaysNothing() throws Exception {
        // Port 0 takes any free port. Every request gets 204 with no body, which is the "says
        // nothing" case.
        HttpServer silent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        silent.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        silent.start();
        // mBaseURL is static, so it is read by reflection and put back in the finally block for
        // the tests that follow.
        Field base = HerokuManager.class.getDeclaredField("mBaseURL");
        base.setAccessible(true);
        Object real = base.get(null);
        final List<Boolean> answers = new ArrayList<>();
        // An id is set so the calls try the network instead of being refused for lack of a user.
        USER_INFO.id = "U1";
        try {
            // The first pass uses a port with no listener and the second uses the silent server,
            // with four calls each.
            for (int port : new int[]{Host.closedPort(), silent.getAddress().getPort()}) {
                base.set(null, "http://127.0.0.1:" + port + "/1");
                server.RequestCodeForNumber("+1 212-555-0170", (ok, response) -> answers.add(ok));
                server.VerifyCode("+1 212-555-0170", "1234", "SM1", (ok, response) -> answers.add(ok));
                server.SaveRescueMail("me@mail.example", (ok, response) -> answers.add(ok));
                server.FetchUserdata("all", null, (ok, response) -> answers.add(ok));
            }
        } finally {
            base.set(null, real);
            silent.stop(0);
        }
        // Exactly eight answers, all false: a missing or repeated callback would change the count.
        assertEquals(Collections.nCopies(8, false), answers);
    }

    @Test
    public void userSettingsAreKeptByTheServer() throws Exception {
        Host.signUp();
        Host.Reply reply = new Host.Reply();
        server.SaveCountryArea("US", "212", reply);
        assertTrue(reply.success);
        assertEquals("212", fetchAll().getJSONObject("sender").getString("area_code"));
        // Area "000" removes area_code from the stored sender instead of saving it.
        server.SaveCountryArea("US", "000", reply);
        assertFalse(fetchAll().getJSONObject("sender").has("area_code"));

        server.SavePasscode("encrypted", reply);
        server.SaveRescueMail("me@mail.example", reply);
        assertEquals("encrypted", fetchAll().getString("passcode"));
        assertEquals("me@mail.example", fetchAll().getString("rescue_email"));

        // The answer's "data" is an array, so it is read from reply.object; Reply.data() reads
        // "data" as an object and would give null. "bos" in US gives 617 first, and a null query
        // for CA gives five entries.
        server.GetAreaCode("bos", "US", reply);
        assertEquals("617", reply.object.getJSONArray("data").getJSONObject(0).getString("area_code"));
        server.GetAreaCode(null, "CA", reply);
        assertEquals(5, reply.object.getJSONArray("data").length());

        server.Logout(reply);
        assertTrue(reply.success);
    }

    @Test
    public void messagesGoThroughTheServer() throws Exception {
        Host.signUp();
        Host.Reply reply = new Host.Reply();
        // With an empty own number the server picks one and returns it as "from", and the coins
        // drop to 90.
        server.SendMessage("", "12125550199", "one", null, null, reply);
        String own = reply.data().getString("from");
        assertEquals(90, reply.data().getInt("coins"));
        // Sending with the returned number keeps it as the sender.
        server.SendMessage(own, "12125550199", "two", null, null, reply);
        assertEquals(own, reply.data().getString("from"));
        // Storing the sent messages locally leaves the next "messages" fetch with only the text
        // that arrives after them.
        DatabaseManager.instance().InsertMessage(reply.data().getJSONArray("messages"));

        // Posts to the server's /1/sms, as a text from 12125550199 to the own number.
        Host.sms("12125550199", own, "three");
        server.FetchUserdata("messages", null, reply);
        JSONArray after = reply.data().getJSONArray("messages");
        assertEquals(1, after.length());
        String received = after.getJSONObject(0).getString("id");
        assertFalse(after.getJSONObject(0).getBoolean("read"));

        // "each" marks just the listed ids as read on the server.
        server.SyncReadMessage("each", Collections.singletonList(received), reply);
        assertTrue(reply.success);
        DatabaseManager.instance().DeleteAllData();
        // Index 2 is the third message, the received "three", now read.
        assertTrue(fetchAll().getJSONArray("messages").getJSONObject(2).getBoolean("read"));

        server.DeleteRoom("12125550199", own, reply);
        assertTrue(reply.success);
        // Deleting the room logs one "D" entry that lists all three message ids.
        JSONObject log = fetchAll().getJSONArray("messagelogs").getJSONObject(0);
        assertEquals("D", log.getString("type"));
        assertEquals(3, log.getJSONArray("ids").length());

        // A policy with read sync turned off makes the sync report failure.
        USER_INFO.policy = new JSONObject("{\"messages\":{\"read\":{\"sync\":false}}}");
        server.SyncReadMessage("all", null, reply);
        assertFalse(reply.success);
    }

    @Test
    public void purchasesAndPromotionsCreditOnce() throws Exception {
        Host.signUp();
        Host.Reply reply = new Host.Reply();
        server.GetPurchaseKey("com.dalsabex.hydetext.coin100", reply);
        String key = reply.data().getString("key");
        JSONObject order = new JSONObject("{\"orderId\":\"GPA.1\",\"productId\":\"com.dalsabex.hydetext.coin100\"}");
        // The purchase raises the coins to 200, and validating the same key and order again fails.
        server.ValidatePurchaseWithReceipt(key, order, reply);
        assertEquals(200, reply.data().getInt("coins"));
        server.ValidatePurchaseWithReceipt(key, order, reply);
        assertFalse(reply.success);

        // The promotion raises the coins to 250 and can be unlocked only once.
        server.UnlockPromotion("rate_us", reply);
        assertEquals(250, reply.data().getInt("coins"));
        server.UnlockPromotion("rate_us", reply);
        assertFalse(reply.success);
    }

    @Test
    public void picturesAreUploadedAndMigrationHappensOnce() throws Exception {
        Host.signUp();
        File picture = File.createTempFile("picture", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        Attachment attachment = new Attachment();
        attachment.url = picture.getPath();
        attachment.filename = "attachment-test-01.jpg";
        attachment.filetype = "image/jpeg";

        // This file path doesn't exist.
        Attachment missing = new Attachment();
        missing.url = picture.getPath() + ".gone";
        missing.filename = "attachment-test-02.jpg";
        final List<Boolean> answers = new ArrayList<>();
        // Two attachments in one call still produce a single answer.
        server.UploadMedias(Arrays.asList(attachment, attachment), (ok, response) -> answers.add(ok));
        assertEquals(Arrays.asList(true), answers);
        // The upload is stored under /texthyde/attachments/ with the attachment's filename and the
        // same three bytes.
        try (InputStream in = new URL("http://127.0.0.1:" + Host.server.port() + "/texthyde/attachments/attachment-test-01.jpg").openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        // One unreadable file makes the whole call answer false, once.
        server.UploadMedias(Arrays.asList(attachment, missing), (ok, response) -> answers.add(ok));
        assertEquals(Arrays.asList(true, false), answers);
        String id = USER_INFO.id;
        // Without a user id the upload is refused; the id is restored afterwards for the migration
        // calls.
        USER_INFO.id = null;
        server.UploadMedias(Arrays.asList(attachment), (ok, response) -> answers.add(ok));
        assertEquals(Arrays.asList(true, false, false), answers);
        USER_INFO.id = id;

        Host.Reply reply = new Host.Reply();

        // The first migration reports a user update and the second reports none.
        server.RequestMigration(reply);
        assertTrue(reply.data().getJSONObject("update").getBoolean("user"));
        server.RequestMigration(reply);
        assertFalse(reply.data().getJSONObject("update").getBoolean("user"));
    }
}
