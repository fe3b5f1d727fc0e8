/*
 * Exercises a single icon's behaviour in Main. Tapping an icon plays its raw resource through a
 * MediaPlayer. A long-press opens a dialog titled with the entry's author, and its items depend on
 * whether the entry has a link2 key. The tests call the grid listeners directly and read results
 * back through Robolectric shadows of the activity, media player, content resolver and toast.
 * Copied files are compared byte for byte with the raw resource, which is read through an
 * android.resource URI.
 */
package com.velvolio.sound.vainsound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.askerov.dynamicgrid.DynamicGridView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

// Tapping an icon and the long-press menu of a sound.
@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    private Main activity;
    private DynamicGridView grid;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(Main.class).setup().get();
        grid = Main.MainFragment.gridLayout;
    }

    private Uri rawUri(String identifier) {
        // The URI resolves the sound by resource type and name, and it is the same one used both
        // to register media info and to read the original bytes.
        return Uri.parse("android.resource://" + activity.getPackageName() + "/raw/" + identifier);
    }

    // Long-presses the first icon whose entry has link2 or not, and returns its entry.
    private HashMap<String, String> longPress(boolean withVine) {
        // There is no upper bound, so some entry must match or elements.get runs past the end and
        // throws IndexOutOfBoundsException.
        for (int pos = 0; ; pos++) {
            HashMap<String, String> element = Main.MainFragment.elements.get(pos);
            if (element.containsKey("link2") == withVine) {
                // The listener is called with a null view and the position passed as the id, so it
                // may only rely on the position.
                grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, pos);
                return element;
            }
        }
    }

    private ShadowAlertDialog dialog() {
        // getLatestDialog returns the last dialog shown, so each call reads the one the most
        // recent long-press opened.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
    }

    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private byte[] raw(String identifier) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(rawUri(identifier))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void tapPlaysTheIconsSound() {
        String identifier = Main.MainFragment.elements.get(3).get("identifier");
        // ShadowMediaPlayer needs media info registered for a data source. A 1000 ms duration with
        // 0 preparation delay lets playback finish after the looper idles for 1000 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, rawUri(identifier)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // This captures the player Main creates, since the test has no other handle on it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);

        grid.performItemClick(null, 3, 3);

        assertTrue(created[0].isPlaying());
        assertEquals(DataSource.toDataSource(activity, rawUri(identifier)), shadowOf(created[0]).getDataSource());
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.contains("playSound") && log.msg.contains(identifier)));

        // Advancing the main looper by the full duration completes playback. The END state shows
        // that release() was called after completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState());
    }

    @Test
    public void menuOpensVineAndProfileLinks() {
        HashMap<String, String> vine = longPress(true);
        assertEquals(vine.get("author"), dialog().getTitle().toString());
        // An entry with link2 gets four items: item 0 opens link2 and item 1 opens link. An entry
        // without link2 gets three items, and item 0 opens link.
        assertEquals(4, dialog().getItems().length);
        dialog().clickOnItem(0);
        assertEquals(Uri.parse(vine.get("link2")), shadowOf(activity).getNextStartedActivity().getData());
        dialog().clickOnItem(1);
        assertEquals(Uri.parse(vine.get("link")), shadowOf(activity).getNextStartedActivity().getData());

        HashMap<String, String> plain = longPress(false);
        assertEquals(plain.get("author"), dialog().getTitle().toString());
        assertEquals(3, dialog().getItems().length);
        dialog().clickOnItem(0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals(Uri.parse(plain.get("link")), profile.getData());
    }

    @Test
    public void shareCopiesTheSoundToDownloadsAndOffersIt() throws Exception {
        HashMap<String, String> element = longPress(true);
        // Item 2 is share for an entry with link2. For a plain entry, share is item 1 and item 2
        // is save.
        dialog().clickOnItem(2);

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                element.get("identifier") + ".mp3");
        assertArrayEquals(raw(element.get("identifier")), Files.readAllBytes(copy.toPath()));
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        assertEquals(Uri.fromFile(copy), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareThatCannotCopyShowsTheErrorToast() {
        HashMap<String, String> element = longPress(false);
        // A directory created at the target path means the copy cannot be written. Share must then
        // show the error toast and start no activity.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                element.get("identifier") + ".mp3").mkdirs());
        dialog().clickOnItem(1);

        assertEquals(activity.getString(R.string.toast_message_error_save_sound), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveCopiesToNotificationsAndRingtonesAndRegistersThem() throws Exception {
        HashMap<String, String> element = longPress(false);
        dialog().clickOnItem(2);

        String identifier = element.get("identifier");
        for (String folder : new String[]{Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_RINGTONES}) {
            File copy = new File(Environment.getExternalStoragePublicDirectory(folder), identifier + ".mp3");
            assertArrayEquals(raw(identifier), Files.readAllBytes(copy.toPath()));
        }
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        // The test expects two inserts, with the notification copy first and the ringtone second.
        // The notification row is also flagged as an alarm but not a ringtone, and the ringtone
        // row is not a notification.
        assertEquals(2, inserts.size());
        ContentValues notification = inserts.get(0).getContentValues();
        ContentValues ringtone = inserts.get(1).getContentValues();
        assertEquals(element.get("author"), notification.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals(element.get("author"), ringtone.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(notification.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertTrue(notification.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertFalse(notification.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertTrue(ringtone.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(ringtone.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(activity.getString(R.string.toast_message_ok_save_sound), ShadowToast.getTextOfLatestToast());
    }
}
