/*
 * Adds a displayAds overload that takes an event forwarder. It installs the forwarder with
 * setForwarder and then runs the inherited five-argument displayAds, so the forwarder is set
 * before the load that may report events to it.
 */
package jp.quatevan.compass.smartphone.sdk.android.AdMob;

import android.content.Context;
import android.location.Location;
import android.webkit.WebView;

import jp.quatevan.compass.smartphone.sdk.android.CompassAdListenerForwarder;
import jp.quatevan.compass.smartphone.sdk.android.CompassWebViewCreator;

/**
 * CompassAdMob用WebViewCreator
 */
public class CompassAdMobWebViewCreator extends CompassWebViewCreator {
    public void displayAds(WebView webView, int visibility, Context context, String spotID, CompassAdListenerForwarder forwarder, Location location) {
        setForwarder(forwarder);

        displayAds(webView, visibility, context, spotID, location);

    }


}
