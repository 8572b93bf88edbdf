// Stand-in for AppsFlyer's link-generation task: only its listener, onResponse(link) on success, onResponseError(error) on failure.
package com.appsflyer;

public class CreateOneLinkHttpTask {
    public interface ResponseListener {
        void onResponse(String link);

        void onResponseError(String error);
    }
}
