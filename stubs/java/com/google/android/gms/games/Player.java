// Stand-in for a Play Games player: its id, display name and avatar image Uri.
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

    public String getPlayerId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return avatar;
    }
}
