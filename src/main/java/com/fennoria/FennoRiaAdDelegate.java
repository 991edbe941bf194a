package com.fennoria;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Hooks called from the FennoRia activity lifecycle, plus the queries that decide whether ads are
 * shown.
 */
public interface FennoRiaAdDelegate {

    // ライフサイクル
    void onCreate(FennoRia fennoRia);
    void onStart(FennoRia fennoRia);
    void onConfigurationChanged(FennoRia fennoRia, Configuration newConfig);
    void onHomeRun(FennoRia fennoRia, int requestCode);
    void onResume();
    void onPause();
    void onStop();
    void onDestroy();
    void onWindowFocusChanged(boolean hasFocus);
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onFennoRiaPageLoaded();


    // 無料/有料版での広告表示の違い
    boolean isEnableAd(FennoRia fennoRia);
    boolean hasSubscription();
    void showCampaignMenu(FennoRia fennoRia);

    // 広告バナーの表示
    void mySetAdView(FennoRia fennoRia);

    // IABのPurchaseInfo
    final class IabPurchaseInfo {
        /**
         * Flag for the monthly subscription purchase.
         */
        public boolean subscribedMonthlyPack;
    }
}
