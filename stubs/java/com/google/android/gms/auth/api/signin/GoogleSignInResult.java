// Stand-in for a Google sign-in result: a() the account, b() the status, c() success.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.k;

public final class GoogleSignInResult implements k {
    private final Status status;
    private final GoogleSignInAccount account;

    public GoogleSignInResult(Status status, GoogleSignInAccount account) {
        this.status = status;
        this.account = account;
    }

    public GoogleSignInAccount a() {
        return account;
    }

    @Override
    public Status b() {
        return status;
    }

    public boolean c() {
        return status.c();
    }
}
