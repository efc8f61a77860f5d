package com.veldetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {
    private MainActivity activity;

    /** A saved library of three tracks, read back by a new start. */
    @Before public void start() throws Exception {
        Crate.newProcess();
        JSONArray tracks = new JSONArray();
        for (String t : new String[]{"Alpha", "Beta", "Gamma"}) tracks.put(new JSONObject().put("uri", "file:///music/" + t + ".mp3").put("folder", "").put("title", t).put("artist", "Band"));
        try (FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "library.json"))) {
            out.write(new JSONObject().put("tracks", tracks).toString().getBytes("UTF-8"));
        }
        activity = Crate.start();
        Crate.find(activity, "3 saved tracks");
    }

    /** Long-presses a track and picks an entry of its menu, or of the dialog that entry opens. */
    static void menu(Activity activity, String track, String... entries) {
        Crate.find(activity, track).performLongClick();
        for (String entry : entries) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(entry));
            Crate.idle();
        }
    }
    private void newPlaylist(String track, String name) {
        menu(activity, track, "Add to playlist", "New playlist");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Crate.idle();
    }

    @Test public void favourites() throws Exception {
        menu(activity, "Alpha", "Favourite");
        menu(activity, "Beta", "Favourite");
        Crate.find(activity, "\u2605 Alpha");
        Crate.tap(activity, "Favourites");
        Crate.find(activity, "\u2605 Alpha"); Crate.find(activity, "\u2605 Beta");
        assertFalse(Crate.screen(activity).contains("Gamma"));
        menu(activity, "\u2605 Alpha", "Unfavourite");
        assertFalse(Crate.screen(activity).contains("Alpha"));

        Crate.newProcess();
        activity = Crate.start();
        Crate.tap(activity, "Favourites");
        Crate.find(activity, "\u2605 Beta");
    }

    @Test public void playlists() throws Exception {
        newPlaylist("Alpha", "Road");
        menu(activity, "Beta", "Add to playlist", "Road");
        menu(activity, "Alpha", "Add to playlist", "Road");
        newPlaylist("Gamma", "  ");
        assertEquals(1, Library.get(activity).playlists.size());

        Crate.newProcess();
        activity = Crate.start();
        Crate.tap(activity, "Playlists");
        Crate.tap(activity, "Road (2 tracks)");
        String screen = Crate.screen(activity);
        assertTrue(screen, screen.contains("Road\nAll playlists\nAlpha\nBand\nBeta\nBand\n"));
        Crate.tap(activity, "All playlists");
        Crate.tap(activity, "Delete");
        assertFalse(Crate.screen(activity).contains("Road"));
        assertTrue(Library.get(activity).playlists.isEmpty());
    }
}
