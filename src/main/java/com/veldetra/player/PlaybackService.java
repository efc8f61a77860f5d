/*
 * Plays audio tracks from a queue of URIs. Each track is copied into a private cache file on a
 * worker thread, its tags and embedded art are read there, and it is played with a MediaPlayer
 * that crossfades in over the previous one. Clients bind for direct calls and register Runnable
 * listeners, while the notification's actions arrive as intents in onStartCommand and system
 * transport controls arrive through a MediaSession callback. All of these lead to the same pause,
 * resume, next and previous methods. Every state field is changed on the main looper without
 * locking, and a generation counter makes any preparation that finishes after a newer request
 * discard its result.
 */
package com.veldetra.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PlaybackService extends Service {
    public static final String CHANNEL = "crate-playback";
    private static final int NOTIFICATION = 41;

	    /**
	     * Lets a client in the same process hold the running service and call its public methods
	     * directly; those calls share the service's unsynchronized fields, which the shown code
	     * only changes on the main thread.
	     */
	    public final class LocalBinder extends android.os.Binder {
	        public PlaybackService get() { return PlaybackService.this; }
	    }

    private final LocalBinder binder = new LocalBinder();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Up to three copies can run at once, for example after quick skips; only the one whose token
     * still matches generation is used, and the rest delete their files.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(3);
    /**
     * Each listener runs on every changed() call; duplicates are refused by listen().
     */
    private final ArrayList<Runnable> listeners = new ArrayList<>();

    private Library library;
    /**
     * current is the track actually playing, while loading holds the title of a track still being
     * prepared and is null when nothing is pending.
     */
    public Library.Track current;
    public String loading;
    public Bitmap artwork;
    /**
     * queue holds URIs in play order; original holds the same URIs in the order they were added,
     * and toggleShuffle rebuilds queue from it.
     */
    public final ArrayList<String> queue = new ArrayList<>();
    private final ArrayList<String> original = new ArrayList<>();
    /**
     * index points into queue and is -1 before anything is queued; repeat is 0 (stop at the end),
     * 1 (wrap to the start) or 2 (replay the same track when it completes on its own), as next()
     * reads it.
     */
    public int index = -1, repeat;
    public boolean shuffle, playing;

    private MediaPlayer player;
    private File audioFile;
    private MediaSession session;
    private AudioManager audio;
    private AudioFocusRequest focus;
    /**
     * resumeOnFocus is set only after a transient focus loss that interrupted playback, so a
     * regained focus restarts exactly that case.
     */
    private boolean foregroundStarted, resumeOnFocus;
    /**
     * Last volume applied to the active player, kept so a fade-out starts from where ducking or a
     * fade-in left it rather than jumping to full.
     */
    private float playerLevel = 1;
    // Bumped whenever a pending preparation must be discarded.
    private int generation;
    // Players that are fading out after a newer track has started.
    private final java.util.HashMap<MediaPlayer, File> retiring = new java.util.HashMap<>();

    /**
     * Pauses when audio output is about to switch to the speaker, such as on headphone removal.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) { pause(); }
    };

    @Override public void onCreate() {
        super.onCreate();
        library = Library.get(this);
        audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // On regained focus, either resume playback stopped by a transient loss or undo ducking;
        // on duck, drop to 0.2; on any loss, pause. resumeOnFocus is assigned after pause()
        // because pause() clears it.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(change -> {
                    if (change == AudioManager.AUDIOFOCUS_GAIN) {
                        if (resumeOnFocus) { resumeOnFocus = false; resume(); } else setVolume(1f);
                    } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        setVolume(.2f);
                    } else { boolean wasPlaying = change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && playing; pause(); resumeOnFocus = wasPlaying; }
                }, main).build();
        session = new MediaSession(this, "CRATE"); session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Maps system transport controls onto the same methods that the notification and bound
        // clients use.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resume(); } @Override public void onPause() { pause(); }
            @Override public void onSkipToNext() { next(false); } @Override public void onSkipToPrevious() { previous(); }
            @Override public void onSeekTo(long position) { seek(position); } @Override public void onStop() { stopPlayback(); }
        });
        session.setActive(true);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Music playback", NotificationManager.IMPORTANCE_LOW));
        // From Android 13 a runtime receiver must declare whether it is exported; this one only
        // needs the system broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Every preparation writes a randomly named file here, so files still present at creation
        // belong to no player and are removed.
        File cache = new File(getCacheDir(), "Playback"); cache.mkdirs();
        File[] abandoned = cache.listFiles(); if (abandoned != null) for (File file : abandoned) if (file.isFile()) file.delete();
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    /**
     * Notification actions arrive here by name. The "prepare" start sent by prepare() matches none
     * of them and falls through to ensureForeground; a start with nothing playing or loading stops
     * the service.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("pause".equals(action)) pause(); else if ("play".equals(action)) resume(); else if ("next".equals(action)) next(false);
        else if ("previous".equals(action)) previous(); else if ("stop".equals(action)) stopPlayback();
        else if (current == null && loading == null) stopSelf(); else ensureForeground();
        return START_NOT_STICKY;
    }

    public void listen(Runnable listener) { if (!listeners.contains(listener)) listeners.add(listener); }
    public void unlisten(Runnable listener) { listeners.remove(listener); }
    /**
     * Iterates over a copy so a listener may call listen or unlisten while being run; the session
     * and notification are refreshed after each notification.
     */
    private void changed() { for (Runnable listener : new ArrayList<>(listeners)) listener.run(); updateSession(); }
    /**
     * Returns 0 when there is no player or when MediaPlayer throws in a state that has no position
     * or duration.
     */
    public long position() { try { return player == null ? 0 : player.getCurrentPosition(); } catch (Exception ignored) { return 0; } }
    public long duration() { try { return player == null ? 0 : player.getDuration(); } catch (Exception ignored) { return 0; } }
    /**
     * The target is clamped to 0..duration(): seek(-500) goes to 0, and while the duration is
     * unknown (0) every seek goes to 0.
     */
    public void seek(long milliseconds) { if (player != null) try { player.seekTo(Math.max(0, Math.min(duration(), milliseconds)), MediaPlayer.SEEK_CLOSEST); changed(); } catch (Exception ignored) {} }

    /**
     * Duplicate URIs are dropped, keeping first occurrences: tracks [A, B, A, C] with startIndex 2
     * give original [A, B, C], and index becomes 0, the position of A. With shuffle on, the
     * starting URI is moved to the front, so index is 0.
     */
    public void play(List<Library.Track> tracks, int startIndex) {
        if (tracks.isEmpty() || startIndex < 0 || startIndex >= tracks.size()) return;
        String first = tracks.get(startIndex).uri; original.clear();
        for (Library.Track track : tracks) if (!original.contains(track.uri)) original.add(track.uri);
        queue.clear(); queue.addAll(original);
        if (shuffle) { queue.remove(first); Collections.shuffle(queue); queue.add(0, first); }
        index = queue.indexOf(first); prepare(tracks.get(startIndex));
    }
    /**
     * A track not yet queued is appended to both lists and becomes current; a queued one is played
     * at its existing position.
     */
    public void jump(Library.Track track) {
        int existing = queue.indexOf(track.uri); if (existing < 0) { queue.add(track.uri); original.add(track.uri); existing = queue.size() - 1; } index = existing; prepare(track);
    }
    /**
     * Rebuilding from original means turning shuffle off restores the insertion order, and turning
     * it on puts the current URI first. Playback is not restarted; index is -1 if no current URI
     * is found.
     */
    public void toggleShuffle() {
        shuffle = !shuffle; String currentUri = current == null ? (index >= 0 && index < queue.size() ? queue.get(index) : null) : current.uri;
        queue.clear(); queue.addAll(original);
        if (shuffle) { queue.remove(currentUri); Collections.shuffle(queue); if (currentUri != null) queue.add(0, currentUri); }
        index = queue.indexOf(currentUri); changed();
    }
    /**
     * With next set, tracks go right after the current one in their given order: index 2 with
     * tracks X, Y inserts them at positions 3 and 4; with index -1 they go to position 0. URIs
     * already queued are skipped, and original always gets new URIs at its end.
     */
    public void enqueue(List<Library.Track> tracks, boolean next) {
        int insert = Math.min(queue.size(), Math.max(0, index + 1));
        for (Library.Track track : tracks) if (!queue.contains(track.uri)) { if (next) queue.add(insert++, track.uri); else queue.add(track.uri); original.add(track.uri); }
        changed();
    }
    /**
     * The playing track cannot be removed; index is then found again by URI because removal may
     * shift positions.
     */
    public void removeQueued(String uri) {
        if (current != null && current.uri.equals(uri)) return;
        String currentUri = index >= 0 && index < queue.size() ? queue.get(index) : null;
        queue.remove(uri); original.remove(uri); index = queue.indexOf(currentUri); changed();
    }
    /**
     * Cycles 0, 1, 2 and back to 0.
     */
    public void cycleRepeat() { repeat = (repeat + 1) % 3; changed(); }

    private void prepare(Library.Track track) {
        // The token captures this request; any later prepare, cancel, pause or stop bumps
        // generation and invalidates it. The service is started and made foreground before the
        // copy so it stays alive while loading in the background.
        final int token = ++generation; loading = track.title; startForegroundService(new Intent(this, PlaybackService.class).setAction("prepare")); ensureForeground(); changed();
        worker.execute(() -> {
            File downloaded = null; Bitmap cover = null; String title = null, artist = null, album = null; Exception failure = null;
            try {
                // The extension comes from the last path segment: "song.mp3" gives ".mp3". A
                // segment with no dot, or with one that fails the 1 to 6 alphanumeric rule, gives
                // ".audio". The random UUID name keeps parallel copies apart.
                String encoded = Uri.parse(track.uri).getLastPathSegment(); int dot = encoded == null ? -1 : encoded.lastIndexOf('.');
                String suffix = dot >= 0 ? encoded.substring(dot) : ".audio"; if (!suffix.matches("\\.[A-Za-z0-9]{1,6}")) suffix = ".audio";
                downloaded = new File(new File(getCacheDir(), "Playback"), UUID.randomUUID() + suffix);
                if (Drive.isDrive(track.uri)) Drive.download(this, track.uri, downloaded);
                else try (InputStream in = getContentResolver().openInputStream(Uri.parse(track.uri)); OutputStream out = new FileOutputStream(downloaded)) {
                    // openInputStream can return null, which is turned into a readable failure
                    // here.
                    if (in == null) throw new IOException("This file is unavailable. Download it in the Files app first.");
                    Library.copy(in, out);
                }
                MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                try {
                    metadata.setDataSource(downloaded.getAbsolutePath());
                    title = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    artist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    album = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    byte[] artBytes = metadata.getEmbeddedPicture();
                    // Art larger than 20,000,000 bytes is skipped without decoding.
                    if (artBytes != null && artBytes.length <= 20_000_000) {
                        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                        // The first decode reads only the dimensions. The sample doubles until
                        // both sides fit in 1024: a 3000x3000 image checks 1 (3000) and 2 (1500),
                        // stops at 4, and decodes to 750x750.
                        BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, bounds); int sample = 1;
                        while (bounds.outWidth / sample > 1024 || bounds.outHeight / sample > 1024) sample *= 2;
                        bounds.inJustDecodeBounds = false; bounds.inSampleSize = sample;
                        cover = BitmapFactory.decodeByteArray(artBytes, 0, artBytes.length, bounds);
                    }
                } catch (Exception ignored) {
                    // Unreadable tags or artwork do not prevent playback.
                } finally { metadata.release(); }
            } catch (Exception exception) { failure = exception; }
            // Final copies so the main-thread lambda can capture the worker's results.
            File readyFile = downloaded; Bitmap readyArt = cover; String readyTitle = title, readyArtist = artist, readyAlbum = album; Exception readyFailure = failure;
            main.post(() -> {
                // A newer request has superseded this one, so only its file is cleaned up and no
                // state changes.
                if (token != generation) { if (readyFile != null) readyFile.delete(); return; }
                if (readyFailure != null) { if (readyFile != null) readyFile.delete(); loading = null; library.fail("Cannot prepare " + track.title + ". " + Library.message(readyFailure)); changed(); return; }
                // Created on the main thread, so its listener callbacks run on the main looper
                // alongside the rest of the state changes.
                MediaPlayer next = new MediaPlayer();
                try {
                    next.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                    // Keeps the CPU awake while this player plays, so playback continues with the
                    // screen off.
                    next.setWakeMode(this, android.os.PowerManager.PARTIAL_WAKE_LOCK);
                    next.setDataSource(readyFile.getAbsolutePath());
                    next.setOnErrorListener((finished, what, extra) -> {
                        // An error on the active player just marks playback stopped. An error on a
                        // player that never became active releases it and deletes its file. The
                        // failure is reported only while this request is still current.
                        if (finished == player) { playing = false; changed(); } else { finished.release(); readyFile.delete(); }
                        if (token == generation) { loading = null; library.fail("This track could not be decoded (" + what + "). Try another file."); changed(); } return true;
                    });
                    next.setOnPreparedListener(ready -> {
                        // The token is checked again because prepareAsync finishes later, after
                        // other requests may have arrived.
                        if (token != generation) { ready.release(); readyFile.delete(); return; }
                        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { ready.release(); readyFile.delete(); loading = null; library.fail("Another app is using audio. Try playing again."); changed(); return; }
                        // Crossfade from the running track when one is already playing.
                        boolean crossfade = playing && player != null; MediaPlayer old = player; File oldFile = audioFile; float oldLevel = playerLevel;
                        // When crossfading, the new player starts silent and fadeIn raises it;
                        // otherwise it starts at full volume.
                        ready.setVolume(crossfade ? 0 : 1, crossfade ? 0 : 1);
                        try { ready.start(); } catch (Exception exception) { ready.release(); readyFile.delete(); loading = null; library.fail(Library.message(exception)); changed(); return; }
                        player = ready; audioFile = readyFile; current = track; artwork = readyArt; playing = true; loading = null; playerLevel = crossfade ? 0 : 1;
                        // Tag values replace the library's title and artist only when non-empty,
                        // while an album tag replaces it even when empty; the duration always
                        // comes from the player and is then saved.
                        if (readyTitle != null && !readyTitle.isEmpty()) track.title = readyTitle; if (readyArtist != null && !readyArtist.isEmpty()) track.artist = readyArtist;
                        if (readyAlbum != null) track.album = readyAlbum; track.duration = ready.getDuration(); library.save(); library.changed();
                        // Only the active player's completion advances the queue, and not while
                        // another load is pending, so a retiring player finishing late has no
                        // effect.
                        ready.setOnCompletionListener(finished -> { if (finished == player) { playing = false; if (loading == null) next(true); else changed(); } });
                        // The previous player is retired whether or not it was playing, starting
                        // from its last level, so its file is deleted after the fade.
                        if (old != null && oldFile != null) retire(old, oldFile, oldLevel);
                        if (crossfade) fadeIn(ready, 1);
                        changed();
                    });
                    next.prepareAsync();
                } catch (Exception exception) { next.release(); readyFile.delete(); if (token == generation) { loading = null; library.fail(Library.message(exception)); changed(); } }
            });
        });
    }

    private void fadeIn(MediaPlayer target, int step) {
        main.postDelayed(() -> {
            if (target != player || !playing) return;
            // Sine curve over 8 steps of 20 ms, about 160 ms in all, e.g. step 4 gives sin(π/4) ≈
            // 0.71. It stops once this player is replaced or playback pauses; a newer load only
            // replaces it once that load starts.
            float volume = (float) Math.sin(Math.min(1, step / 8.0) * Math.PI / 2); playerLevel = volume; try { target.setVolume(volume, volume); } catch (Exception ignored) {}
            if (step < 8) fadeIn(target, step + 1);
        }, 20);
    }
    /**
     * Membership in retiring is what keeps the fade running; onDestroy clears the map and releases
     * these players directly.
     */
    private void retire(MediaPlayer target, File file, float level) { retiring.put(target, file); fadeOut(target, file, level, 1); }
    private void fadeOut(MediaPlayer target, File file, float level, int step) {
        main.postDelayed(() -> {
            if (!retiring.containsKey(target)) return;
            // A cosine curve from the starting level: step 4 gives level × cos(π/4) ≈ 0.71 ×
            // level, and step 8 gives 0.
            double progress = step / 8.0; try { float volume = level * (float) Math.cos(Math.min(1, progress) * Math.PI / 2); target.setVolume(volume, volume); } catch (Exception ignored) {}
            // After the eighth step, about 160 ms, the player is stopped and released and its
            // cached file deleted.
            if (step < 8) fadeOut(target, file, level, step + 1); else { try { target.stop(); } catch (Exception ignored) {} target.release(); file.delete(); retiring.remove(target); }
        }, 20);
    }
    private void setVolume(float volume) { if (player != null) try { player.setVolume(volume, volume); playerLevel = volume; } catch (Exception ignored) {} }
    /**
     * Bumping generation makes a pending copy or preparation discard itself; if nothing was
     * playing, the service shuts down entirely.
     */
    public void cancelPreparation() { generation++; loading = null; changed(); if (current == null) stopPlayback(); }

    public void toggle() { if (playing) pause(); else resume(); }
    public void pause() {
        // Pausing also abandons any load in progress, so a paused service does not start a new
        // track later.
        resumeOnFocus = false; if (loading != null) { generation++; loading = null; }
        if (player != null) try { player.pause(); } catch (Exception ignored) {}
        // Players that are fading out are paused too; their fade steps continue and still release
        // them at the end.
        for (MediaPlayer old : retiring.keySet()) try { old.pause(); } catch (Exception ignored) {}
        playing = false; changed();
    }
    public void resume() {
        // Requires a prepared player and granted focus; volume is reset to full because ducking or
        // a fade may have lowered it.
        if (player == null) return; ensureForeground(); if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return;
        try { player.setVolume(1, 1); playerLevel = 1; player.start(); playing = true; changed(); } catch (Exception exception) { library.fail(Library.message(exception)); }
    }
    public void previous() {
        // More than 3 s into a track restarts it. Otherwise index steps back, stopping at 0, and
        // if the library has no track for that URI nothing is played although index has moved.
        if (position() > 3_000) { seek(0); return; } if (queue.isEmpty()) return; index = Math.max(0, index - 1);
        Library.Track track = library.find(queue.get(index)); if (track != null) prepare(track);
    }
    public void next(boolean automatic) {
        if (queue.isEmpty()) { if (automatic) { playing = false; changed(); } return; }
        // With repeat 2 an automatic advance keeps index, replaying the same track. Past the end
        // without repeat 1, index stays on the last entry: with size 3 and index 2, a manual next
        // leaves everything as it was, while an automatic one stops playback.
        if (!automatic || repeat != 2) index++; if (index >= queue.size()) { if (repeat == 1) index = 0; else { index = queue.size() - 1; if (automatic) { playing = false; changed(); } return; } }
        for (int attempted = 0; attempted < queue.size(); attempted++) {
            // Math.max covers index -1, as when repeat 2 completes with nothing selected. URIs the
            // library cannot find are skipped, trying each queue entry at most once and wrapping
            // only with repeat 1.
            Library.Track track = library.find(queue.get(Math.max(0, index))); if (track != null) { prepare(track); return; }
            if (++index >= queue.size()) { if (repeat == 1) index = 0; else break; }
        }
        // Reached when no queued URI maps to a library track.
        playing = false; changed();
    }

    /**
     * Reactivates the session, which stopPlayback deactivates, and records that the notification
     * may now be reposted.
     */
    private void ensureForeground() { session.setActive(true); startForeground(NOTIFICATION, notification()); foregroundStarted = true; }
    /**
     * The request code and action together identify each notification button's intent.
     */
    private PendingIntent command(String action, int request) { return PendingIntent.getService(this, request, new Intent(this, PlaybackService.class).setAction(action), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }
    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(current == null ? "Preparing your music" : current.title)
                .setContentText(loading != null ? "Loading " + loading : current == null ? "CRATE" : current.artist)
                .setContentIntent(open).setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOngoing(playing || loading != null)
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "Previous", command("previous", 1)).build())
                .addAction(new Notification.Action.Builder(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Pause" : "Play", command(playing ? "pause" : "play", 2)).build())
                .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "Next", command("next", 3)).build())
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
        if (artwork != null) builder.setLargeIcon(artwork);
        return builder.build();
    }
    /**
     * Reports buffering while a load is pending and nothing plays, with speed 1 only while
     * playing. The notification is reposted only after the service has gone foreground.
     */
    private void updateSession() {
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_STOP)
            .setState(loading != null && !playing ? PlaybackState.STATE_BUFFERING : playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, position(), playing ? 1 : 0).build());
        if (current != null) { MediaMetadata.Builder meta = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, current.title).putString(MediaMetadata.METADATA_KEY_ARTIST, current.artist).putString(MediaMetadata.METADATA_KEY_ALBUM, current.album).putLong(MediaMetadata.METADATA_KEY_DURATION, duration());
            if (artwork != null) meta.putBitmap(MediaMetadata.METADATA_KEY_ART, artwork); session.setMetadata(meta.build()); }
        if (foregroundStarted) getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
    }

    public void stopPlayback() {
        // Bumping generation invalidates any pending preparation before the active player and its
        // file are dropped.
        generation++; loading = null; playing = false;
        if (player != null) { player.release(); player = null; }
        if (audioFile != null) audioFile.delete(); audioFile = null; current = null; artwork = null; session.setActive(false); audio.abandonAudioFocusRequest(focus);
        stopForeground(STOP_FOREGROUND_REMOVE); foregroundStarted = false; changed(); stopSelf();
    }
    @Override public void onDestroy() {
        // Removing all main-thread callbacks ends pending fades and posted results, so retiring
        // players are released and their files deleted here instead.
        generation++; worker.shutdownNow(); main.removeCallbacksAndMessages(null); if (player != null) player.release(); if (audioFile != null) audioFile.delete();
        for (java.util.Map.Entry<MediaPlayer, File> old : retiring.entrySet()) { old.getKey().release(); old.getValue().delete(); }
        retiring.clear(); audio.abandonAudioFocusRequest(focus); session.release(); try { unregisterReceiver(noisy); } catch (Exception ignored) {} super.onDestroy();
    }
}
