/*
 * Drives ActivityNewConversation, opened from ActivityRoomList while offline, with two contacts
 * added to ContactsProvider. It covers choosing a contact and, when the contact has two numbers,
 * which number; searching by name or number; the country prefix; confirming an invalid number or
 * an existing room; and the result that opens a ChatRoom. Sending finishes the activity with the
 * chosen digits in RESULT_NEW_CHAT_TO_NUMBER.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import standin.ContactsProvider;

@RunWith(RobolectricTestRunner.class)
public class NewConversationTest {
    ActivityRoomList list;
    ActivityNewConversation conversation;
    ListView contacts;

    @Before
    public void setUp() throws IOException {
        Host.start();
        Host.offline();
        ContactsProvider.add("Alice Doe", "(212) 555-0101");
        // Bob has two numbers but the list starts with one row per contact, two in all.
        ContactsProvider.add("Bob Roe", "+1 415-555-0102", "+1 617-555-0103");
        list = Robolectric.buildActivity(ActivityRoomList.class).setup().get();
        list.OnClickNewMessage(null);
        conversation = (ActivityNewConversation) Host.next(list);
        contacts = (ListView) conversation.findViewById(R.id.lv_contact_list);
        // Contacts load off the main thread, so the looper runs until both rows are there.
        Host.waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2);
    }

    private void type(String text) {
        ((EditText) conversation.findViewById(R.id.et_contact_to)).setText(text);
    }

    private void send() {
        shadowOf(conversation).clickMenuItem(R.id.action_new_conversation_send);
        // A condition that is already true idles the main looper once, which lets work posted by
        // the send run.
        Host.waitFor(() -> true);
    }

    private String sentNumber() {
        assertTrue(conversation.isFinishing());
        return shadowOf(conversation).getResultIntent().getStringExtra("RESULT_NEW_CHAT_TO_NUMBER");
    }

    @Test
    public void aContactWithTwoNumbersAsksWhichAndSendOpensItsRoom() {
        // Row 1 is Bob, and the choice dialog's item 1 is his second number.
        shadowOf(contacts).performItemClick(1);
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        choice.clickOnItem(1);
        send();
        // "+1 617-555-0103" is sent as digits only, starting with the country number 1.
        assertEquals("16175550103", sentNumber());

        // Handing the result back to the list starts a ChatRoom titled with the number and with an
        // empty own number, because the room is new.
        shadowOf(list).receiveResult(conversation.getIntent(), Activity.RESULT_OK, shadowOf(conversation).getResultIntent());
        Intent room = shadowOf(list).getNextStartedActivity();
        assertEquals(ChatRoom.class.getName(), room.getComponent().getClassName());
        assertEquals("16175550103", room.getStringExtra("CHAT_ROOM_TITLE"));
        assertEquals("", room.getStringExtra("CHAT_ROOM_MY_NUM"));
    }

    @Test
    public void searchFindsContactsByNameOrNumber() {
        // The search for "Bob" shows one row per number, and a picked row fills the field with the
        // number as written.
        type("Bob");
        conversation.OnClickSearch(null);
        Host.waitFor(() -> contacts.getAdapter().getCount() == 2);
        shadowOf(contacts).performItemClick(0);
        assertEquals("+1 415-555-0102", ((EditText) conversation.findViewById(R.id.et_contact_to)).getText().toString());

        // A part of Alice's number finds only her.
        type("555-0101");
        conversation.OnClickSearch(null);
        Host.waitFor(() -> contacts.getAdapter().getCount() == 1);
        shadowOf(contacts).performItemClick(0);
        send();
        assertEquals("12125550101", sentNumber());
    }

    @Test
    public void theCountryNumberLeadsTheSentNumberOnce() throws Exception {
        // The activity is rebuilt after each setting change so it reads the new policy and
        // country.
        USER_INFO.policy = new JSONObject("{\"messages\":{}}"); // no countries: "1"
        conversation = Robolectric.buildActivity(ActivityNewConversation.class).setup().get();
        type("212-555-0101");
        send();
        assertEquals("12125550101", sentNumber());

        // GB with prefix 44 is made the chosen country.
        AUTHENTICATION uk = new AUTHENTICATION();
        uk.code = "GB";
        uk.prefix = "44";
        COUNTRY_INFO.fromCountries = new ArrayList<>(Arrays.asList(uk));
        UTILS.SetPreference(list, "PREF_CONTRYCODE_FROM_LIST", "GB");
        conversation = Robolectric.buildActivity(ActivityNewConversation.class).setup().get();
        type("+44 20 7946 0000");
        send();
        // "+44 20 7946 0000" gives 44 only once in front.
        assertEquals("442079460000", sentNumber());
    }

    @Test
    public void anInvalidNumberAsksToConfirmAndAnExistingRoomAsksFirst() {
        // Item 1 of the country dialog is CA, and its code is written into the TextView it was
        // given.
        TextView country = new TextView(conversation);
        conversation.OnClickChangeCountry(country);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("CA", country.getText().toString());

        // A room that already exists for 12125550101 makes the send ask first; the positive button
        // continues.
        NumberInfo room = new NumberInfo();
        room.toNumber = "12125550101";
        room.fromNumber = "12065550001";
        USER_INFO.numbers = new ArrayList<>();
        USER_INFO.numbers.add(room);
        type("212-555-0101");
        send();
        Host.click(Host.alert(conversation.getString(R.string.dialog_exist_send_history)), AlertDialog.BUTTON_POSITIVE);
        assertEquals("12125550101", sentNumber());

        conversation = Robolectric.buildActivity(ActivityNewConversation.class).setup().get();
        // "555" is not a valid number, so the dialog shows "+1555" for confirmation, and
        // continuing sends 1555.
        type("555");
        send();
        Host.click(Host.alert(conversation.getString(R.string.error_invalid_number_continue) + "\n +1555"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("1555", sentNumber());
    }
}
