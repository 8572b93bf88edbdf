// Stand-in for Play services' Google sign-in API: silent sign-in, the host's sign-in screen and its result, sign-out.
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Player;

public final class Auth {
    public static final Api GOOGLE_SIGN_IN_API = new Api("Auth.GOOGLE_SIGN_IN_API");
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public static final String EXTRA_ID_TOKEN = "id_token";
        public static final String EXTRA_PLAYER_ID = "player_id";
        public static final String EXTRA_DISPLAY_NAME = "display_name";
        public static final String EXTRA_AVATAR_URI = "avatar_uri";

        /**
         * The account lives only in this field, so a new process starts signed out, while Play
         * services keeps the sign-in across launches.
         */
        private GoogleSignInAccount account;

        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            GoogleSignInAccount signedIn = account;
            return new OptionalPendingResult<>(signedIn != null
                    ? new GoogleSignInResult(new Status(0), signedIn)
                    : new GoogleSignInResult(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED), null));
        }

        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String token = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
            // A missing token, a user cancel included, gives SIGN_IN_FAILED here, whereas Play
            // services reports a cancel as SIGN_IN_CANCELLED.
            if (token == null) {
                return new GoogleSignInResult(new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED), null);
            }
            String avatar = data.getStringExtra(EXTRA_AVATAR_URI);
            account = new GoogleSignInAccount(token, new Player(data.getStringExtra(EXTRA_PLAYER_ID),
                    data.getStringExtra(EXTRA_DISPLAY_NAME), avatar == null ? null : Uri.parse(avatar)));
            return new GoogleSignInResult(new Status(0), account);
        }

        public void signOut(GoogleApiClient client) {
            account = null;
        }
    }
}
