/*
 * Robolectric tests that drive the activity through Google Drive: connecting through the consent
 * flow, browsing folders, adding a folder, toggling subfolders, playing a track and disconnecting.
 * A DriveServer serves a temporary folder's files, and Drive.api points at its URL. The second
 * test covers tags across changed files, expired tokens, a removed file and a switched account.
 * Each test starts from emptied statics and opens the Folders section.
 */
package com.veldetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Switch;

import com.veldetra.stubs.DriveServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File drive;
    private DriveServer server;
    private MainActivity activity;

    /** The Drive server stand-in on this machine, one entry a page, and CRATE on its Folders section. */
    @Before public void start() throws Exception {
        Crate.newProcess();
        // Every media source reports 10 000 ms of audio and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 0));
        drive = temp.newFolder("drive");
        // Two audio files and a JPEG: with subfolders on, the scan finds "Band - Song" and
        // "Live/Encore", which gives "2 tracks"; with them off, only the song remains.
        for (String name : new String[]{"Albums/Band - Song.mp3", "Albums/Live/Encore.flac", "Albums/cover.jpg"}) FoldersTest.write(new File(drive, name));
        new File(drive, "Empty").mkdir();
        // One entry per page, so even the root listing of Albums and Empty takes more than one
        // page to read.
        server = new DriveServer(drive); server.pageSize = 1;
        Drive.api = server.url();
        activity = Crate.start();
        Crate.tap(activity, "Folders");
    }
    @After public void stop() { server.close(); }

    /** Taps Connect, and answers the consent that Google shows. */
    private void connect(boolean grant) {
        Crate.tap(activity, "Connect to Google Drive");
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(Drive.AUTHORIZE, request.requestCode);
        request.send();
        Intent consent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        shadowOf(activity).callOnActivityResult(Drive.AUTHORIZE, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant ? consent : null);
        Crate.idle();
    }

    /**
     * A cancelled consent shows its message; a granted one opens the browser at the root listing.
     */
    @Test public void connectBrowseAddPlayAndDisconnect() throws Exception {
        connect(false);
        Crate.find(activity, "Google Drive connection cancelled");
        connect(true);
        // Listings run on the activity's worker thread, so the screen is polled until they arrive.
        Crate.waitFor(() -> Crate.screen(activity).contains("Albums\nEmpty\n"));
        Crate.tap(activity, "Albums");
        Crate.waitFor(() -> Crate.screen(activity).contains("Google Drive: Albums\nUp\nAdd this folder\nLive\n"));
        Crate.tap(activity, "Add this folder");
        Crate.waitForStatus(activity, "2 tracks in Albums");
        ((Switch) Crate.find(activity, "Include subfolders")).performClick();
        Crate.waitForStatus(activity, "1 tracks in Albums");

        Crate.tap(activity, "Tracks");
        // The file name "Band - Song" gives the row title "Song" and artist "Band".
        Crate.tap(activity, "Song\nBand");
        Crate.waitFor(() -> Crate.service.playing);
        assertEquals("Song", Crate.service.current.title);

        Crate.tap(activity, "Folders");
        // Disconnecting removes the Drive folder and its tracks, and the section offers Connect
        // again.
        Crate.tap(activity, "Disconnect Google Drive");
        Crate.find(activity, "Google Drive disconnected. Your files are unchanged.");
        assertTrue(Library.get(activity).folders.isEmpty());
        assertTrue(Library.get(activity).tracks.isEmpty());
        Crate.find(activity, "Connect to Google Drive");
    }

    /**
     * Needs a connected account and one added Drive folder, so it repeats the connect-browse-add
     * steps before its own checks.
     */
    @Test public void expiredTokenRemovedFileAnotherAccountAndChangedFiles() throws Exception {
        connect(true);
        Library library = Library.get(activity);
        Crate.waitFor(() -> Crate.screen(activity).contains("Albums\nEmpty\n"));
        Crate.tap(activity, "Albums");
        Crate.waitFor(() -> Crate.screen(activity).contains("Live\n"));
        Crate.tap(activity, "Add this folder");
        Crate.waitForStatus(activity, "2 tracks in Albums");

        // Tags kept from playback stay while a file is unchanged, and go when it changes.
        for (Library.Track t : library.tracks) t.title = "Tagged";
        // Rewriting Encore changes the file, so its title returns to the one from the file name,
        // while the unchanged Song keeps "Tagged". Song is track 0 and Encore is track 1 here.
        try (FileOutputStream out = new FileOutputStream(new File(drive, "Albums/Live/Encore.flac"))) { out.write(new byte[]{9, 9, 9, 9}); }
        // With every token expired, the refresh still has to finish with the same status.
        server.expireTokens();
        Crate.tap(activity, "Refresh");
        Crate.waitForStatus(activity, "2 tracks in Albums");
        assertEquals("Tagged", library.tracks.get(0).title);
        assertEquals("Encore", library.tracks.get(1).title);

        // The track is still listed after its file is deleted; playing it yields the "moved,
        // removed" message.
        assertTrue(new File(drive, "Albums/Band - Song.mp3").delete());
        Crate.tap(activity, "Tracks");
        Crate.tap(activity, "Tagged");
        Crate.waitFor(() -> library.error != null);
        assertEquals("Cannot prepare Tagged. This Drive file was moved, removed, or is no longer shared with you. Refresh the folder.", library.error);

        // A different account on the server, plus expired tokens, makes the refresh fail with the
        // account message while the tracks are kept.
        server.account = "someone-else";
        server.expireTokens();
        library.refresh();
        // The status stays the same on this failure, so the test waits for scanning to end
        // instead.
        Crate.waitFor(() -> library.scanning.isEmpty());
        assertEquals("Cannot refresh Albums. A different Google account is active. Disconnect Drive first to switch accounts.", library.error);
        assertFalse(library.tracks.isEmpty());
    }
}
