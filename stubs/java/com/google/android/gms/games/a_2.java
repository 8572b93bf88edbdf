// Stand-in for Play Games' API holder (shrunk name): m the players API, g the achievements API.
package com.google.android.gms.games;

public final class a_2 {
    public static final g_2 m = Games.m;
    public static final com.google.android.gms.games.a.a_2 g = new com.google.android.gms.games.a.a_2();
}
