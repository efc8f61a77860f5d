/*
 * The app's single screen, built in code: a status line, an error line, a row of section buttons,
 * a scrolling list for the chosen section, and a player bar. render() throws away the list and
 * rebuilds it from the public fields of Library and PlaybackService. The `update` Runnable is
 * registered with both, so any change in either redraws the screen. The service is bound in
 * onCreate and is only usable after onServiceConnected sets `player`. While something plays,
 * renderPlayer reposts itself every 500 ms to move the seek bar. Google Drive folders are listed
 * on a worker thread, and the result is posted back to the main thread and dropped if the user has
 * opened another folder meanwhile.
 */
package com.veldetra.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

// The one screen: status and error, a row of sections, the section's list and the player bar.
// Views are built in code and rebuilt whenever the library or the player changes.
public final class MainActivity extends Activity {
    /** Request codes of the pickers; Drive.AUTHORIZE answers the Google consent. */
    static final int PICK_FOLDER = 1, PICK_FILES = 2;
    /**
     * render() matches SECTIONS[i] to the i-th child of `sections`, and onCreate adds those
     * buttons in this same order, so the two must stay aligned. The names are also the strings
     * render() compares `section` against.
     */
    private static final String[] SECTIONS = {"Tracks", "Favourites", "Playlists", "Folders", "Queue"};

    private Library library;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so rendering and
     * most handlers check it before use.
     */
    private PlaybackService player;
    /**
     * Main-looper handler used only to post and cancel the `tick` that refreshes the player bar.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    // Drive calls block, so folders are listed here rather than on the main thread.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * These are fixed instances so that listen/unlisten and postDelayed/removeCallbacks get the
     * same reference. A fresh method reference would not match the registered or posted one.
     */
    private final Runnable update = this::render, tick = this::renderPlayer;
    /**
     * Always one of the SECTIONS names; it selects what render() draws and which section button is
     * disabled.
     */
    private String section = "Tracks";
    /**
     * Null means the Playlists section shows all playlists; otherwise it shows the tracks of this
     * one.
     */
    private Library.Playlist openPlaylist;
    // Drive folders opened from root, each {id, name}, and the listing of the last; null when not browsing.
    private ArrayList<String[]> drivePath;
    /**
     * Null while the worker is still listing the last folder in drivePath; driveBrowser then shows
     * "Loading…".
     */
    private List<JSONObject> driveFolders;
    private TextView status, error, nowPlaying;
    private LinearLayout sections, content;
    private Button cancel, toggle, shuffle, repeat;
    private SeekBar seek;

    /**
     * On connect the binder is unwrapped to the service, `update` is registered so service changes
     * redraw the screen, and the screen is redrawn at once. On disconnect `player` is cleared, so
     * the handlers that check it stop calling the service.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            player = ((PlaybackService.LocalBinder) binder).get(); player.listen(update); render();
        }
        @Override public void onServiceDisconnected(ComponentName name) { player = null; render(); }
    };

    /**
     * Views are created before library.listen and render() run, because render() writes to status,
     * error, sections, content and the player bar.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        library = Library.get(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        status = text(""); error = text("");
        error.setTextColor(Color.rgb(176, 0, 32));
        // A tap on the error clears it.
        error.setOnClickListener(v -> { library.error = null; library.changed(); });
        sections = new LinearLayout(this);
        for (String s : SECTIONS) sections.addView(button(s, v -> { section = s; openPlaylist = null; drivePath = null; render(); }));
        HorizontalScrollView sectionRow = new HorizontalScrollView(this); sectionRow.addView(sections);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        ScrollView list = new ScrollView(this); list.addView(content);

        nowPlaying = text("");
        // Hidden by renderPlayer except while the service reports a track loading.
        cancel = button("Cancel", command(PlaybackService::cancelPreparation));
        toggle = button("Play", command(PlaybackService::toggle));
        shuffle = button("Shuffle", command(PlaybackService::toggleShuffle));
        repeat = button("Repeat", command(PlaybackService::cycleRepeat));
        seek = new SeekBar(this);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only drags by the user seek. The setProgress calls in renderPlayer arrive with
            // fromUser false, so the tick does not seek the player back to where it already is.
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { if (fromUser && player != null) player.seek(progress); }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        LinearLayout controls = new LinearLayout(this);
        for (View v : new View[]{button("Previous", command(PlaybackService::previous)), toggle,
                button("Next", command(p -> p.next(false))), shuffle, repeat}) controls.addView(v);
        HorizontalScrollView controlRow = new HorizontalScrollView(this); controlRow.addView(controls);

        root.addView(status); root.addView(error); root.addView(sectionRow);
        // Height 0 with weight 1 lets the list take whatever space the rows above and the player
        // bar below leave.
        root.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(row(nowPlaying, cancel)); root.addView(seek); root.addView(controlRow);
        setContentView(root);
        library.listen(update);
        // Binding is asynchronous: the render() below draws the player bar with `player` still
        // null, and onServiceConnected redraws once the service arrives.
        bindService(new Intent(this, PlaybackService.class), connection, BIND_AUTO_CREATE);
        render();
    }

    /**
     * Unregisters the same `update` instance that was registered, cancels a pending tick so it
     * cannot touch this activity's views, and interrupts any Drive listing still running on the
     * worker.
     */
    @Override protected void onDestroy() {
        library.unlisten(update);
        if (player != null) player.unlisten(update);
        unbindService(connection); main.removeCallbacks(tick); worker.shutdownNow();
        super.onDestroy();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The Drive consent is passed on whatever its result code, so Drive.result sees
        // cancellations too; browseDrive is handed over to run after a successful grant.
        if (request == Drive.AUTHORIZE) { Drive.result(this, result, data, this::browseDrive); return; }
        // A cancelled picker changes nothing.
        if (result != RESULT_OK || data == null) return;
        // The picker's intent flags go with the tree URI; the tests answer with read and
        // persistable grant flags.
        if (request == PICK_FOLDER && data.getData() != null) library.addFolder(data.getData(), data.getFlags());
        else if (request == PICK_FILES) {
            // A multi-select picker returns its choices in ClipData, and a single choice may come
            // only as getData. For example, a clip of three documents gives three URIs, even if
            // some are not audio.
            ArrayList<Uri> uris = new ArrayList<>(); ClipData clip = data.getClipData();
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            else if (data.getData() != null) uris.add(data.getData());
            if (!uris.isEmpty()) library.importFiles(uris);
        }
    }

    /**
     * Redraws everything on every change from either Library or the service. The section button
     * that is showing is disabled, which is how the current section is marked.
     */
    private void render() {
        status.setText(library.status);
        error.setText(library.error); error.setVisibility(library.error == null ? View.GONE : View.VISIBLE);
        for (int i = 0; i < sections.getChildCount(); i++) sections.getChildAt(i).setEnabled(!SECTIONS[i].equals(section));
        content.removeAllViews();
        if (section.equals("Tracks")) tracks(library.tracks);
        else if (section.equals("Favourites")) {
            ArrayList<Library.Track> favourites = new ArrayList<>();
            // Favourites are filtered out of library.tracks, so they keep the library's order, and
            // a favourite URI with no matching track is not shown.
            for (Library.Track t : library.tracks) if (library.favourites.contains(t.uri)) favourites.add(t);
            tracks(favourites);
        } else if (section.equals("Playlists")) playlists();
        else if (section.equals("Folders")) { if (drivePath != null) driveBrowser(); else folders(); }
        else queue();
        renderPlayer();
    }

    /**
     * The list drawn is the same list handed to player.play with the tapped index, so playing from
     * Favourites or a playlist queues just that list. Tapping the second row calls play(list, 1).
     */
    private void tracks(List<Library.Track> list) {
        for (int i = 0; i < list.size(); i++) {
            Library.Track t = list.get(i); int index = i;
            // Rows read "title\nartist", with a star in front of favourites; the tests find rows
            // by this text prefix.
            TextView item = text((library.favourites.contains(t.uri) ? "\u2605 " : "") + t.title + "\n" + t.artist);
            item.setOnClickListener(v -> { if (player != null) player.play(list, index); });
            item.setOnLongClickListener(v -> { menu(t); return true; });
            content.addView(item);
        }
    }

    /**
     * The chosen index decides the action: 0 toggles the favourite, 3 opens the playlist chooser,
     * and 1 and 2 both enqueue the track, with `which == 1` true only for "Play next". Enqueueing
     * does nothing until the service is bound.
     */
    private void menu(Library.Track t) {
        String[] items = {library.favourites.contains(t.uri) ? "Unfavourite" : "Favourite", "Play next", "Add to queue", "Add to playlist"};
        new AlertDialog.Builder(this).setTitle(t.title).setItems(items, (dialog, which) -> {
            if (which == 0) library.toggleFavourite(t);
            else if (which == 3) addToPlaylist(t);
            else if (player != null) player.enqueue(Collections.singletonList(t), which == 1);
        }).show();
    }

    /**
     * Playlists are copied so that the dialog's indices keep pointing at the same playlists even
     * if the library changes while the dialog is open. The extra last entry, at index
     * lists.size(), opens a name prompt: with two playlists, which == 2 means "New playlist".
     */
    private void addToPlaylist(Library.Track t) {
        ArrayList<Library.Playlist> lists = new ArrayList<>(library.playlists);
        String[] names = new String[lists.size() + 1];
        for (int i = 0; i < lists.size(); i++) names[i] = lists.get(i).name;
        names[lists.size()] = "New playlist";
        new AlertDialog.Builder(this).setTitle("Add to playlist").setItems(names, (dialog, which) -> {
            if (which < lists.size()) { library.addToPlaylist(lists.get(which), Collections.singletonList(t.uri)); return; }
            EditText name = new EditText(this); name.setHint("Playlist name");
            // Whatever text is in the field when Create is tapped is passed to newPlaylist as the
            // name, together with the track.
            new AlertDialog.Builder(this).setTitle("New playlist").setView(name).setNegativeButton("Cancel", null)
                    .setPositiveButton("Create", (d, w) -> library.newPlaylist(name.getText().toString(), Collections.singletonList(t.uri))).show();
        }).show();
    }

    private void playlists() {
        if (openPlaylist != null) {
            content.addView(row(text(openPlaylist.name), button("All playlists", v -> { openPlaylist = null; render(); })));
            tracks(library.playlistTracks(openPlaylist));
            return;
        }
        for (Library.Playlist p : library.playlists) {
            // The count calls playlistTracks once per row, on every render.
            TextView name = text(p.name + " (" + library.playlistTracks(p).size() + " tracks)");
            name.setOnClickListener(v -> { openPlaylist = p; render(); });
            content.addView(row(name, button("Delete", v -> library.deletePlaylist(p))));
        }
    }

    /**
     * Drive buttons depend on Drive.connected: Connect only when it is false, Browse and
     * Disconnect only when it is true. Each saved folder then gets a row with its name, a
     * subfolder switch and a Remove button.
     */
    private void folders() {
        content.addView(button("Add folder", v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER)));
        content.addView(button("Import audio files", v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_FILES)));
        content.addView(button("Refresh", v -> library.refresh()));
        if (!Drive.connected(this)) content.addView(button("Connect to Google Drive", v -> Drive.connect(this, this::browseDrive)));
        else {
            content.addView(button("Browse Google Drive", v -> browseDrive()));
            content.addView(button("Disconnect Google Drive", v -> Drive.disconnect(this)));
        }
        for (Library.Folder f : library.folders) {
            // "Reading…" appears while the folder's URI is in library.scanning and goes away on
            // the render after the scan ends.
            TextView name = text(f.name + (library.scanning.contains(f.uri) ? "\nReading\u2026" : ""));
            Switch recursive = new Switch(this); recursive.setText("Include subfolders"); recursive.setChecked(f.recursive);
            // The folder object is changed in place and saved before the rescan, so the new
            // setting is stored even if the scan fails.
            recursive.setOnCheckedChangeListener((v, on) -> { f.recursive = on; library.save(); library.scan(f); });
            content.addView(row(name, recursive, button("Remove", v -> library.removeFolder(f))));
        }
    }

    /**
     * Opens Drive browsing from the top, which is listed as "root" and shown as "My Drive", and
     * switches to Folders so render() shows the browser.
     */
    private void browseDrive() { section = "Folders"; drivePath = new ArrayList<>(); openDrive(new String[]{"root", "My Drive"}); }
    /**
     * Pushes the folder, clears the old listing so render() shows "Loading…", and lists the folder
     * on the single worker thread, where listings run one after another. The result is applied
     * only if this exact array is still on top of the path, compared by identity.
     */
    private void openDrive(String[] folder) {
        drivePath.add(folder); driveFolders = null; render();
        worker.execute(() -> {
            try {
                ArrayList<JSONObject> found = Drive.children(this, folder[0], true);
                // Dropped when the user has moved on to another folder meanwhile.
                runOnUiThread(() -> { if (drivePath != null && drivePath.get(drivePath.size() - 1) == folder) { driveFolders = found; render(); } });
            } catch (Exception e) { runOnUiThread(() -> library.fail("Cannot open " + folder[1] + " in Google Drive. " + Library.message(e))); }
        });
    }
    /**
     * "Up" removes the current folder, then pops the parent and reopens it; openDrive pushes it
     * again and relists it. With [root, Albums], Up leaves [root] and reloads root. At the top the
     * button reads "Close" and empties the path, which ends browsing.
     */
    private void driveBrowser() {
        String[] here = drivePath.get(drivePath.size() - 1);
        content.addView(text("Google Drive: " + here[1]));
        content.addView(row(button(drivePath.size() > 1 ? "Up" : "Close", v -> {
            drivePath.remove(here);
            if (drivePath.isEmpty()) { drivePath = null; render(); } else openDrive(drivePath.remove(drivePath.size() - 1));
        }), button("Add this folder", v -> { drivePath = null; library.addDriveFolder(here[0], here[1]); })));
        if (driveFolders == null) { content.addView(text("Loading\u2026")); return; }
        for (JSONObject folder : driveFolders) {
            // optString gives an empty string when a field is missing, so a row can have an empty
            // name and an empty id.
            String[] child = {folder.optString("id"), folder.optString("name")};
            TextView name = text(child[1]); name.setOnClickListener(v -> openDrive(child));
            content.addView(name);
        }
    }

    /**
     * The loop keeps the queue's own index i even when it skips URIs the library no longer knows,
     * so the ▶ still lines up with player.index. Rows are removed by URI, not by position.
     */
    private void queue() {
        if (player == null) return;
        for (int i = 0; i < player.queue.size(); i++) {
            String uri = player.queue.get(i); Library.Track t = library.find(uri);
            if (t == null) continue;
            TextView item = text((i == player.index ? "\u25B6 " : "") + t.title + "\n" + t.artist);
            item.setOnClickListener(v -> player.jump(t));
            content.addView(row(item, button("Remove", v -> player.removeQueued(uri))));
        }
    }

    // Also the tick that moves the seek bar while a track plays.
    private void renderPlayer() {
        // `player` is read once into p so the whole bar is drawn from one reference. The text
        // chosen is: nothing while unbound, "Loading …" while a track prepares, else title and
        // artist, else "Nothing playing".
        PlaybackService p = player; boolean loading = p != null && p.loading != null;
        nowPlaying.setText(p == null ? "" : loading ? "Loading " + p.loading : p.current != null ? p.current.title + "\n" + p.current.artist : "Nothing playing");
        cancel.setVisibility(loading ? View.VISIBLE : View.GONE);
        toggle.setText(p != null && p.playing ? "Pause" : "Play");
        shuffle.setText(p != null && p.shuffle ? "Shuffle on" : "Shuffle off");
        // p.repeat indexes the labels: 0 off, 1 all, 2 one; the tests cycle through them in that
        // order.
        repeat.setText(new String[]{"Repeat off", "Repeat all", "Repeat one"}[p == null ? 0 : p.repeat]);
        // Duration and position are cast to int for the SeekBar; with no player both are 0.
        seek.setMax(p == null ? 0 : (int) p.duration()); seek.setProgress(p == null ? 0 : (int) p.position());
        // Cancelling before reposting keeps at most one tick pending, however often render() runs,
        // and the tick stops once playback stops.
        main.removeCallbacks(tick);
        if (p != null && p.playing) main.postDelayed(tick, 500);
    }

    /**
     * Wraps a service call so a tap before the service is bound does nothing.
     */
    private View.OnClickListener command(Consumer<PlaybackService> action) { return v -> { if (player != null) action.accept(player); }; }
    private TextView text(String s) { TextView t = new TextView(this); t.setText(s); t.setPadding(24, 16, 24, 16); return t; }
    private Button button(String s, View.OnClickListener click) { Button b = new Button(this); b.setText(s); b.setOnClickListener(click); return b; }
    /**
     * The first view gets width 0 and weight 1 so it fills the row, and the rest keep their
     * natural width. PlaybackTest relies on the Remove button being child 1 of a queue row.
     */
    private LinearLayout row(View first, View... rest) {
        LinearLayout row = new LinearLayout(this);
        row.addView(first, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        for (View v : rest) row.addView(v);
        return row;
    }
}
