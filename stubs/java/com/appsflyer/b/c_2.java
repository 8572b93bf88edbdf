// Stand-in for AppsFlyer's share-invite helper: gives a link generator.
package com.appsflyer.b;

import android.content.Context;

public class c_2 {
    public static b_2 a(Context context) {
        return new b_2();
    }
}
