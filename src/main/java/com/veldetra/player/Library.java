/*
 * Keeps the player's music library (tracks, watched folders, playlists and favourites) in a
 * process-wide singleton and stores it as JSON through an AtomicFile in the app's files directory.
 * Folder scans and file imports run on a two-thread pool. They build new Track lists off the main
 * thread and post them to the main looper, which swaps them into the shared lists, calls save()
 * and then changed() to notify listeners. Most mutators follow that same order: change the lists,
 * save, notify. A per-folder version counter lets a removal or a newer scan discard the results of
 * an older scan still in flight.
 */
package com.veldetra.player;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Library {
    /**
     * A track is identified by its uri string, which playlists and favourites also store. folder
     * holds the owning folder's uri, or "" for imported files.
     */
    public static final class Track {
        public String uri, folder, title, artist, album;
        public long duration; public String revision = "";
        // Strips the audio extension and splits "Artist - Title" file names.
        Track(String uri, String folder, String name) {
            this.uri = uri; this.folder = folder; album = "";
            // The extension match is case-insensitive and anchored at the end, so "Band -
            // Song.MP3" becomes "Band - Song" here.
            title = name.replaceFirst("(?i)\\.(mp3|m4a|aac|wav|aif|aiff|flac|ogg|opus|caf)$", "");
            int i = title.indexOf(" - "); artist = "Unknown artist";
            // Only the first " - " splits, and only after index 0: "A - B - C" gives artist "A"
            // and title "B - C", while " - Intro" keeps the default artist.
            if (i > 0) { artist = title.substring(0, i); title = title.substring(i + 3); }
        }
        JSONObject json() throws JSONException {
            return new JSONObject().put("uri", uri).put("folder", folder).put("title", title)
                .put("artist", artist).put("album", album).put("duration", duration)
                .put("revision", revision);
        }
        static Track read(JSONObject o) {
            Track t = new Track(o.optString("uri"), o.optString("folder"), o.optString("title"));
            // The constructor re-split the stored title, so the stored title and artist are
            // reassigned to undo that. A missing artist falls back to "Unknown artist", other
            // missing strings to "", and a missing duration to 0.
            t.title = o.optString("title"); t.artist = o.optString("artist", "Unknown artist");
            t.album = o.optString("album"); t.duration = o.optLong("duration");
            t.revision = o.optString("revision");
            return t;
        }
    }
    public static final class Folder {
        public String uri, name; public boolean recursive = true;
        Folder(String uri, String name) { this.uri = uri; this.name = name; }
        JSONObject json() throws JSONException {
            return new JSONObject().put("uri", uri).put("name", name).put("recursive", recursive);
        }
    }
    public static final class Playlist {
        /**
         * Each new playlist gets a random id; load() overwrites it with the stored id so ids stay
         * stable across restarts.
         */
        public String id = UUID.randomUUID().toString(), name;
        public final ArrayList<String> tracks = new ArrayList<>();
        Playlist(String name) { this.name = name; }
        JSONObject json() throws JSONException {
            return new JSONObject().put("id", id).put("name", name).put("tracks", new JSONArray(tracks));
        }
    }

    private static Library instance;
    /**
     * The application context is kept so that the singleton never holds on to an Activity.
     */
    public static synchronized Library get(Context context) {
        if (instance == null) instance = new Library(context.getApplicationContext());
        return instance;
    }

    public final ArrayList<Track> tracks = new ArrayList<>();
    public final ArrayList<Folder> folders = new ArrayList<>();
    public final ArrayList<Playlist> playlists = new ArrayList<>();
    /**
     * favourites holds track uris. scanning holds the uris of folders whose scan has not yet
     * posted a result.
     */
    public final HashSet<String> favourites = new HashSet<>(), scanning = new HashSet<>();
    public String status = "Choose a folder or import audio files to get started.", error;
    private final Context context;
    private final AtomicFile state;
    private final ArrayList<Runnable> listeners = new ArrayList<>();
    /**
     * With two threads, two folder scans, or a scan and an import, can run at the same time.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());

    private Library(Context context) {
        // load() runs synchronously here, on whichever thread first calls get().
        this.context = context; state = new AtomicFile(new File(context.getFilesDir(), "library.json")); load();
    }
    public void listen(Runnable r) { if (!listeners.contains(r)) listeners.add(r); }
    public void unlisten(Runnable r) { listeners.remove(r); }
    /**
     * Iterates over a copy so a listener can call unlisten on itself during notification.
     */
    public void changed() { for (Runnable r : new ArrayList<>(listeners)) r.run(); }
    /**
     * Linear search that returns the first track with an equal uri, or null.
     */
    public Track find(String uri) {
        for (Track t : tracks) if (t.uri.equals(uri)) return t;
        return null;
    }
    public void fail(String message) { error = message; status = message; changed(); }

    public void toggleFavourite(Track t) {
        // add returns false when the uri is already present, so one call both adds and removes.
        if (!favourites.add(t.uri)) favourites.remove(t.uri);
        save(); changed();
    }
    public void newPlaylist(String name, Collection<String> ids) {
        name = name.trim(); if (name.isEmpty()) return;
        // A name that is blank after trimming is ignored. The LinkedHashSet drops duplicate ids
        // while keeping first-seen order: [a, b, a] becomes [a, b].
        Playlist p = new Playlist(name); p.tracks.addAll(new LinkedHashSet<>(ids));
        playlists.add(p); save(); changed();
    }
    public void addToPlaylist(Playlist p, Collection<String> ids) {
        // Ids already in the playlist, including ones added earlier in this same loop, are
        // skipped.
        for (String id : ids) if (!p.tracks.contains(id)) p.tracks.add(id);
        save(); changed();
    }
    public void deletePlaylist(Playlist p) { playlists.remove(p); save(); changed(); }
    public List<Track> playlistTracks(Playlist p) {
        ArrayList<Track> result = new ArrayList<>();
        // Ids with no current track, such as those of a removed folder, are skipped but left in
        // the playlist, so they show again if a rescan brings the uri back.
        for (String id : p.tracks) { Track t = find(id); if (t != null) result.add(t); }
        return result;
    }

    /**
     * Tries the provider's display name first. Any exception or empty cursor falls back to the
     * uri's last path segment, then to "Music".
     */
    public String name(Uri uri) {
        try (Cursor c = context.getContentResolver().query(
            uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Exception ignored) { }
        String path = uri.getLastPathSegment();
        return path != null ? path : "Music";
    }

    public void addFolder(Uri tree, int flags) {
        try {
            // Only the read bit of the granted flags is persisted, so access to the tree survives
            // restarts.
            context.getContentResolver().takePersistableUriPermission(tree, flags & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // A tree that is already in the list is rescanned instead of being added twice.
            for (Folder f : folders) if (f.uri.equals(tree.toString())) { scan(f); return; }
            // The tree uri is turned into the document uri of its root so that name() can query
            // that folder's display name.
            Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            Folder f = new Folder(tree.toString(), name(doc));
            folders.add(f); save(); scan(f);
        } catch (Exception e) {
            fail("This provider could not keep folder access. Try Import audio files instead. " + message(e));
        }
    }

    public void removeFolder(Folder f) {
        // Bumping the version makes any scan in flight for this folder drop its posted result.
        // Clearing scanning lets the folder scan again if it is re-added.
        versions.put(f.uri, versions.getOrDefault(f.uri, 0) + 1); scanning.remove(f.uri);
        folders.remove(f); tracks.removeIf(t -> t.folder.equals(f.uri));
        try { context.getContentResolver().releasePersistableUriPermission(Uri.parse(f.uri), Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) { }
        save(); changed();
    }

    public void addDriveFolder(String id, String name) {
        // Drive folders get a synthetic uri, which becomes the folder key and the folder value on
        // their tracks.
        String uri = "drive://folder/" + id;
        for (Folder f : folders) if (f.uri.equals(uri)) { scan(f); return; }
        Folder f = new Folder(uri, name); folders.add(f); save(); scan(f);
    }
    /**
     * Iterates over a copy because scan() calls changed() synchronously, and listeners may edit
     * folders.
     */
    public void refresh() { for (Folder f : new ArrayList<>(folders)) scan(f); }

    // Bumped on every scan or removal so results of stale scans are discarded.
    private final HashMap<String, Integer> versions = new HashMap<>();
    public void scan(Folder f) {
        // A folder with a scan in flight is skipped, so repeated refresh() calls do not queue
        // duplicate scans.
        if (scanning.contains(f.uri)) return;
        // Example: the first scan takes version 1. If removeFolder then bumps it to 2, this scan's
        // post sees 2 ≠ 1 and returns without touching tracks.
        int version = versions.getOrDefault(f.uri, 0) + 1; versions.put(f.uri, version);
        scanning.add(f.uri); status = "Reading " + f.name + "\u2026"; changed();
        // The uri and recursive flag are captured now, so later edits to f do not change this
        // scan.
        String folderUri = f.uri; boolean recursive = f.recursive;
        HashMap<String, Track> previous = new HashMap<>();
        // The previous tracks are snapshotted on the calling thread, so the worker never reads the
        // shared tracks list.
        for (Track t : tracks) if (t.folder.equals(folderUri)) previous.put(t.uri, t);
        worker.execute(() -> {
            try {
                Folder request = new Folder(folderUri, f.name); request.recursive = recursive;
                ArrayList<Track> found = Drive.isDrive(folderUri)
                    ? Drive.scan(context, request) : scanTree(Uri.parse(folderUri), recursive);
                if (Drive.isDrive(folderUri)) DriveCatalog.preserveUnchanged(found, previous);
                else for (Track t : found) {
                    Track old = previous.get(t.uri);
                    if (old != null && (!Drive.isDrive(folderUri) || old.revision.equals(t.revision))) {
                        t.title = old.title; t.artist = old.artist;
                        t.album = old.album; t.duration = old.duration;
                    }
                }
                main.post(() -> {
                    if (!Objects.equals(versions.get(folderUri), version)) return;
                    // All of the folder's tracks are replaced at once, so deleted files disappear
                    // and order follows the new scan.
                    tracks.removeIf(t -> t.folder.equals(folderUri)); tracks.addAll(found);
                    scanning.remove(folderUri); status = found.size() + " tracks in " + f.name;
                    save(); changed();
                });
            } catch (Exception e) {
                main.post(() -> {
                    if (!Objects.equals(versions.get(folderUri), version)) return;
                    // On failure the folder's existing tracks are left in place; only scanning and
                    // the status change.
                    scanning.remove(folderUri); fail("Cannot refresh " + f.name + ". " + message(e));
                });
            }
        });
    }

    /**
     * Breadth-first walk over document ids. The visited set stops a provider that lists the same
     * id twice from causing a second query.
     */
    private ArrayList<Track> scanTree(Uri root, boolean recursive) throws Exception {
        ArrayList<Track> result = new ArrayList<>();
        ArrayDeque<String> pending = new ArrayDeque<>();
        HashSet<String> visited = new HashSet<>();
        pending.add(DocumentsContract.getTreeDocumentId(root));
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE};
        while (!pending.isEmpty()) {
            String parent = pending.removeFirst();
            if (!visited.add(parent)) continue;
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(root, parent);
            try (Cursor c = context.getContentResolver().query(children, columns, null, null, null)) {
                // A null cursor aborts the whole scan, and scan() reports it through fail().
                if (c == null) throw new IOException("The storage provider did not return its folder contents.");
                while (c.moveToNext()) {
                    String id = c.getString(0), name = c.getString(1), mime = c.getString(2);
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                        // Dot-prefixed folders are skipped. When recursive is false, only the
                        // root's direct children are read.
                        if (recursive && !name.startsWith(".")) pending.add(id);
                    } else if (isAudio(name)) {
                        Uri uri = DocumentsContract.buildDocumentUriUsingTree(root, id);
                        // The root tree uri is stored as the track's folder so that scan() and
                        // removeFolder() can match it.
                        result.add(new Track(uri.toString(), root.toString(), name));
                    }
                }
            }
        }
        return result;
    }

    public void importFiles(List<Uri> uris) {
        status = "Importing " + uris.size() + " audio files\u2026"; changed();
        ArrayList<String> names = new ArrayList<>();
        // Display names are resolved on the calling thread before the work is handed to the pool.
        for (Uri u : uris) names.add(name(u));
        worker.execute(() -> {
            ArrayList<Track> imported = new ArrayList<>(); ArrayList<String> errors = new ArrayList<>();
            File folder = new File(context.getFilesDir(), "Imports"); folder.mkdirs();
            for (int i = 0; i < uris.size(); i++) {
                Uri source = uris.get(i); String name = names.get(i); File out = null;
                try {
                    if (!isAudio(name)) throw new IOException("Unsupported audio type");
                    // A random UUID name keeps the original extension ("Song.FLAC" becomes
                    // "<uuid>.FLAC"), so two imports with the same name cannot overwrite each
                    // other.
                    out = new File(folder, UUID.randomUUID() + "." + name.substring(name.lastIndexOf('.') + 1));
                    try (InputStream in = context.getContentResolver().openInputStream(source);
                         OutputStream os = new FileOutputStream(out)) {
                        if (in == null) throw new IOException("Cannot open file");
                        copy(in, os);
                    }
                    // The empty folder value means no folder scan or removal ever replaces these
                    // tracks.
                    imported.add(new Track(Uri.fromFile(out).toString(), "", name));
                } catch (Exception e) {
                    // Deletes any partly copied file so that a failed import leaves no orphan.
                    if (out != null) out.delete();
                    errors.add(name + ": " + message(e));
                }
            }
            main.post(() -> {
                tracks.addAll(imported); status = "Imported " + imported.size() + " tracks for offline playback";
                // Only the first five error lines are kept. When there are no errors, error keeps
                // its earlier value.
                if (!errors.isEmpty()) error = String.join("\n", errors.subList(0, Math.min(5, errors.size())));
                save(); changed();
            });
        });
    }

    public static boolean isAudio(String name) {
        // Locale.ROOT keeps lowercasing independent of the device locale. A null name counts as
        // not audio.
        return name != null && name.toLowerCase(Locale.ROOT).matches(".*\\.(mp3|m4a|aac|wav|aif|aiff|flac|ogg|opus|caf)$");
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[65536]; int n;
        while ((n = in.read(b)) != -1) {
            // Interruption is checked between 64 KiB chunks, leaving the output partly written
            // when it throws.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            out.write(b, 0, n);
        }
    }
    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    public static String message(Exception e) { return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(); }

    /**
     * Rewrites the whole library on each call. Failures are recorded in error rather than thrown.
     */
    public void save() {
        FileOutputStream out = null;
        try {
            JSONObject root = new JSONObject(); JSONArray tracksJson = new JSONArray(), folderJson = new JSONArray(), listsJson = new JSONArray();
            for (Track t : tracks) tracksJson.put(t.json());
            for (Folder f : folders) folderJson.put(f.json());
            for (Playlist p : playlists) listsJson.put(p.json());
            root.put("tracks", tracksJson).put("folders", folderJson).put("playlists", listsJson).put("favourites", new JSONArray(favourites));
            // AtomicFile replaces the stored file only at finishWrite. failWrite discards the
            // partial write and keeps the last good file.
            out = state.startWrite(); out.write(root.toString().getBytes(StandardCharsets.UTF_8)); state.finishWrite(out);
        } catch (Exception e) { if (out != null) state.failWrite(out); error = "Could not save the library: " + message(e); }
    }
    private void load() {
        // load() appends to the lists, so it relies on running once, from the constructor, while
        // they are empty.
        try (InputStream in = state.openRead()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); copy(in, bytes);
            JSONObject root = new JSONObject(bytes.toString("UTF-8"));
            JSONArray tracksJson = root.optJSONArray("tracks"), folderJson = root.optJSONArray("folders"),
                listsJson = root.optJSONArray("playlists"), favouritesJson = root.optJSONArray("favourites");
            if (tracksJson != null) for (int i = 0; i < tracksJson.length(); i++) tracks.add(Track.read(tracksJson.getJSONObject(i)));
            if (folderJson != null) for (int i = 0; i < folderJson.length(); i++) {
                // uri, name, id and playlist tracks are required through get* calls. One bad entry
                // throws and stops loading, and entries already read stay in the lists.
                JSONObject o = folderJson.getJSONObject(i); Folder f = new Folder(o.getString("uri"), o.getString("name"));
                f.recursive = o.optBoolean("recursive", true); folders.add(f);
            }
            if (listsJson != null) for (int i = 0; i < listsJson.length(); i++) {
                JSONObject o = listsJson.getJSONObject(i); Playlist p = new Playlist(o.getString("name")); p.id = o.getString("id");
                JSONArray ids = o.getJSONArray("tracks"); for (int j = 0; j < ids.length(); j++) p.tracks.add(ids.getString(j));
                playlists.add(p);
            }
            if (favouritesJson != null) for (int i = 0; i < favouritesJson.length(); i++) favourites.add(favouritesJson.getString(i));
            if (!tracks.isEmpty()) status = tracks.size() + " saved tracks";
        } catch (FileNotFoundException ignored) {
        } catch (Exception e) { error = "The saved library could not be read. Original music was not changed."; }
    }
}
