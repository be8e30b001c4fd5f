/*
 * Exercises pictures in the ChatRoom of a user that ChatRoomTest sets up. It covers choosing from
 * the gallery or taking with the camera, the scaled copy that gets attached, a send whose upload
 * fails and then works, viewing and saving the picture, removing an attachment, and two picture
 * sends in a row. In the picture dialog, item 0 is the gallery and item 1 is the camera. Results
 * go back through receiveResult, and removePicturePath names the copy the room made.
 */
package com.dalsabex.hydetext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lcsky.SVProgressHUD;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    ChatRoom room;

    @Before
    public void setUp() throws IOException {
        ChatRoomTest.userWithARoom();
        room = ChatRoomTest.openRoom(RoomListTest.open().get(), 0);
    }

    /**
     * The two colours differ by 0x99 in their red and blue bytes, so they stay apart after JPEG
     * loss.
     */
    static final int BLUE = 0xff3366cc, ORANGE = 0xffcc6633;

    /** What the gallery or the camera hands back: a 2000 x 1000 picture in a file. */
    static void writePicture(File file, int colour) throws IOException {
        // The picture is 2000 by 1000, so scaling can be checked against the 2:1 shape.
        Bitmap picture = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        picture.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private Intent choose(int item) {
        room.OnClickPicture(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Opens the picture dialog, clicks the item and returns the intent the room started for a
        // result.
        return shadowOf(room).getNextStartedActivityForResult().intent;
    }

    /** A picture of the given colour, chosen from the gallery; returns the attached copy. */
    private File pick(int colour) throws IOException {
        File picked = File.createTempFile("picked", ".jpg");
        writePicture(picked, colour);
        Intent pick = choose(0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(room).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The attached file is the room's copy, not the picked file.
        return new File(room.removePicturePath.getPath());
    }

    static void assertColour(int expected, Bitmap picture) {
        // Samples the centre pixel and compares the blue, green and red bytes (shifts 0, 8 and 16)
        // within 7, ignoring alpha. For example, an expected 0x33 passes with 0x39 (difference 6)
        // but fails with 0x3b (difference 8).
        int actual = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 8);
        }
    }

    @Test
    public void aChosenPictureIsSentShownAndSaved() throws Exception {
        final File copy = pick(BLUE);
        assertEquals(View.VISIBLE, room.findViewById(R.id.rl_attachment).getVisibility());
        Bitmap attached = BitmapFactory.decodeFile(copy.getPath());
        // 2000 by 1000 becomes 1024 by 512, which keeps 2:1.
        assertEquals(1024, attached.getWidth());
        assertEquals(512, attached.getHeight());
        assertColour(BLUE, attached);

        String s3 = System.getProperty("aws.s3.endpoint");
        // The upload fails here; the saved endpoint is put back afterwards.
        System.setProperty("aws.s3.endpoint", "http://127.0.0.1:" + Host.closedPort()); // S3 can't be reached
        room.OnClickSend(null);
        Host.waitFor(() -> !room.bSending && !SVProgressHUD.getEnabled());
        // After the failed upload the copy is kept, so the picture can be sent again.
        assertTrue(copy.exists());
        System.setProperty("aws.s3.endpoint", s3);
        // Sending again with empty text succeeds, and the copy is deleted.
        ChatRoomTest.send(room, "");
        assertFalse(copy.exists());
        assertEquals(2, ChatRoomTest.rowCount(room));
        // Row 1 holds the sent picture.
        final SimpleDraweeView shown = (SimpleDraweeView) ChatRoomTest.row(room, 1).findViewById(R.id.attachment_1);
        assertEquals(View.VISIBLE, shown.getVisibility());
        Host.waitFor(() -> shown.getDrawable() != null);

        shown.performClick();
        final ActivityShowImage image = (ActivityShowImage) Host.next(room);
        Host.waitFor(() -> image.findViewById(R.id.iv_show_image_loaded).getVisibility() == View.VISIBLE);
        assertNotNull(((ImageView) image.findViewById(R.id.iv_show_image_loaded)).getDrawable());
        shadowOf(image).clickMenuItem(R.id.action_image_save);
        // The save runs behind the progress HUD; the test waits until the HUD is gone and the
        // toast shows.
        Host.waitFor(() -> !SVProgressHUD.getEnabled() && "Image saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles().length);
    }

    @Test
    public void aTakenPictureIsAttachedAndRemoving() throws Exception {
        Intent take = choose(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        // The picture is written to the EXTRA_OUTPUT path named in the camera intent, and the
        // result carries no data.
        writePicture(new File(((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), ORANGE);
        shadowOf(room).receiveResult(take, Activity.RESULT_OK, null);
        File copy = new File(room.removePicturePath.getPath());
        assertTrue(copy.exists());

        // Removing deletes the copy and makes the attachment bar INVISIBLE.
        room.OnAttachmentDelete(null);
        assertFalse(copy.exists());
        assertEquals(View.INVISIBLE, room.findViewById(R.id.rl_attachment).getVisibility());
    }

    @Test
    public void twoPicturesSentOneAfterTheOtherKeepTheirOwn() throws Exception {
        int[] colours = {BLUE, ORANGE};
        for (int colour : colours) {
            pick(colour);
            ChatRoomTest.send(room, "");
        }
        // Only messages with attachments are counted. Their colours must match the send order,
        // blue then orange, so each send uploaded its own picture.
        JSONArray messages = Host.messagesOnServer();
        int sent = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONArray attachments = messages.optJSONObject(i).optJSONArray("attachments");
            if (attachments == null) continue;
            try (InputStream in = new URL(attachments.optJSONObject(0).optString("url")).openStream()) {
                assertColour(colours[sent++], BitmapFactory.decodeStream(in));
            }
        }
        assertEquals(2, sent);
    }
}
