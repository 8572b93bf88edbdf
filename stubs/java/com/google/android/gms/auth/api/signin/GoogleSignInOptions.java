// Stand-in for Google sign-in options: g the games default, Builder.a(id) the server client id.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions g = new GoogleSignInOptions(null);

    private final String serverClientId;

    private GoogleSignInOptions(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private String serverClientId;

        public Builder(GoogleSignInOptions base) {
            serverClientId = base.serverClientId;
        }

        public Builder a(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions c() {
            return new GoogleSignInOptions(serverClientId);
        }
    }
}
