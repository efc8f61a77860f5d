// Stand-in for Google Identity Services (sign-in), which no registry here serves and whose service
// cannot run here: only the members Drive calls. See README.md.
// Before consent, or when a request carries a prompt, authorize answers with a resolution whose
// intent carries a new token and the requested scopes; reading that intent back counts as consent.
// After consent it answers with the current token, and clearToken makes the next one new.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.UUID;

public final class AuthorizationClient {
    private static boolean consented;
    private static String current;
    private final Context context;

    AuthorizationClient(Context context) { this.context = context; }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        synchronized (AuthorizationClient.class) {
            if (!consented || request.prompt != 0) {
                Intent consent = new Intent("com.google.android.gms.auth.CONSENT")
                        .putExtra("token", "token-" + UUID.randomUUID()).putStringArrayListExtra("scopes", request.scopes);
                PendingIntent resolution = PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                return Task.done(new AuthorizationResult(null, null, resolution));
            }
            if (current == null) current = "token-" + UUID.randomUUID();
            return Task.done(new AuthorizationResult(current, request.scopes, null));
        }
    }

    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        String token = data.getStringExtra("token");
        ArrayList<String> scopes = data.getStringArrayListExtra("scopes");
        if (token == null || scopes == null) throw new IllegalArgumentException("No authorization in this result.");
        synchronized (AuthorizationClient.class) { consented = true; current = token; }
        return new AuthorizationResult(token, scopes, null);
    }

    public Task<Void> clearToken(ClearTokenRequest request) {
        synchronized (AuthorizationClient.class) { if (request.token != null && request.token.equals(current)) current = null; }
        return Task.done(null);
    }
}
