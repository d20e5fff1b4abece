// Stand-in for the ad service's listener (the ad service can't be had here): the app overrides these callbacks.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
