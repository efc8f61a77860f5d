// Stand-in for the Google Play services Tasks API, part of the sign-in stand-in: tasks here are
// already complete, listeners run on the main looper. See README.md.
package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

public final class Tasks {
    private Tasks() { }
    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Must not be called on the main application thread");
        return task.result;
    }
}
