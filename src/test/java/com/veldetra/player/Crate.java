package com.veldetra.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts CRATE under Robolectric as the launcher would, and reads and taps its screen. */
final class Crate {
    private Crate() { }

    /** A new process: the statics that a real start would find empty are emptied. */
    static void newProcess() throws Exception {
        set(Library.class, "instance", null);
        set(Drive.class, "token", null); set(Drive.class, "verifiedToken", null);
        set(Class.forName("com.google.android.gms.auth.api.identity.AuthorizationClient"), "current", null);
    }
    static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name); f.setAccessible(true); f.set(null, value);
    }

    /** The PlaybackService that the last start created. */
    static PlaybackService service;

    /** Creates PlaybackService and hands its binder to bindService, then launches MainActivity. */
    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class), service.onBind(null));
        Intent launch = new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return activity;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, while workers finish. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) { idle(); if (condition.getAsBoolean()) return; Thread.sleep(10); }
        throw new AssertionError("Timed out");
    }

    static void waitForStatus(Activity activity, String status) throws InterruptedException {
        Library library = Library.get(activity);
        try { waitFor(() -> status.equals(library.status)); } catch (AssertionError e) { throw new AssertionError(library.status + " / " + library.error); }
    }

    /** What the screen shows: the action bar's title, then the text of each shown view. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getActionBar().getTitle() + "]\n");
        read(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }
    private static void read(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) read(((ViewGroup) view).getChildAt(i), out);
    }

    /** The shown view whose text is this, or starts with it. */
    static TextView find(Activity activity, String text) {
        View found = find(activity.findViewById(android.R.id.content), v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
        if (found == null) throw new AssertionError("Not on screen: " + text + "\n" + screen(activity));
        return (TextView) found;
    }
    static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }
    static void tap(Activity activity, String text) { find(activity, text).performClick(); idle(); }
}
