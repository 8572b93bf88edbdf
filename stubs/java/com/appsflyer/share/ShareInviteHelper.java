// Stand-in for AppsFlyer's share-invite helper: gives a link generator.
package com.appsflyer.share;

import android.content.Context;

public class ShareInviteHelper {
    public static LinkGenerator generateInviteUrl(Context context) {
        return new LinkGenerator();
    }
}
