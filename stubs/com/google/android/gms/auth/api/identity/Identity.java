// Stand-in for Google Identity Services (sign-in), which no registry here serves and whose service
// cannot run here: only the members Drive calls. See README.md.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() { }
    public static AuthorizationClient getAuthorizationClient(Context context) { return new AuthorizationClient(context); }
}
