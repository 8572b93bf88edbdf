// Stand-in for Play Games' players API: the signed-in player, and loading one player by id.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

import java.util.ArrayList;
import java.util.List;

public class Players {
    public static final class LoadPlayersResult implements Result {
        private final Status status;
        private final PlayerBuffer players;

        LoadPlayersResult(Status status, PlayerBuffer players) {
            this.status = status;
            this.players = players;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public PlayerBuffer getPlayers() {
            return players;
        }
    }

    public Player getCurrentPlayer(GoogleApiClient client) {
        if (!client.hasConnectedApi(Games.API)) return null;
        GoogleSignInResult signedIn = Auth.GoogleSignInApi.silentSignIn(client).get();
        return signedIn.isSuccess() ? signedIn.getSignInAccount().player : null;
    }

    public PendingResult<LoadPlayersResult> loadPlayer(GoogleApiClient client, String playerId) {
        Player me = getCurrentPlayer(client);
        List<Player> found = new ArrayList<>();
        // Only the signed-in player is known on this host.
        if (me != null && me.getPlayerId() != null && me.getPlayerId().equals(playerId)) found.add(me);
        Status status = new Status(me == null ? GoogleSignInStatusCodes.SIGN_IN_REQUIRED : 0);
        return new PendingResult<>(new LoadPlayersResult(status, new PlayerBuffer(found)));
    }
}
