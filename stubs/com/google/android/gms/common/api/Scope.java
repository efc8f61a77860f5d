// Stand-in for Google Identity Services (sign-in), which no registry here serves and whose service
// cannot run here: only the members Drive calls. See README.md.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;
    public Scope(String uri) { this.uri = uri; }
    public String getScopeUri() { return uri; }
}
