// Stand-in for Play Games' player buffer: the players a load found, released once read.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Releasable;

import java.util.ArrayList;
import java.util.List;

public final class PlayerBuffer implements Releasable {
    private final List<Player> players;

    PlayerBuffer(List<Player> players) {
        this.players = new ArrayList<>(players);
    }

    public int getCount() {
        return players.size();
    }

    public Player get(int index) {
        return players.get(index);
    }

    @Override
    public void release() {
        players.clear();
    }
}
