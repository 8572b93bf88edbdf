// Stand-in for Play services' API client under its shrunk name: what the games calls run on.
package com.google.android.gms.common.api;

public abstract class f {
    public abstract boolean b(Api api);
}
