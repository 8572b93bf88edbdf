// Stand-in for the support library's multidex install: nothing to do where the platform loads every dex file.
package android.support.e;

import android.content.Context;

public final class a_2 {
    public static void a(Context context) {
    }
}
