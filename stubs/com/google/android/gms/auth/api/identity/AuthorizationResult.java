// Stand-in for Google Identity Services (sign-in), which no registry here serves and whose service
// cannot run here: only the members Drive calls. See README.md.
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

import java.util.List;

public final class AuthorizationResult {
    private final String token;
    private final List<String> scopes;
    private final PendingIntent resolution;

    AuthorizationResult(String token, List<String> scopes, PendingIntent resolution) {
        this.token = token; this.scopes = scopes; this.resolution = resolution;
    }
    public boolean hasResolution() { return resolution != null; }
    public PendingIntent getPendingIntent() { return resolution; }
    public String getAccessToken() { return token; }
    public List<String> getGrantedScopes() { return scopes; }
}
