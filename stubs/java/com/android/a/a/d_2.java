// Stand-in for the Play install-referrer details: a() is the referrer string.
package com.android.a.a;

public class d_2 {
    private final String referrer;

    d_2(String referrer) {
        this.referrer = referrer;
    }

    public String a() {
        return referrer;
    }
}
