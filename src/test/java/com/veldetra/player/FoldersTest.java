/*
 * Robolectric tests for device folders and imports. A FolderProvider registered under AUTHORITY
 * serves a temporary folder, and each document picker is answered the way the system would answer
 * it. The tests cover adding a folder and seeing it again after a fresh start, toggling
 * subfolders, refresh, removal, and importing several files. The write, serve, pick, addFolder and
 * document helpers are static so that DriveTest and PlaybackTest can build their libraries the
 * same way.
 */
package com.veldetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Switch;

import com.veldetra.stubs.FolderProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {
    /**
     * Authority the FolderProvider is created with in serve; the tree and document URIs the tests
     * build use it too.
     */
    static final String AUTHORITY = "com.veldetra.stubs.documents";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File music;
    private MainActivity activity;

    /**
     * Each file gets three bytes of content, creating any missing parent folders first.
     */
    static void write(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[]{1, 2, 3}); }
    }

    /** Writes the files into the folder and has the storage stand-in serve it. */
    static void serve(File folder, String... names) throws IOException {
        for (String name : names) write(new File(folder, name));
        // The provider's root is set after the files are written, so it serves them from the
        // start.
        Robolectric.buildContentProvider(FolderProvider.class).create(AUTHORITY).get().root = folder;
    }

    /** A device folder served by the storage stand-in, and CRATE started on its Folders section. */
    @Before public void start() throws Exception {
        Crate.newProcess();
        music = temp.newFolder("Music");
        // With subfolders on, two files count: "Band - Song" and "Sub/Other". The file in
        // ".hidden" and notes.txt are left out, which gives "2 tracks in Music".
        serve(music, "Band - Song.mp3", "Sub/Other.ogg", ".hidden/Skip.mp3", "notes.txt");
        activity = Crate.start();
        Crate.tap(activity, "Folders");
    }

    /** Taps the button, checks the picker it opens, and answers it as the picker would. */
    static void pick(Activity activity, String button, String action, Intent result) {
        Crate.tap(activity, button);
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadowOf(activity).receiveResult(picker, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }
    static void addFolder(Activity activity) {
        // The tree URI of document "root", with read and persistable grants, which the activity
        // passes on to the library.
        pick(activity, "Add folder", Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root"))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
    }

    /**
     * A cancelled picker adds nothing. A name without " - " gives the artist "Unknown artist".
     * After a simulated restart the tracks and the folder come back as saved.
     */
    @Test public void addFolderReadsItsAudioAndComesBackOnTheNextStart() throws Exception {
        pick(activity, "Add folder", Intent.ACTION_OPEN_DOCUMENT_TREE, null);
        assertTrue(Library.get(activity).folders.isEmpty());
        addFolder(activity);
        Crate.find(activity, "Music\nReading\u2026");
        Crate.waitForStatus(activity, "2 tracks in Music");
        Crate.tap(activity, "Tracks");
        Crate.find(activity, "Song\nBand");
        Crate.find(activity, "Other\nUnknown artist");
        assertFalse(Crate.screen(activity).contains("Skip"));

        // Emptying the statics makes the next start read the library again rather than reuse the
        // instance in memory.
        Crate.newProcess();
        activity = Crate.start();
        Crate.find(activity, "2 saved tracks");
        Crate.tap(activity, "Folders");
        Crate.find(activity, "Music");
    }

    @Test public void includeSubfoldersRefreshAndRemove() throws Exception {
        addFolder(activity);
        Crate.waitForStatus(activity, "2 tracks in Music");
        ((Switch) Crate.find(activity, "Include subfolders")).performClick();
        Crate.waitForStatus(activity, "1 tracks in Music");
        assertFalse(Library.get(activity).folders.get(0).recursive);

        // A file added after the scan shows up only after Refresh, bringing the count back to 2.
        write(new File(music, "Duo - Tune.flac"));
        Crate.tap(activity, "Refresh");
        Crate.waitForStatus(activity, "2 tracks in Music");
        Crate.tap(activity, "Tracks");
        Crate.find(activity, "Tune\nDuo");

        Crate.tap(activity, "Folders");
        // Removal is checked right after the tap, with no waiting, so the folder and its tracks
        // must go at once.
        Crate.tap(activity, "Remove");
        assertTrue(Library.get(activity).tracks.isEmpty());
        assertTrue(Library.get(activity).folders.isEmpty());
    }

    /**
     * Two audio documents are copied into files/Imports, and notes.txt is listed as an unsupported
     * row that can be tapped without setting an error.
     */
    @Test public void importCopiesAudioAndListsTheRest() throws Exception {
        ClipData clip = ClipData.newRawUri("audio", document("root/Band - Song.mp3"));
        clip.addItem(new ClipData.Item(document("root/Sub/Other.ogg")));
        clip.addItem(new ClipData.Item(document("root/notes.txt")));
        Intent result = new Intent(); result.setClipData(clip);
        pick(activity, "Import audio files", Intent.ACTION_OPEN_DOCUMENT, result);
        Crate.waitForStatus(activity, "Imported 2 tracks for offline playback");
        Crate.tap(activity, "notes.txt: Unsupported audio type");
        assertEquals(null, Library.get(activity).error);
        assertEquals(2, new File(RuntimeEnvironment.getApplication().getFilesDir(), "Imports").list().length);
    }
    /**
     * Builds a document URI under AUTHORITY; ids are paths under "root", such as
     * "root/Sub/Other.ogg".
     */
    static Uri document(String id) { return DocumentsContract.buildDocumentUri(AUTHORITY, id); }
}
