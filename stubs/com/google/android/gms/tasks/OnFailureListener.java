// Stand-in for the Google Play services Tasks API, part of the sign-in stand-in: tasks here are
// already complete, listeners run on the main looper. See README.md.
package com.google.android.gms.tasks;

public interface OnFailureListener { void onFailure(Exception error); }
