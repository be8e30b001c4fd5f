/*
 * Checks how ActivityMain routes at launch depending on stored verification. With nothing stored,
 * it starts verification for a result and stays open. With a user id and a succeeded verification
 * stored, it opens the room list and finishes.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws IOException {
        Host.start();
    }

    @Test
    public void newUserIsSentToVerification() {
        // After Host.start, USER_AGENT must carry the package name and a non-empty device token.
        assertEquals("com.dalsabex.hydetext", USER_AGENT.bundleName);
        assertFalse(USER_AGENT.deviceToken.isEmpty());

        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(ActivityVerify.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Main stays alive because it started verification for a result it still has to receive.
        assertFalse(main.isFinishing());
    }

    @Test
    public void verifiedUserGoesToRoomList() {
        RuntimeEnvironment.getApplication().getSharedPreferences("PREF_TEXTHYDE", Context.MODE_PRIVATE).edit()
                .putString("USER_INFO_ID", "U1").putString("VERIFICATION", "VERIFY_SUCCEED").commit();

        // With this user id and verification state stored, main hands over to the room list and
        // finishes instead of waiting for a result.
        Activity main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(ActivityRoomList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
