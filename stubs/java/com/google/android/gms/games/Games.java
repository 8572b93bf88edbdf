// Stand-in for Play Games' entry point: d the API, b its scope, m the players API, b(client) signs out.
package com.google.android.gms.games;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.f;

public final class Games {
    public static final Api d = new Api("Games.API");
    public static final Scope b = new Scope("https://www.googleapis.com/auth/games");
    public static final g_2 m = new g_2();

    public static void b(f client) {
        Auth.h.c(client);
    }
}
