// Stand-in for Play services' API call result: getStatus() is its status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
