// Stand-in for a Play Games player: b() its id, c() its display name, g() its avatar image Uri.
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {
    private final String id;
    private final String displayName;
    private final Uri avatar;

    public Player(String id, String displayName, Uri avatar) {
        this.id = id;
        this.displayName = displayName;
        this.avatar = avatar;
    }

    public String b() {
        return id;
    }

    public String c() {
        return displayName;
    }

    public Uri g() {
        return avatar;
    }
}
