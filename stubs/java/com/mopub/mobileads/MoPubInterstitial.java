// Stand-in for MoPub's interstitial ad: only a field type here, never made.
package com.mopub.mobileads;

public class MoPubInterstitial {
}
