/*
 * Sets a passcode through ActivityPasscode with NEW_PASSCODE, then checks that ActivityRoomList
 * starts the lock both when it is created and when it starts again after stopping. A wrong code
 * shows a toast and a 500 ms vibration and keeps the lock open, while the right code finishes it.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {
    @Before
    public void setUp() throws IOException {
        Host.start();
        Host.offline();
    }

    /**
     * Each code is set into the field in turn; no other action is needed for it to be checked.
     */
    static void type(ActivityPasscode passcode, String... codes) {
        for (String code : codes) ((EditText) passcode.findViewById(R.id.et_passcode)).setText(code);
    }

    static Intent lockOf(Context context) {
        return new Intent(context, ActivityPasscode.class);
    }

    @Test
    public void theLockShowsWhenTheAppComesBackAndOnlyThePasscodeOpensIt() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<ActivityPasscode> setting = Robolectric.buildActivity(ActivityPasscode.class,
                lockOf(app).putExtra("NEW_PASSCODE", true)).setup();
        // Entering 1234 and then confirming it sets the passcode and closes the screen.
        type(setting.get(), "1234", "1234");
        assertTrue(setting.get().isFinishing());
        setting.pause().stop().destroy();

        ActivityController<ActivityRoomList> list = Robolectric.buildActivity(ActivityRoomList.class).setup();
        // Creating the list starts the lock at once; reading this intent consumes it, so the next
        // read sees only a new start.
        assertEquals(ActivityPasscode.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Stopping and then starting the list, as when the app comes back, starts the lock again.
        list.pause().stop();
        list.start();
        Intent lockIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityPasscode.class.getName(), lockIntent.getComponent().getClassName());

        ActivityPasscode lock = Robolectric.buildActivity(ActivityPasscode.class, lockIntent).setup().get();
        type(lock, "0000");
        assertEquals(lock.getString(R.string.passcode_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(500, shadowOf((Vibrator) lock.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
    }
}
