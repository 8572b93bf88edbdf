// Stand-in for Play Games' achievements API (shrunk name): unlock, set steps, the achievements screen; kept in memory.
package com.google.android.gms.games.a;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.k;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class a_2 {
    public static final int STATUS_ACHIEVEMENT_UNLOCKED = 3003;

    public static final class a_3 implements k {
        private final Status status;

        a_3(Status status) {
            this.status = status;
        }

        @Override
        public Status b() {
            return status;
        }
    }

    private final Set<String> unlocked = new HashSet<>();
    private final Map<String, Integer> steps = new HashMap<>();

    public PendingResult<a_3> a(f client, String id) {
        if (Games.m.a(client) == null) return result(GoogleSignInStatusCodes.SIGN_IN_REQUIRED);
        unlocked.add(id);
        return result(0);
    }

    public PendingResult<a_3> a(f client, String id, int count) {
        if (Games.m.a(client) == null) return result(GoogleSignInStatusCodes.SIGN_IN_REQUIRED);
        if (unlocked.contains(id)) return result(STATUS_ACHIEVEMENT_UNLOCKED);
        steps.put(id, count);
        return result(0);
    }

    public Intent a(f client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    private static PendingResult<a_3> result(int code) {
        return new PendingResult<>(new a_3(new Status(code)));
    }
}
