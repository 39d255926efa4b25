/*
 * Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for (email, an id
 * token for a server client id, scopes; the default asks openid and profile). The sign-in
 * intent carries them.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, null,
            new ArrayList<>(Arrays.asList("openid", "profile")));

    private final boolean emailRequested;
    private final String serverClientId;
    private final ArrayList<String> scopes;

    private GoogleSignInOptions(boolean emailRequested, String serverClientId, ArrayList<String> scopes) {
        this.emailRequested = emailRequested;
        this.serverClientId = serverClientId;
        this.scopes = scopes;
    }

    public boolean isEmailRequested() {
        return emailRequested;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public String[] getScopes() {
        return scopes.toArray(new String[0]);
    }

    public static final class Builder {
        private boolean emailRequested;
        private String serverClientId;
        private final ArrayList<String> scopes;

        public Builder(GoogleSignInOptions options) {
            emailRequested = options.emailRequested;
            serverClientId = options.serverClientId;
            scopes = new ArrayList<>(options.scopes);
        }

        public Builder requestEmail() {
            emailRequested = true;
            return this;
        }

        /**
         * Accepts any string, null included, unlike the library, which requires a non-empty server
         * client id.
         */
        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        /**
         * Takes a single scope here, while the library's requestScopes takes one scope followed by
         * any number of further ones.
         */
        public Builder requestScopes(Scope scope) {
            if (!scopes.contains(scope.toString())) {
                scopes.add(scope.toString());
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(emailRequested, serverClientId, scopes);
        }
    }
}
