// Stand-in for Google's Mobile Ads SDK (see README): an empty banner view; no ads are fetched or shown.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends View {
    private String adUnitId;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... sizes) {
        setMinimumHeight(sizes[0].height);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(PublisherAdRequest request) {
        Log.i("PublisherAdView", "ad request " + adUnitId + " " + request.customTargeting);
    }
}
