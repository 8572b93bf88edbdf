// Stand-in for Play services' API call result (shrunk name): b() is its status.
package com.google.android.gms.common.api;

public interface k {
    Status b();
}
