// Stand-in for AppsFlyer's invite link generator: builds a OneLink URL from the invite link id, campaign and parameters.
package com.appsflyer.b;

import android.content.Context;
import android.net.Uri;

import com.appsflyer.i;

import java.util.LinkedHashMap;
import java.util.Map;

public class b_2 {
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private String campaign;

    b_2() {
    }

    public b_2 a(String key, String value) {
        params.put(key, value);
        return this;
    }

    public b_2 b(String campaignName) {
        campaign = campaignName;
        return this;
    }

    public void a(Context context, com.appsflyer.l.a_2 listener) {
        String oneLinkId = i.c().oneLinkId();
        if (oneLinkId == null || oneLinkId.isEmpty()) {
            listener.b("no one-link id");
            return;
        }
        Uri.Builder link = new Uri.Builder().scheme("https").authority("app.onelink.me")
                .appendPath(oneLinkId).appendQueryParameter("pid", "af_app_invites");
        if (campaign != null) {
            link.appendQueryParameter("c", campaign);
        }
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (p.getValue() != null) {
                link.appendQueryParameter(p.getKey(), p.getValue());
            }
        }
        listener.a(link.build().toString());
    }
}
