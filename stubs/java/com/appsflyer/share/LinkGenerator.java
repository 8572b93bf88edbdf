// Stand-in for AppsFlyer's invite link generator: builds a OneLink URL from the invite link id, campaign and parameters.
package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.CreateOneLinkHttpTask;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkGenerator {
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private String campaign;

    LinkGenerator() {
    }

    public LinkGenerator addParameter(String key, String value) {
        params.put(key, value);
        return this;
    }

    public LinkGenerator setCampaign(String campaignName) {
        campaign = campaignName;
        return this;
    }

    public void generateLink(Context context, CreateOneLinkHttpTask.ResponseListener listener) {
        String oneLinkId = AppsFlyerLib.getInstance().oneLinkId();
        if (oneLinkId == null || oneLinkId.isEmpty()) {
            listener.onResponseError("no one-link id");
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
        // The listener is called synchronously with the long link, with no network call.
        listener.onResponse(link.build().toString());
    }
}
