/*
 * Exercises the launcher screen's context menu entries that make a track the default ringtone,
 * notification or alarm sound. launch sets the storage state, the write-settings app op and the
 * storage permission, then opens the screen through Host. It waits for more than STREAM rows and
 * lays out the list so the rows have view holders. choose selects menu group k + 1 for a row and
 * idles. assertSet checks that the default for type k is a media store record pointing at a copy
 * of the asset track in the matching shared folder, with its flag set.
 */
package com.norretia.roddyricch.thebox.popular.song;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.*;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Adapter positions of the rows the tests use.
     */
    private static final int ASSET = 0, STREAM = 3;
    // The screen's context menu groups 1-3, with the type, shared folder and media store flag of each.
    private static final int[] TYPES = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {AudioColumns.IS_RINGTONE, AudioColumns.IS_NOTIFICATION, AudioColumns.IS_ALARM};
    private final Application app = RuntimeEnvironment.getApplication();
    private Audioplayer_1593993292_9440876062 screen;

    private void launch(boolean canWrite, boolean storage) {
        // Set on every launch, since one test switches the storage state to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(canWrite);
        // Without the grant, the screen has to request the permission.
        if (storage) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen = Host.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // More than STREAM items, at least four, so that row 3 exists.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > STREAM, 10000));
        // The list is laid out by hand so that findViewHolderForAdapterPosition can find the rows.
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
    }

    /** Settings.System.canWrite reads the app op that the system's write-settings screen switches. */
    private void canWrite(boolean allowed) {
        // MODE_ERRORED makes canWrite report false, and MODE_ALLOWED makes it report true.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long press on the row: its context menu. */
    private ContextMenuBuilder menu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** The entry of group k + 1 in the row's context menu. */
    private void choose(int row, int k) {
        ContextMenuBuilder menu = menu(row);
        // findGroupIndex gives the index of the group's first item.
        screen.onContextItemSelected(menu.getItem(menu.findGroupIndex(k + 1)));
        Host.idle();
    }

    /** The default of type k is the media store record of the asset track, copied into its shared folder. */
    private void assertSet(int k) throws Exception {
        // Reads the file path and the type's flag column from the record behind the current
        // default URI.
        try (Cursor record = app.getContentResolver().query(getActualDefaultRingtoneUri(app, TYPES[k]), new String[] {"_data", FLAGS[k]}, null, null, null);
             InputStream asset = app.getAssets().open("Audioplayer_1593993292_9440876062/playlist_2/track1.wav")) {
            assertTrue(record.moveToFirst());
            File copy = new File(record.getString(0));
            // Only the folder and the "track1" start of the name are fixed, so any suffix on the
            // copy passes.
            assertTrue(copy.getPath(), copy.getPath().startsWith(new File(Environment.getExternalStorageDirectory(), DIRS[k]) + "/track1"));
            assertEquals(1, record.getInt(1));
            // The copy must match the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    private void assertUnset(int k) {
        // Null means no default of this type was ever set.
        assertNull(getActualDefaultRingtoneUri(app, TYPES[k]));
    }

    @Test
    public void eachEntrySetsTheAssetTrackAsDefault() throws Exception {
        launch(true, true);
        for (int k = 0; k < 3; k++) {
            choose(ASSET, k);
            assertSet(k);
        }
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void writeSettingsDialogCancelDropsAndOkGoesOnThroughTheSettingsScreen() throws Exception {
        launch(false, true);
        choose(ASSET, 2);
        // Cancelling the write-settings dialog drops the pending request.
        press(DialogInterface.BUTTON_NEGATIVE);
        // Allowed later, a settings result finds nothing pending.
        canWrite(true);
        // Even with writing now allowed, a result for request code 50 finds nothing to finish, so
        // nothing is set.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        Host.idle();
        assertUnset(2);

        canWrite(false);
        choose(ASSET, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the system write-settings screen for this package, and waits
        // for its result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        canWrite(true);
        // With writing allowed before the result arrives, the pending request goes through.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        Host.idle();
        assertSet(2);
    }

    /** The system's permission screen answers the screen's request. */
    private void answer(int result) {
        // Robolectric records the permission request as an activity started for result; answer
        // replays that request with the names and results as extras.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {WRITE_EXTERNAL_STORAGE})
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        Host.idle();
    }

    @Test
    public void storagePermissionIsRequestedAndADenialChangesNothing() throws Exception {
        launch(true, false);
        choose(ASSET, 1);
        // The screen asks for the storage permission with request code 2.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // A denial leaves the notification default unset.
        answer(PERMISSION_DENIED);
        assertUnset(1);

        choose(ASSET, 1);
        // Granted before the answer, so the screen's own permission check also passes.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        answer(PERMISSION_GRANTED);
        assertSet(1);
    }

    @Test
    public void liveStreamAndMissingStorageAreRefusedWithTheirMessage() {
        launch(true, true);
        choose(STREAM, 1);
        // The live stream row is refused with a toast naming the notification sound.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(ASSET, 2);
        // With storage removed, the asset row is refused with a toast naming the alarm sound.
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // Neither refusal may set a default.
        assertUnset(1);
        assertUnset(2);
    }

    @Test
    public void ringtoneEntryOnlyWhereThePhoneCheckAllowsIt() {
        launch(true, true);
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The ringtone entry, group 1, appears with a GSM phone type and disappears with none,
        // while group 2 stays.
        assertTrue(menu(ASSET).findGroupIndex(1) >= 0);
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(-1, menu(ASSET).findGroupIndex(1));
        assertTrue(menu(ASSET).findGroupIndex(2) >= 0);
    }
}
