/*
 * Connects the app to Google Drive with read-only scope, then serves authorized GET requests
 * against the Drive REST address. connect() starts authorization from an activity, result()
 * handles the intent the activity gets back, and both lead to accept(), which stores the token and
 * sets the "connected" preference. Every request goes through open(), which gets its token from
 * access(); json(), children(), scan() and download() build on open(). A static session counter,
 * raised by disconnect(), lets token refreshes, scans and downloads that started earlier notice
 * the disconnect and stop.
 */
package com.veldetra.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.ClearTokenRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Thin client for the Drive v3 REST API over raw HTTP. Listing reads folder children;
// scanning recurses; files are downloaded to local files.
//
// Auth is Google Identity Services. A single serialized token supplies every request.
// Verification makes one small `about.get` request per 45-minute token period.
public final class Drive {
    /**
     * Only read access is requested, and accept() refuses a result whose granted scopes lack this
     * exact scope.
     */
    private static final String SCOPE = "https://www.googleapis.com/auth/drive.readonly";
    /**
     * Request code sent with the authorization screen in connect(); result() receives only the
     * result code and the intent, not this request code.
     */
    public static final int AUTHORIZE = 210;
    /** The Drive API address; runs and tests point it at a server on this machine. */
    public static String api = "https://www.googleapis.com/drive/v3/";

    /**
     * Request without a prompt setting, used for reconnects and for the silent refresh in
     * access().
     */
    private static AuthorizationRequest request() {
        return AuthorizationRequest.builder().setRequestedScopes(Collections.singletonList(new Scope(SCOPE))).build();
    }

    /**
     * The flag lives in the private "drive" preferences, so it survives restarts; disconnect()
     * clears that whole file, which also drops the stored account id.
     */
    public static boolean connected(Context c) { return c.getSharedPreferences("drive", Context.MODE_PRIVATE).getBoolean("connected", false); }

    // Explicit connect/reconnect (user tapped "Connect"). A first connection asks with a prompt;
    // any resolution is launched from the given activity.
    public static void connect(final Activity a, final Runnable onReady) {
        final AuthorizationRequest req;
        // The prompting request is used only while the flag is false, so connecting again after
        // disconnect() prompts again.
        if (connected(a)) {
            req = request();
        } else {
            req = AuthorizationRequest.builder()
                    .setRequestedScopes(Collections.singletonList(new Scope(SCOPE)))
                    .setPrompt(2).build();
        }
        // The listeners are tied to the activity's lifecycle rather than running unconditionally.
        Identity.getAuthorizationClient(a).authorize(req).addOnSuccessListener(a, result -> {
            if (result.hasResolution()) {
                try {
                    // onReady is not run on this path; it runs only if result() later gets an
                    // accepted authorization back.
                    a.startIntentSenderForResult(result.getPendingIntent().getIntentSender(), AUTHORIZE, null, 0, 0, 0);
                } catch (Exception e) { Library.get(a).fail("Google sign-in could not open. " + Library.message(e)); }
            } else accept(a, result, onReady);
        }).addOnFailureListener(a, error -> Library.get(a).fail("Could not connect to Google Drive. Check your connection and Google Play services. If Google reports error 10, CRATE's Android client must be registered. " + Library.message(error)));
    }

    public static void result(Activity a, int code, Intent data, Runnable onReady) {
        // A cancelled screen or missing intent only sets a status message, not a failure, and
        // leaves the connected flag as it was.
        if (code != Activity.RESULT_OK || data == null) {
            Library.get(a).status = "Google Drive connection cancelled";
            Library.get(a).changed();
            return;
        }
        try {
            // Reading the result can throw when the intent carries an error, which is reported as
            // permission not granted.
            AuthorizationResult r = Identity.getAuthorizationClient(a).getAuthorizationResultFromIntent(data);
            accept(a, r, onReady);
        } catch (Exception e) { Library.get(a).fail("Google Drive permission was not granted. " + Library.message(e)); }
    }

    private static void accept(Context c, AuthorizationResult r, Runnable ready) {
        // A token whose granted scopes lack SCOPE is refused, and neither the token nor the flag
        // is stored.
        if (r.getAccessToken() == null || !r.getGrantedScopes().contains(SCOPE)) {
            Library.get(c).fail("Allow read access to Google Drive to browse your music.");
            return;
        }
        token = r.getAccessToken();
        // tokenAt starts the 45-minute reuse window that access() checks.
        tokenAt = System.currentTimeMillis();
        c.getSharedPreferences("drive", Context.MODE_PRIVATE).edit().putBoolean("connected", true).apply();
        // ready runs only after the token and the flag are both in place.
        ready.run();
    }

    /**
     * Changed only by disconnect(); work that saved an earlier value and later sees a different
     * one aborts with "Drive disconnected."
     */
    private static volatile int session;
    // All workers share one token; access() is synchronized so concurrent requests refresh it once.
    private static volatile String token;
    private static volatile long tokenAt;
    /**
     * Token whose account was last checked against the pinned permissionId; it is read and written
     * only inside synchronized access().
     */
    private static String verifiedToken;
    private static synchronized String access(Context c) throws Exception {
        // Saved before the blocking authorize() and network calls, so a disconnect() during them
        // is noticed afterwards instead of a token being stored again.
        int observedSession = session;
        if (!connected(c)) throw new IOException("Connect to Google Drive in Folders first.");
        // A token set 44 minutes ago is reused; at 46 minutes, or with no token, authorization
        // runs again.
        if (token == null || System.currentTimeMillis() - tokenAt > 45L * 60_000L) {
            // Waits up to 60 seconds, and Tasks.await may not be called on the main thread, so
            // access() belongs on a worker thread.
            AuthorizationResult authorization = Tasks.await(
                    Identity.getAuthorizationClient(c).authorize(request()), 60, TimeUnit.SECONDS);
            // A pending resolution cannot be launched from here; the user reconnects from Folders.
            if (authorization.hasResolution() || authorization.getAccessToken() == null) {
                throw new IOException("Google needs permission again. Tap Connect to Google Drive in Folders.");
            }
            // Checked again after the wait, since storing a new token after disconnect() ran would
            // undo the disconnect.
            if (observedSession != session || !connected(c)) throw new IOException("Drive disconnected.");
            token = authorization.getAccessToken(); tokenAt = System.currentTimeMillis();
        }
        // Read once, as disconnect() may clear it on the main thread at any moment.
        String current = token;
        if (current == null) throw new IOException("Drive disconnected.");
        // Verify the concrete account once per token, so a switched account is rejected.
        if (current.equals(verifiedToken)) return current;
        // Asks only for the permission id, which identifies the signed-in account.
        HttpURLConnection conn = (HttpURLConnection) new URL(api + "about?fields=user(permissionId)").openConnection();
        // Redirects are not followed, so the bearer token goes only to the api address.
        conn.setConnectTimeout(20000); conn.setReadTimeout(20000); conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Authorization", "Bearer " + current);
        // An error status of 400 or more makes getInputStream throw, so a rejected token fails
        // here and is not marked verified.
        try (InputStream in = conn.getInputStream(); ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            Library.copy(in, buf);
            String account = new JSONObject(buf.toString("UTF-8")).getJSONObject("user").getString("permissionId");
            // An empty value means no account is pinned yet, so the first account checked is
            // accepted and stored.
            String expected = c.getSharedPreferences("drive", Context.MODE_PRIVATE).getString("account", "");
            if (!expected.isEmpty() && !expected.equals(account)) throw new IOException("A different Google account is active. Disconnect Drive first to switch accounts.");
            if (observedSession != session || !connected(c)) throw new IOException("Drive disconnected.");
            // Pins the account and marks this token verified, so later calls with the same token
            // skip this request.
            c.getSharedPreferences("drive", Context.MODE_PRIVATE).edit().putString("account", account).apply(); verifiedToken = current;
        } finally { conn.disconnect(); }
        return current;
    }

    public static void disconnect(Context c) {
        session++; // Cancels in-flight folder scans and downloads.
        // Zeroing tokenAt along with token makes the next access() run a full authorization.
        String old = token; token = null; tokenAt = 0;
        // Clearing the whole file removes both the connected flag and the pinned account, so the
        // next connection may use any account.
        c.getSharedPreferences("drive", Context.MODE_PRIVATE).edit().clear().apply();
        // The old token is also dropped from Google's token cache so a later authorize() does not
        // hand it back.
        if (old != null) Identity.getAuthorizationClient(c).clearToken(ClearTokenRequest.builder().setToken(old).build());
        Library library = Library.get(c);
        // Loops over a copy so removeFolder can change library.folders during the loop.
        for (Library.Folder f : new ArrayList<>(library.folders)) if (isDrive(f.uri)) library.removeFolder(f);
        library.status = "Google Drive disconnected. Your files are unchanged.";
        library.changed();
    }

    public static boolean isDrive(String uri) { return uri != null && uri.startsWith("drive://"); }
    public static String id(String uri) {
        return Uri.parse(uri).getLastPathSegment();
    }

    /**
     * Form encoding turns spaces into '+', which a query string reads back as spaces.
     */
    private static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    // GET with one automatic retry on an expired token; other errors surface plainly.
    private static HttpURLConnection open(Context c, String path) throws Exception {
        // Each pass returns, throws or, only after a first 401, tries once more; a 401 on the
        // second pass gets the generic "returned 401" message.
        for (int attempt = 0; attempt < 2; attempt++) {
            String t = access(c);
            HttpURLConnection conn = (HttpURLConnection) new URL(api + path).openConnection();
            conn.setConnectTimeout(20000); conn.setReadTimeout(60000); conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Authorization", "Bearer " + t);
            // getResponseCode sends the request; the 60-second read timeout applies to every later
            // read as well, including download chunks.
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) return conn;
            // Failed connections are closed here; on success the caller owns conn and must
            // disconnect it.
            conn.disconnect();
            // A 401 means the token expired: clear Google's cached token so the next authorize() gets a fresh one.
            if (code == 401 && attempt == 0) { Tasks.await(Identity.getAuthorizationClient(c).clearToken(ClearTokenRequest.builder().setToken(t).build()), 20, TimeUnit.SECONDS); token = null; continue; }
            // 403 and 404 get their own messages; any other status, including a 3xx since
            // redirects are not followed, reports the raw code.
            throw new IOException(code == 403 ? "Google Drive access was denied. Check permission and that Drive API is enabled." : code == 404 ? "This Drive file was moved, removed, or is no longer shared with you. Refresh the folder." : "Google Drive returned " + code + ". Please try again.");
        }
        throw new IOException("Reconnect to Google Drive in Folders.");
    }

    /**
     * Reads the whole body into memory as UTF-8 JSON, which suits metadata pages rather than file
     * content.
     */
    public static JSONObject json(Context c, String pathAndQuery) throws Exception {
        HttpURLConnection conn = open(c, pathAndQuery);
        try (InputStream in = conn.getInputStream(); ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            Library.copy(in, buf); return new JSONObject(buf.toString("UTF-8"));
        } finally { conn.disconnect(); }
    }

    // Children of one folder. The query operand is URL-escaped (single quotes included).
    public static ArrayList<JSONObject> children(Context c, String parent, boolean folders) throws Exception {
        ArrayList<JSONObject> out = new ArrayList<>();
        // Empty means the first page is requested.
        String pageToken = "";
        do {
            // A quote inside the id is escaped before URL encoding, so for parent a'b the operand
            // becomes 'a\'b' in parents.
            String q = "'" + parent.replace("'", "\\'") + "' in parents and trashed = false"
                    + (folders ? " and mimeType = 'application/vnd.google-apps.folder'" : "");
            // Only the fields the scan needs are asked for; version and modifiedTime become
            // Track.revision.
            JSONObject page = json(c, "files?q=" + enc(q) + "&fields=" + enc("nextPageToken,files(id,name,mimeType,version,modifiedTime)")
                    + "&pageSize=1000&supportsAllDrives=true&includeItemsFromAllDrives=true"
                    + (pageToken.isEmpty() ? "" : "&pageToken=" + enc(pageToken)));
            JSONArray files = page.optJSONArray("files");
            if (files != null) for (int i = 0; i < files.length(); i++) out.add(files.getJSONObject(i));
            // A missing nextPageToken becomes empty and ends the loop; 2500 children at up to 1000
            // per page take at least three requests.
            pageToken = page.optString("nextPageToken", "");
        } while (!pageToken.isEmpty());
        // Sorted case-insensitively by name once all pages are merged, so the order does not
        // depend on how the server split the pages.
        out.sort((a, b) -> a.optString("name").compareToIgnoreCase(b.optString("name")));
        return out;
    }

    public static ArrayList<Library.Track> scan(Context c, Library.Folder folder) throws Exception {
        // Saved once per scan; the listing lambda checks it before each folder request, so a
        // disconnect stops the walk at the next folder.
        int observed = session;
        return DriveCatalog.scan(id(folder.uri), folder.uri, folder.recursive, parent -> {
            if (observed != session) throw new IOException("Drive disconnected.");
            return children(c, parent, false);
        });
    }

    // Download to a local file (supportsAllDrives for shared drives).
    public static void download(Context c, String uri, File to) throws Exception {
        int observed = session;
        // The file id is URL-encoded into the path, and alt=media asks for the file's bytes rather
        // than its metadata.
        HttpURLConnection conn = open(c, "files/" + enc(id(uri)) + "?alt=media&supportsAllDrives=true");
        // FileOutputStream replaces any existing content of `to`.
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(to)) {
            byte[] b = new byte[64 << 10]; int n;
            while ((n = in.read(b)) != -1) {
                // Checked after every read of up to 64 KiB, so a disconnect or a thread interrupt
                // stops the copy within one chunk.
                if (observed != session || Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Drive download cancelled");
                out.write(b, 0, n);
            }
        } finally { conn.disconnect(); }
    }
}
