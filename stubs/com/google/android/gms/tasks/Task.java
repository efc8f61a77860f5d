// Stand-in for the Google Play services Tasks API, part of the sign-in stand-in: tasks here are
// already complete, listeners run on the main looper. See README.md.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
    final T result;

    private Task(T result) { this.result = result; }
    public static <T> Task<T> done(T result) { return new Task<>(result); }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        post(activity, () -> listener.onSuccess(result));
        return this;
    }
    // The stand-in's tasks never fail.
    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) { return this; }
    // Listeners bound to an activity are dropped once it is destroyed.
    private static void post(Activity activity, Runnable listener) {
        new Handler(Looper.getMainLooper()).post(() -> { if (!activity.isDestroyed()) listener.run(); });
    }
}
