// Stand-in for Play services' result callback (shrunk name): a(result) hears a pending call's result.
package com.google.android.gms.common.api;

public interface l<R extends k> {
    void a(R result);
}
