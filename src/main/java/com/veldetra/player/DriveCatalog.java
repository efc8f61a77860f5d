/*
 * Walks Drive folders breadth-first through a supplied Listing, turning audio files into tracks,
 * and copies tag metadata from an earlier scan onto tracks whose revision has not changed. scan()
 * queues folder ids, lists each folder at most once and emits each file id at most once, even when
 * a file sits under several parents.
 */
package com.veldetra.player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Recursive Drive listing with duplicate-safe traversal and metadata-revision preservation. */
final class DriveCatalog {
    interface Listing { List<JSONObject> list(String parentId) throws Exception; }

    static ArrayList<Library.Track> scan(String rootId, String rootUri, boolean recursive, Listing listing) throws Exception {
        ArrayList<Library.Track> result = new ArrayList<>();
        ArrayDeque<String> pending = new ArrayDeque<>();
        HashSet<String> walked = new HashSet<>(), emitted = new HashSet<>();
        pending.add(rootId);
        while (!pending.isEmpty()) {
            String parent = pending.removeFirst();
            // A folder already listed is skipped, so one that is reachable by two paths, or
            // through a cycle, is read only once.
            if (!walked.add(parent)) continue;
            for (JSONObject entry : listing.list(parent)) {
                String id = entry.getString("id");
                String name = entry.optString("name");
                if (entry.optString("mimeType").equals("application/vnd.google-apps.folder")) {
                    // Subfolders are queued only for recursive scans; otherwise only the root's
                    // direct children are emitted.
                    if (recursive) pending.add(id);
                } else if (Library.isAudio(name) && emitted.add(id)) {
                    Library.Track track = new Library.Track("drive://file/" + id, rootUri, name);
                    // The revision is version when present, otherwise modifiedTime, otherwise
                    // empty.
                    track.revision = entry.optString("version", entry.optString("modifiedTime"));
                    result.add(track);
                }
            }
        }
        return result;
    }

    static void preserveUnchanged(List<Library.Track> fresh, Map<String, Library.Track> old) {
        for (Library.Track track : fresh) {
            Library.Track previous = old.get(track.uri);
            // Tracks are matched by uri; a new track or a changed revision keeps its freshly built
            // fields, and previous.revision must not be null.
            if (previous != null && previous.revision.equals(track.revision)) {
                track.title = previous.title; track.artist = previous.artist;
                track.album = previous.album; track.duration = previous.duration;
            }
        }
    }
}
