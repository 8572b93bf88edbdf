// Stand-in for the Vungle ad SDK's InitCallback: how Sdk.init answers.
package com.vungle.warren;

public interface InitCallback {

    void onSuccess();

    void onError(Throwable cause);

    void onAutoCacheAdAvailable(String placementId);
}
