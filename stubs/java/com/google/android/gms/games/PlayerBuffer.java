// Stand-in for Play Games' player buffer (shrunk name): b() count, b(i) a player, a() releases it.
package com.google.android.gms.games;

import com.google.android.gms.common.api.j;

import java.util.ArrayList;
import java.util.List;

public final class f_2 implements j {
    private final List<Player> players;

    f_2(List<Player> players) {
        this.players = new ArrayList<>(players);
    }

    public int b() {
        return players.size();
    }

    public Player b(int index) {
        return players.get(index);
    }

    @Override
    public void a() {
        players.clear();
    }
}
