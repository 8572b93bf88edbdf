// Stand-in for a signed-in Google account: its id token; it carries its Play Games player.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.games.Player;

public final class GoogleSignInAccount {
    private final String idToken;
    public final Player player;

    public GoogleSignInAccount(String idToken, Player player) {
        this.idToken = idToken;
        this.player = player;
    }

    public String getIdToken() {
        return idToken;
    }
}
