// Stand-in for Play Games' achievements API: unlock, set steps, the achievements screen; kept in memory.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Achievements {
    public static final class UpdateAchievementResult implements Result {
        private final Status status;

        UpdateAchievementResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    private final Set<String> unlocked = new HashSet<>();
    private final Map<String, Integer> steps = new HashMap<>();

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        if (Games.Players.getCurrentPlayer(client) == null) return result(GoogleSignInStatusCodes.SIGN_IN_REQUIRED);
        unlocked.add(id);
        return result(0);
    }

    public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int count) {
        if (Games.Players.getCurrentPlayer(client) == null) return result(GoogleSignInStatusCodes.SIGN_IN_REQUIRED);
        if (unlocked.contains(id)) return result(GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED);
        // Any count replaces the stored one, lower ones too, and any id is accepted; Play Games
        // ignores a lower count, unlocks on reaching the total and rejects unknown ids.
        steps.put(id, count);
        return result(0);
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    private static PendingResult<UpdateAchievementResult> result(int code) {
        return new PendingResult<>(new UpdateAchievementResult(new Status(code)));
    }
}
