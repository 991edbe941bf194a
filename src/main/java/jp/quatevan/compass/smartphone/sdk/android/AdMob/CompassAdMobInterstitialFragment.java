/*
 * Static showAd first registers the forwarder through the inherited static setter, and only then
 * calls the base showAd with the same activity and locations, so the forwarder is in place before
 * the fragment is shown.
 */
package jp.quatevan.compass.smartphone.sdk.android.AdMob;

import android.app.Activity;
import android.location.Location;

import jp.quatevan.compass.smartphone.sdk.android.CompassAdListenerForwarder;
import jp.quatevan.compass.smartphone.sdk.android.CompassInterstitialFragment;

/**
 * CompassAdMob用 Interstitial表示用のFragment
 */
public final class CompassAdMobInterstitialFragment extends CompassInterstitialFragment {

    public static CompassInterstitialFragment showAd(Activity activity, CompassAdListenerForwarder forwarder, Location... location) {
        setCompassAdListenerForwarder(forwarder);
        return CompassInterstitialFragment.showAd(activity, location);
    }

}
