/*
 * Robolectric tests of playback through the screen, the service's notification, its media session,
 * audio focus and the noisy-audio broadcast. The setup serves three files, A, B and C, adds their
 * folder and opens Tracks. Every source decodes as 10 s with a 50 ms preparation delay. Private
 * service and MediaSession fields are read by reflection so the tests can drive callbacks the way
 * the system would.
 */
package com.veldetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private File music;
    private MainActivity activity;
    private PlaybackService service;

    /** Tracks A, B and C in a device folder; every file decodes as 10 s of audio. */
    @Before public void start() throws Exception {
        Crate.newProcess();
        // Each source reports 10 000 ms of audio and takes 50 ms to prepare, so the looper's clock
        // has to advance before a track can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10_000, 50));
        music = temp.newFolder("Music");
        FoldersTest.serve(music, "A.mp3", "B.mp3", "C.mp3");
        activity = Crate.start();
        service = Crate.service;
        Crate.tap(activity, "Folders");
        FoldersTest.addFolder(activity);
        Crate.waitFor(() -> Library.get(activity).tracks.size() == 3);
        Crate.tap(activity, "Tracks");
    }

    /** Waits for the track to play, letting its copy and preparation finish. */
    private void playing(String title) throws InterruptedException {
        // Each check advances the main looper by 100 ms so that the preparation delay elapses,
        // while Crate.waitFor sleeps to let the file copy on the worker finish.
        Crate.waitFor(() -> { ShadowLooper.idleMainLooper(100, MILLISECONDS); return service.playing && service.current.title.equals(title) && service.loading == null; });
        Crate.find(activity, title + "\nUnknown artist");
    }
    /**
     * The notification the service posts with id 41, read from the shadow NotificationManager.
     */
    private Notification notification() { return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(41); }
    private MediaPlayer player() throws Exception { return (MediaPlayer) field(PlaybackService.class, "player", service); }

    @Test public void tapPlaysAndThePlayerBarSteps() throws Exception {
        // The "\n" keeps the prefix from matching any other row text that starts with "B".
        Crate.tap(activity, "B\n");
        Crate.find(activity, "Loading B");
        playing("B");
        assertEquals("B", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Unknown artist", notification().extras.getString(Notification.EXTRA_TEXT));
        // Action 1 is play/pause; its title reads "Pause" while playing.
        assertEquals("Pause", notification().actions[1].title.toString());
        Crate.tap(activity, "Next");
        playing("C");
        Crate.tap(activity, "Previous");
        playing("B");
        // Past 3 s, Previous restarts the track.
        shadowOf(seekBar()).getOnSeekBarChangeListener().onProgressChanged(seekBar(), 5_000, true);
        Crate.idle();
        // The seek moved the position to 5 000 ms, past 3 s, so the next Previous should restart B
        // rather than go back to A.
        assertTrue(service.position() >= 5_000);
        Crate.tap(activity, "Previous");
        assertTrue(service.position() < 3_000);
        assertEquals("B", service.current.title);
        // At B's end C starts, crossfading.
        ShadowLooper.idleMainLooper(10_100, MILLISECONDS);
        // Advancing 10.1 s runs B past its 10 s end, and C takes over.
        playing("C");
        // Without repeat, Next at the end stays; with Repeat all it wraps, with Repeat one the track replays.
        Crate.tap(activity, "Next");
        // C is the last of the three, so with repeat off it stays at index 2.
        assertEquals(2, service.index);
        // The label shows the current mode and a tap moves to the next one, so this tap turns on
        // Repeat all and the following Next wraps to A.
        Crate.tap(activity, "Repeat off");
        Crate.tap(activity, "Next");
        playing("A");
        Crate.tap(activity, "Repeat all");
        Crate.find(activity, "Repeat one");
        // With Repeat one, completing A plays it again on a new MediaPlayer, which the identity
        // check confirms.
        MediaPlayer first = player();
        shadowOf(first).invokeCompletionListener();
        playing("A");
        assertTrue(first != player());
    }
    /**
     * Playing from Favourites queues only B and C. Turning shuffle on keeps the playing B at index
     * 0, and turning it off restores [B, C]. Then A is placed after the current track, rows are
     * removed, and A is added at the end.
     */
    @Test public void shuffleAndQueue() throws Exception {
        TracksTest.menu(activity, "B\n", "Favourite");
        TracksTest.menu(activity, "C\n", "Favourite");
        Crate.tap(activity, "Favourites");
        Crate.tap(activity, "\u2605 B");
        playing("B");
        Crate.tap(activity, "Shuffle off");
        assertEquals(uri("B"), service.queue.get(0));
        assertEquals(0, service.index);
        Crate.tap(activity, "Shuffle on");
        assertEquals(Arrays.asList(uri("B"), uri("C")), service.queue);

        Crate.tap(activity, "Tracks");
        TracksTest.menu(activity, "A\n", "Play next");
        Crate.tap(activity, "Queue");
        // "Play next" put A straight after the playing B: B, A, C.
        assertTrue(Crate.screen(activity).contains("\u25B6 B\nUnknown artist\nRemove\nA\nUnknown artist\nRemove\nC\n"));
        remove("A\n");
        remove("\u25B6 B");
        // After removing A and then the playing B's row, the queue still holds B and C.
        assertEquals(Arrays.asList(uri("B"), uri("C")), service.queue);
        Crate.tap(activity, "Tracks");
        TracksTest.menu(activity, "A\n", "Add to queue");
        // "Add to queue" appends A at the end.
        assertEquals(Arrays.asList(uri("B"), uri("C"), uri("A")), service.queue);
        Crate.tap(activity, "Queue");
        Crate.tap(activity, "C\n");
        playing("C");
        Crate.find(activity, "\u25B6 C");
    }
    /** Delivers the notification's action as Android would: its PendingIntent to onStartCommand. */
    private void notificationAction(int index) {
        service.onStartCommand(shadowOf(notification().actions[index].actionIntent).getSavedIntent(), 0, 1);
        Crate.idle();
    }

    /** Calls the media session as the system does, through the callback binder it hands out. */
    private void sessionCommand(String command) throws Exception {
        // MediaSession keeps its callback binder in the private field mCbStub; invoking its method
        // with a caller package, pid and uid reaches the service's session callback.
        Object stub = field(MediaSession.class, "mCbStub", field(PlaybackService.class, "session", service));
        Method call = stub.getClass().getDeclaredMethod(command, String.class, int.class, int.class);
        call.setAccessible(true); call.invoke(stub, "android", 0, 1000);
        Crate.idle();
    }
    private static Object field(Class<?> type, String name, Object of) throws Exception {
        Field f = type.getDeclaredField(name); f.setAccessible(true); return f.get(of);
    }

    /**
     * The notification opens MainActivity. Its action 1 toggles play and pause, and action 2 skips
     * to the next track. Session pause and play, ducking, transient focus loss and the noisy
     * broadcast are then each checked.
     */
    @Test public void notificationSessionFocusAndHeadphones() throws Exception {
        Crate.tap(activity, "A\n");
        playing("A");
        assertEquals(MainActivity.class.getName(), shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
        notificationAction(1);
        assertFalse(service.playing);
        assertEquals("Play", notification().actions[1].title.toString());
        Crate.find(activity, "Play");
        notificationAction(1);
        assertTrue(service.playing);
        notificationAction(2);
        playing("B");

        sessionCommand("onPause");
        assertFalse(service.playing);
        sessionCommand("onPlay");
        assertTrue(service.playing);

        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Ducking drops the left volume to 0.2, and regaining focus restores it to 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, shadowOf(player()).getLeftVolume(), 0.001);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0.001);
        // A transient loss pauses playback, and the gain that follows resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.playing);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.playing);

        // Audio turning noisy, such as headphones being unplugged, pauses playback.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Crate.idle();
        assertFalse(service.playing);
    }

    /**
     * Cancel is tapped while A is still preparing. The looper runs twice, with a sleep between, so
     * the worker can finish before the checks that nothing is loading, current or playing.
     */
    @Test public void cancelAndAMissingFile() throws Exception {
        Crate.tap(activity, "A\n");
        Crate.tap(activity, "Cancel");
        ShadowLooper.idleMainLooper(1_000, MILLISECONDS);
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(1_000, MILLISECONDS);
        assertNull(service.loading);
        assertNull(service.current);
        assertFalse(service.playing);

        // A deleted file fails to prepare: the library's error starts with "Cannot prepare B." and
        // nothing becomes current.
        assertTrue(new File(music, "B.mp3").delete());
        Crate.tap(activity, "B\n");
        Crate.waitFor(() -> service.loading == null);
        assertTrue(Library.get(activity).error, Library.get(activity).error.startsWith("Cannot prepare B. "));
        assertNull(service.current);
    }

    /** Taps Remove in the queue row of this item. */
    private void remove(String item) {
        ((ViewGroup) Crate.find(activity, item).getParent()).getChildAt(1).performClick();
        Crate.idle();
    }
    /**
     * Returns null when no track has this title.
     */
    private String uri(String title) {
        for (Library.Track t : Library.get(activity).tracks) if (t.title.equals(title)) return t.uri;
        return null;
    }
    /**
     * The player bar's SeekBar is the only one on screen.
     */
    private SeekBar seekBar() { return (SeekBar) Crate.find(activity.findViewById(android.R.id.content), v -> v instanceof SeekBar); }
}
