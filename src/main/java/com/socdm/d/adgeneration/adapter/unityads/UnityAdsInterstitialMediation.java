/*
 * Adapts Unity Ads interstitials to the mediation base class. loadProcess reads the game id from
 * adId and the zone from the param JSON. If the SDK is not yet initialized, it initializes it, and
 * InitListener then starts the load; otherwise it loads directly. On a successful load,
 * LoadListener reports the ad and shows it at once if startProcess already asked. ShowListener
 * relays show start, click and close to the shared listener. loadProcess must run before
 * startProcess, because both show calls use the zoneId it sets.
 */
package com.socdm.d.adgeneration.adapter.unityads;

import android.app.Activity;

import com.socdm.d.adgeneration.mediation.ADGNativeInterfaceChild;
import com.socdm.d.adgeneration.utils.JsonUtils;
import com.socdm.d.adgeneration.utils.LogUtils;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import org.json.JSONException;

public class UnityAdsInterstitialMediation extends ADGNativeInterfaceChild {

    private final InitListener initListener = new InitListener();
    private final LoadListener loadListener = new LoadListener();
    private final ShowListener showListener = new ShowListener();

    private String zoneId = null;
    /**
     * Set by startProcess when it is called before the load has finished, so that the load
     * callback shows the ad straight away.
     */
    private Boolean showWhenLoaded = false;
    /**
     * Set to true only by a load callback for this zoneId and never reset here, so every later
     * startProcess call shows the same zone directly.
     */
    private Boolean isLoaded = false;

    public UnityAdsInterstitialMediation() {
        super();
        this.isOriginInterstitial = true;
    }

    @Override
    public boolean checkOSVersion() {
        boolean isSupported = UnityAds.isSupported();
        return isSupported;
    }

    @Override
    public boolean loadProcess() {
        // adId is passed to UnityAds.initialize as the game id. Without it, nothing is started and
        // false reports the failure.
        if (adId == null) {
            LogUtils.w("gameId is not found.");
            return false;
        }

        // UnityAdsではload時zoneIdを渡さないといけないので取得
        try {
            // param is JSON text. For example, {"zone":"video"} gives zoneId "video". A missing
            // "zone" key throws JSONException, and the method returns false.
            zoneId = JsonUtils.fromJson(this.param).getString("zone");
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.w("not found zoneId.");
            return false;
        }

        if (enableTestMode) {
            UnityAds.setDebugMode(true);
        }
        // The first use defers the load to InitListener, while later uses load at once. In both
        // cases true only means the request started; success or failure arrives later through the
        // listener.
        if (!UnityAds.isInitialized()) {
            UnityAds.initialize((Activity)ct, adId, enableTestMode, initListener);
        } else {
            UnityAds.load(zoneId, loadListener);
        }
        return true;
    }

    @Override
    public void startProcess() {
        // Before the load completes, the show request is only recorded, and LoadListener performs
        // it.
        if (isLoaded) {
            UnityAds.show((Activity)ct, zoneId, showListener);
        } else {
            showWhenLoaded = true;
        }
    }

    @Override
    public void stopProcess() {
    }

    @Override
    public void finishProcess() {
    }

    public class InitListener implements IUnityAdsInitializationListener {
        @Override
        public void onInitializationComplete() {
            // Loads the zone that loadProcess stored before it called initialize.
            UnityAds.load(zoneId, loadListener);
        }

        @Override
        public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
            LogUtils.d("UnityAds.UnityAdsInitializationError = " + error + " / " + message);
            listener.onFailedToReceiveAd();
        }
    }

    public class LoadListener implements IUnityAdsLoadListener {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            LogUtils.d(placementId);
            // Callbacks for other placement ids are ignored, so only this zone can set isLoaded or
            // trigger a show.
            if (placementId.equals(zoneId)) {
                isLoaded = true;
                LogUtils.d("Interstitial Loaded");
                listener.onReceiveAd();
                if (showWhenLoaded) {
                    UnityAds.show((Activity)ct, zoneId, showListener);
                }
            }
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
            LogUtils.d(placementId + " / UnityAds.UnityAdsLoadError = " + error + " / " + message);
            listener.onFailedToReceiveAd();
        }
    }

    public class ShowListener implements IUnityAdsShowListener {
        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
            LogUtils.d(placementId + " / UnityAds.UnityAdsShowError = " + error + " / " + message);
            // A show failure is reported as a close, so the caller sees the interstitial end just
            // as it does after a completed show.
            listener.onCloseInterstitial();
        }

        @Override
        public void onUnityAdsShowStart(String placementId) {
            LogUtils.d(placementId);
            listener.onShowInterstitial();
        }

        @Override
        public void onUnityAdsShowClick(String placementId) {
            LogUtils.d(placementId);
            listener.onClickAd();
        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
            LogUtils.d(placementId + " / UnityAds.UnityAdsShowCompletionState = " + state);
            listener.onCloseInterstitial();
        }
    }
}
