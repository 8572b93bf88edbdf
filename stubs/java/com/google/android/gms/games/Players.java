// Stand-in for Play Games' players API (shrunk name): a(client) the signed-in player, a(client, id) loads one player.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.k;

import java.util.ArrayList;
import java.util.List;

public class g_2 {
    public static final class a_2 implements k {
        private final Status status;
        private final f_2 players;

        a_2(Status status, f_2 players) {
            this.status = status;
            this.players = players;
        }

        @Override
        public Status b() {
            return status;
        }

        public f_2 c() {
            return players;
        }
    }

    public Player a(f client) {
        if (!client.b(Games.d)) return null;
        GoogleSignInResult signedIn = Auth.h.b(client).b();
        return signedIn.c() ? signedIn.a().player : null;
    }

    public PendingResult<a_2> a(f client, String playerId) {
        Player me = a(client);
        List<Player> found = new ArrayList<>();
        // Only the signed-in player is known on this host.
        if (me != null && me.b() != null && me.b().equals(playerId)) found.add(me);
        Status status = new Status(me == null ? GoogleSignInStatusCodes.SIGN_IN_REQUIRED : 0);
        return new PendingResult<>(new a_2(status, new f_2(found)));
    }
}
