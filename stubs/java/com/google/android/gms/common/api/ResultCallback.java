// Stand-in for Play services' result callback: onResult hears a pending call's result.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
