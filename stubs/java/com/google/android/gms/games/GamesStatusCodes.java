// Stand-in for Play Games' status codes: only the one the achievement calls answer besides success.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_ACHIEVEMENT_UNLOCKED = 3003;
}
