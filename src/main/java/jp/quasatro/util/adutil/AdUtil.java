/*
 * Decides which ad network the app uses and supports showing its ads. selectAdType returns a debug
 * override from the default shared preferences when allowed, the default type when the locale
 * country is not JP, and otherwise a weighted random pick from adRateMap. loadAdConfig can replace
 * those weights from JSON kept in the same preferences, so it has to run before selectAdType for
 * stored weights to count. State is static and shared by all callers through INSTANCE. Other
 * helpers turn AdMob error codes into names and show a failure message in the ad area in debug
 * mode.
 */
package jp.quasatro.util.adutil;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkConfig;
import jp.quasatro.util.TkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告選択処理等。
 */
public final class AdUtil {
    /**
     * Every field it touches is static, so this instance and direct static access see the same
     * state.
     */
    public static final AdUtil INSTANCE = new AdUtil();

    /**
     * getDebugAdType compares this preference's value with each AdType's debugPrefValue.
     */
    public static final String PREFERENCES_KEY_DEBUG_AD_CONFIG = "DebugAdConfig";

    /**
     * 広告種別。
     */
    public enum AdType {
        AdX("DoubleClickAdX", "adx", "AdX/fluct"),
        AdG_APS("AdGeneration", "adgeneration", "AdG+APS"),
        AdG_Only("AdGenerationOnly", "adgenerationOnly", "AdG");

        // コンストラクタ

        AdType(String jsonName, String debugPrefValue, String debugMenuName) {
            this.jsonName = jsonName;
            this.debugPrefValue = debugPrefValue;
            this.debugMenuName = debugMenuName;
        }

        // 各種設定値

        /**
         * 広告コンフィグ用のJSON上でのキー名。
         */
        public final String jsonName;

        public final String getJsonName() {
            return this.jsonName;
        }

        /**
         * デバッグ広告設定値。
         */
        public final String debugPrefValue;

        public final String getDebugPrefValue() {
            return debugPrefValue;
        }

        /**
         * デバッグメニュー上の表示名。
         */
        public final String debugMenuName;

        public final String getDebugMenuName() {
            return debugMenuName;
        }

        /**
         * The ad network's name as the side menu's version line shows it.
         */
        public final String getSideMenuIndicator() {
            // Returns the same text as getDebugMenuName.
            return debugMenuName;
        }

    }

    /**
     * Returned outside JP and also as the fallback when the weighted pick finds no type.
     */
    public static final AdType defaultAdType = AdType.AdG_APS;

    /**
     * 現在選択されている広告種別。
     */
    public static AdType adType = defaultAdType;

    public final AdType getAdType() {
        return adType;
    }

    public final void setAdType(AdType adType) {
        // Writes the static field, so the change is seen by every reader of AdUtil.adType.
        AdUtil.adType = adType;
    }

    /**
     * 広告種別と出現比率のマップ。
     */
    public static HashMap<AdType, Integer> adRateMap = new HashMap<>();

    static {
        // Default weights until loadAdConfig overwrites them; they total 70, so in JP AdG_APS is
        // picked 50 times in 70.
        adRateMap.put(AdType.AdX, 10);
        adRateMap.put(AdType.AdG_APS, 50);
        adRateMap.put(AdType.AdG_Only, 10);
    }

    /**
     * 広告種別を選択する。
     * <p>
     * 1. デバッグ用広告設定値を取得する（allowDebugAdType=trueの場合のみ）
     * 2. 国がJP以外の場合はデフォルト広告種別とする
     * 3. 各広告種別の比率に応じてランダムで広告を選択する
     */
    public final AdType selectAdType(Context context, boolean allowDebugAdType) {

        // まず国を表示しておく
        MyLog.dd("locale: lang[" + Locale.getDefault().getLanguage() + "], country[" + Locale.getDefault().getCountry() + "]");

        // ----------------------------------------
        // 1. デバッグ用広告設定値を取得する

        if (allowDebugAdType) {
            final AdType debugAdType = getDebugAdType(context);
            if (debugAdType != null) {
                MyLog.dd("debug ad type[" + debugAdType + "]");
                return debugAdType;
            }
        }

        // ----------------------------------------
        // 2. 国がJP以外の場合は標準選択とする

        // 国判定
        if (Locale.getDefault().getCountry().compareToIgnoreCase("JP") != 0) {
            // 国がJP以外の場合はデフォルト広告種別とする
            return defaultAdType;
        }

        // ----------------------------------------
        // 3. 各広告種別の比率に応じてランダムで広告を選択する

        // 比率の合計の計算
        final ArrayList<AdType> adRateTypeList = new ArrayList<>(adRateMap.keySet());
        // Enums sort by declaration order, so the ranges below always run AdX, AdG_APS, AdG_Only
        // whatever order the HashMap returns.
        Collections.sort(adRateTypeList);

        int totalRate = 0;
        for (AdType t : adRateTypeList) {
            MyLog.dd(" rate [" + t + "] [" + adRateMap.get(t) + "]");

            totalRate += adRateMap.get(t);
        }

        // ここで広告種別を決定
        final int p = (int) (Math.random() * totalRate);
        // p is in the range 0 to totalRate minus 1 when totalRate is positive.
        MyLog.dd(" p[" + p + "/" + totalRate + "]");

        // Each type owns a slice of that range as long as its weight. With the defaults and p =
        // 35, AdX's 10 is not above 35, so x becomes 25; 25 < 50, so AdG_APS is returned.
        int x = p;
        for (AdType t : adRateTypeList) {
            final int rate = adRateMap.get(t);
            if (x < rate) {
                MyLog.dd("  -> [" + t + "]");
                return t;
            }
            x -= rate;
        }

        // Reached when every weight is zero, because p is then 0 and 0 < 0 never holds.
        MyLog.ww(" invalid value[" + x + "]");
        return defaultAdType;
    }

    /**
     * 端末のデバッグ用設定値から広告種別を取得する。
     */
    private AdType getDebugAdType(Context context) {
        // The default "auto" matches no debugPrefValue, so null is returned and no override
        // applies.
        final String selection = PreferenceManager.getDefaultSharedPreferences(context).getString(PREFERENCES_KEY_DEBUG_AD_CONFIG, "auto");
        for (AdType t : AdType.values()) {
            if (t.debugPrefValue.equals(selection)) {
                return t;
            }
        }

        // auto
        return null;
    }

    /**
     * 設定に保存されたJSONをパースして広告設定値を読み込む。
     */
    public final void loadAdConfig(Context context) {
        // With no stored JSON, the weights already in adRateMap stay in use.
        final String jsonStr = PreferenceManager.getDefaultSharedPreferences(context).getString("ad_config_json", null);
        if (jsonStr == null) {
            MyLog.i(" use default ad rate");
            return;
        }

        // json のロードと評価処理実行
        try {
            // jsonのロード
            final JSONObject json = new JSONObject(jsonStr);

            // AdType毎にロードして設定する
            for (AdType t : AdType.values()) {
                // Every type is overwritten, and a type missing from the JSON gets weight 0, so it
                // is never picked. optInt does not throw, so once the JSON parses all weights
                // update together; if parsing fails, none change.
                adRateMap.put(t, json.optInt(t.jsonName, 0));
            }

            // パース完了
            MyLog.ii(" ad rate config updated:[" + adRateMap + "]");
        } catch (JSONException e) {
            MyLog.e(e);
        }
    }

    // ----------------------------------------

    public final void trackAdType(AdType adType) {
    }

    /**
     * AdMobのエラータイプを人間が読める文字列に変換する。
     */
    public final String adMobErrorCodeToMessage(int errorCode) {
        // Any code outside these four gives "Unknown".
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                return "ERROR_CODE_INTERNAL_ERROR";
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                return "ERROR_CODE_INVALID_REQUEST";
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                return "ERROR_CODE_NETWORK_ERROR";
            case AdRequest.ERROR_CODE_NO_FILL:
                return "ERROR_CODE_NO_FILL";
            default:
                return "Unknown";
        }
    }

    /**
     * 広告読み込みに失敗して表示するTextViewを作成する。
     * <p>
     * デバッグモード時のみTextViewを追加する。
     */
    public final void addErrorTextViewIfDebugMode(RelativeLayout adArea, String message, Context context) {
        // Outside debug mode the ad area is left untouched.
        if (!TkConfig.getDebugMode()) {
            // デバッグモードじゃないのでなにもしない
            return;
        }

        final TextView errorReport = new TextView(context);

        errorReport.setText(message);

        // 広告エリア上部に配置する

        // 横幅はテキストに合わせ、
        // 縦幅は50dip固定で上寄せする
        // 表示コンテンツの位置は中央

        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                TkUtil.INSTANCE.dipToPixel(context, 50)
        );

        // Together with the 50dip height, these rules put the message at the top of the area,
        // centred across it.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        // 広告表示エリアに配置する
        // 注意：既存の子Viewを削除する
        adArea.removeAllViews();
        // The area was cleared just before this, so the message replaces any ad or earlier message
        // and stays the only child.
        adArea.addView(errorReport, layoutParams);
    }

}
