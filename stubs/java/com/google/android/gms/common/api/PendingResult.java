// Stand-in for Play services' pending call result: a(callback) answers it on the main looper.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends k> {
    final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void a(final l<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(result));
    }
}
