// Stand-in for the Play install-referrer state listener: a(code) on setup finished, a() on disconnect.
package com.android.a.a;

public interface c_2 {
    void a(int responseCode);

    void a();
}
