// Stand-in for Play services' releasable result: release() frees what it holds.
package com.google.android.gms.common.api;

public interface Releasable {
    void release();
}
