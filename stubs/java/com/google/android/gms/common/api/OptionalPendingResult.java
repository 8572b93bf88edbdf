// Stand-in for Play services' result that may be ready at once: a() done, b() the result.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class OptionalPendingResult<R extends k> extends PendingResult<R> {
    public OptionalPendingResult(R result) {
        super(result);
    }

    public boolean a() {
        return true;
    }

    public R b() {
        return result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
