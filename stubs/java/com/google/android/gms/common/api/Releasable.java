// Stand-in for Play services' releasable result (shrunk name): a() frees what it holds.
package com.google.android.gms.common.api;

public interface j {
    void a();
}
