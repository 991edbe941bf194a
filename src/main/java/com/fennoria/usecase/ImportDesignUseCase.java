/*
 * Applies a shared design, given as a URL, to the current theme's preferences and then recreates
 * the activity to show it. showImportDesignConfirm(Status) pulls the URL out of a tweet and passes
 * it to the string overload, which asks for confirmation and only then calls doImportDesign.
 * doImportDesign may first switch the saved theme, taken from the URL host or, for the newer
 * share-page format, from the theme parameter, and reloads the config. It then writes each
 * background and color setting under a key suffixed with ThemeColor.theme, commits once, and
 * starts a fresh instance of the same activity class.
 */
package com.fennoria.usecase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fennoria.R;
import com.fennoria.core.C;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.util.PrefUtil;
import com.fennoria.domain.ThemeColor;

import java.util.HashMap;

import jp.quasatro.util.Log;
import jp.quasatro.util.RegexUtil;
import jp.quasatro.util.StringResources;
import jp.quasatro.ui.DialogHelper;

import twitter4a.Status;
import twitter4a.URLEntity;

// デザインインポートユースケース
public class ImportDesignUseCase {
    /**
     * Source of preferences and dialogs, and the activity that doImportDesign restarts and
     * finishes.
     */
    private Activity mActivity;

    public ImportDesignUseCase(Activity activity) {
        mActivity = activity;
    }

    /**
     * Accepts exactly six lowercase hex digits and prefixes them with '#': "1a2b3c" becomes
     * "#1a2b3c", while "1A2B3C", "#1a2b3c", other lengths and null all give null.
     */
    private String decodeDesignColorNumber(String str) {
        if (str != null && str.matches("^[0-9a-f]{6}$")) {
            return "#" + str;
        } else {
            return null;
        }
    }

    /**
     * Writes the color only when it decodes; an invalid or missing value leaves whatever the key
     * already holds instead of removing it.
     */
    private void putDesignColorFromParam(SharedPreferences.Editor ed, String value, String prefKey) {
        final String colorText = decodeDesignColorNumber(value);
        if (colorText != null) {
            ed.putString(prefKey, colorText);
        }
    }

    @SuppressLint("ApplySharedPref")
    protected void doImportDesign(String url) {
        // Uriのパース
        final Uri uri = Uri.parse(url);
        // For the older format the theme name is the URI host; the newer share-page format
        // replaces it just below.
        String uiThemeName = uri.getHost();

        // パラメータを取り出しておく
        HashMap<String, String> params = StringResources.parseUrlParams(url);

        Log.debug("doImportDesign[" + uiThemeName + "][" + url + "]");
        for (String s : params.keySet()) {
            Log.debug(" [" + s + "=" + params.get(s) + "]");
        }

        if (url.startsWith("http://design-share.example/d/")) {
            // 新フォーマットではテーマ名をパラメータから取得する
            uiThemeName = params.get("theme");
        }

        // Only a name found in C.PREF_THEME_ENTRIES is saved as Theme; an unknown or null name
        // keeps the current theme. commit() has stored the value before TPConfig.load runs.
        for (String prefThemeEntry : C.PREF_THEME_ENTRIES) {
            if (prefThemeEntry.equals(uiThemeName)) {
                // テーマ名が変更された
                final SharedPreferences pref = PrefUtil.getSharedPreferences(mActivity);
                assert pref != null;
                SharedPreferences.Editor ed = pref.edit();
                ed.putString("Theme", uiThemeName);
                ed.commit();

                // テーマを読み直し
                TPConfig.load(mActivity);
                break;
            }
        }

        // テーマがここまでで反映されたはずなので読み直す
        final int currentTheme = ThemeColor.theme;

        // preference editor
        final SharedPreferences pref = PrefUtil.getSharedPreferences(mActivity);
        // Every key written below ends with currentTheme, read after the possible theme switch
        // above; for example, with currentTheme 2 the background color goes to "bgColor2".
        assert pref != null;
        final SharedPreferences.Editor ed = pref.edit();

        // デザインパラメータのデコードと preference 更新
        String paramValue;

        // bg
        paramValue = params.get("bg");
        // bg "0" turns the custom background off and leaves the stored colors alone. Any other
        // value turns it on even if it is not a valid color, in which case bgColor keeps its old
        // value. mentionbg and rtbg are read only in this branch.
        if (paramValue != null) {
            if (paramValue.equals("0")) {
                // 背景のカスタマイズなし
                ed.putBoolean("customBg" + currentTheme, false);
            } else {
                // 背景のカスタマイズあり
                ed.putBoolean("customBg" + currentTheme, true);

                putDesignColorFromParam(ed, paramValue, "bgColor" + currentTheme);

                paramValue = params.get("mentionbg");
                putDesignColorFromParam(ed, paramValue, "bgMentionColor" + currentTheme);

                paramValue = params.get("rtbg");
                putDesignColorFromParam(ed, paramValue, "bgRtColor" + currentTheme);
            }
        }

        // g
        if (params.containsKey("g")) {
            paramValue = params.get("g");
        } else {
            paramValue = params.get("grad");
        }
        // "g" wins over "grad" whenever the key is present. The value is signed hex, e.g. "1a" ->
        // 26 and "-ff" -> -255. An absent or non-hex value, or one outside -255..255, clears the
        // stored level.
        if (paramValue == null) {
            ed.remove("bgGradDiffLevel" + currentTheme);
        } else {
            try {
                final int diffLevel = Integer.parseInt(paramValue, 16);
                if (-255 <= diffLevel && diffLevel <= 255) {
                    ed.putInt("bgGradDiffLevel" + currentTheme, diffLevel);
                } else {
                    ed.remove("bgGradDiffLevel" + currentTheme);
                }
            } catch (NumberFormatException e) {
                ed.remove("bgGradDiffLevel" + currentTheme);
            }
        }

        // t
        paramValue = params.get("title");
        // Several parameters feed one preference and are applied in order on the same editor, so
        // the last valid one wins: with title=ff0000 and t=00ff00 the stored title color is
        // "#00ff00", while an invalid t leaves the title value in place.
        putDesignColorFromParam(ed, paramValue, "titleTextColor" + currentTheme);
        paramValue = params.get("t");
        putDesignColorFromParam(ed, paramValue, "titleTextColor" + currentTheme);

        // d
        paramValue = params.get("date");
        putDesignColorFromParam(ed, paramValue, "dateTextColor" + currentTheme);
        paramValue = params.get("d");
        putDesignColorFromParam(ed, paramValue, "dateTextColor" + currentTheme);

        // b
        paramValue = params.get("body");
        putDesignColorFromParam(ed, paramValue, "bodyTextColor" + currentTheme);
        paramValue = params.get("b");
        putDesignColorFromParam(ed, paramValue, "bodyTextColor" + currentTheme);

        // r
        paramValue = params.get("mention");
        // Three aliases here: when all are valid, r overrides reply, which overrides mention; the
        // same last-wins order holds for mytweet, my and m below.
        putDesignColorFromParam(ed, paramValue, "mentionTextColor" + currentTheme);
        paramValue = params.get("reply");
        putDesignColorFromParam(ed, paramValue, "mentionTextColor" + currentTheme);
        paramValue = params.get("r");
        putDesignColorFromParam(ed, paramValue, "mentionTextColor" + currentTheme);

        // m
        paramValue = params.get("mytweet");
        putDesignColorFromParam(ed, paramValue, "mytweetTextColor" + currentTheme);
        paramValue = params.get("my");
        putDesignColorFromParam(ed, paramValue, "mytweetTextColor" + currentTheme);
        paramValue = params.get("m");
        putDesignColorFromParam(ed, paramValue, "mytweetTextColor" + currentTheme);

        // read
        paramValue = params.get("read");
        putDesignColorFromParam(ed, paramValue, "readTextColor" + currentTheme);
        paramValue = params.get("re");
        putDesignColorFromParam(ed, paramValue, "readTextColor" + currentTheme);

        // url
        paramValue = params.get("url");
        putDesignColorFromParam(ed, paramValue, "urlColor" + currentTheme);
        paramValue = params.get("u");
        putDesignColorFromParam(ed, paramValue, "urlColor" + currentTheme);

        {
            // tabColor
            paramValue = params.get("tab");
            // tab, actionbar and statusbar have no short aliases, so each is read from one
            // parameter only.
            putDesignColorFromParam(ed, paramValue, "tabColor" + currentTheme);

            // actionBarColor
            paramValue = params.get("actionbar");
            putDesignColorFromParam(ed, paramValue, "actionBarColor" + currentTheme);

            // statusBarColor
            paramValue = params.get("statusbar");
            putDesignColorFromParam(ed, paramValue, "statusBarColor" + currentTheme);
        }


        // 設定更新を保存
        ed.commit();


        // Activityを再生成して反映する
        Intent intent = new Intent();
        // All changes have been committed synchronously by this point, so the new instance of the
        // same activity class starts with the imported design; finish() then removes the old
        // instance.
        intent.setClass(mActivity, mActivity.getClass());
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    /**
     * Nothing is written until OK is tapped; Cancel only dismisses the dialog.
     */
    public void showImportDesignConfirm(final String finalUrl) {
        Log.debug("showImportDesignConfirm: url[" + finalUrl + "]");
        new DialogHelper.Builder(mActivity)
                .setMessage(R.string.import_confirm_message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doImportDesign(finalUrl);
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * Looks first in the tweet text for a custom-scheme link matching the pattern, taking the
     * first run of non-whitespace after it. Only if none is found does it scan the URL entities
     * for an expanded URL under the design-share prefix, taking the first match. With neither, it
     * logs an error and shows no dialog.
     */
    public void showImportDesignConfirm(Status status) {
        // ツイートからテキストを抽出
        String url = RegexUtil.findFirstGroup("(twitpane://\\S+)", status.getText(), null);
        if (url == null) {
            // テキストからの抽出に失敗したらURLリンクも探す
            final URLEntity[] entities = status.getURLEntities();
            for (URLEntity entity : entities) {
                final String expandedUrl = entity.getExpandedURL();
                if (expandedUrl.startsWith("http://design-share.example/d/")) {
                    url = expandedUrl;
                    break;
                }
            }
            if (url == null) {
                Log.error("showImportDesignConfirm: url not found");
                return;
            }
        }
        showImportDesignConfirm(url);
    }
}
