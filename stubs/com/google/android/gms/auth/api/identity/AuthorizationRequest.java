// Stand-in for Google Identity Services (sign-in), which no registry here serves and whose service
// cannot run here: only the members Drive calls. See README.md.
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public final class AuthorizationRequest {
    final ArrayList<String> scopes = new ArrayList<>();
    int prompt;

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final AuthorizationRequest request = new AuthorizationRequest();
        public Builder setRequestedScopes(List<Scope> scopes) {
            for (Scope s : scopes) request.scopes.add(s.getScopeUri());
            return this;
        }
        public Builder setPrompt(int prompt) { request.prompt = prompt; return this; }
        public AuthorizationRequest build() { return request; }
    }
}
