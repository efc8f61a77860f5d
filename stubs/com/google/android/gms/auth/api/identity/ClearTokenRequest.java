// Stand-in for Google Identity Services (sign-in), which no registry here serves and whose service
// cannot run here: only the members Drive calls. See README.md.
package com.google.android.gms.auth.api.identity;

public final class ClearTokenRequest {
    String token;

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final ClearTokenRequest request = new ClearTokenRequest();
        public Builder setToken(String token) { request.token = token; return this; }
        public ClearTokenRequest build() { return request; }
    }
}
