// Stand-in for the Play install-referrer client: no store here, so OK with a referrer a test set, else FEATURE_NOT_SUPPORTED.
package com.android.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

public class a_2 {
    private static volatile String installReferrer;
    private String referrer;

    public static void setInstallReferrer(String referrer) {
        installReferrer = referrer;
    }

    public static Builder a(Context context) {
        return new Builder();
    }

    public static final class Builder {
        public a_2 a() {
            return new a_2();
        }
    }

    public void a(final c_2 listener) {
        final String referrer = installReferrer;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                a_2.this.referrer = referrer;
                listener.a(referrer != null ? 0 : 2);
            }
        });
    }

    public d_2 c() throws RemoteException {
        if (referrer == null) {
            throw new IllegalStateException("not connected");
        }
        return new d_2(referrer);
    }
}
