/*
 * Keeps one app-wide Typeface loaded from a font file path stored in preferences. load must run
 * before setAppTypeface can have any effect; while the typeface is null, each TextView keeps its
 * own font.
 */
package com.fennoria.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.TextView;

import com.fennoria.common.util.PrefUtil;

import java.io.File;

import jp.quasatro.util.MyLog;

public class FontUtil {

    public static Typeface sTypeface;

    /**
     * フォント設定のロード
     *
     * @param context 呼び出し元コンテキスト
     */
    public static void load(Context context) {

        final SharedPreferences pref = PrefUtil.getSharedPreferences(context);
        String fontPath = pref.getString("FontPath", null);

        // システムフォントを使うか外部フォントを使うか
        if (fontPath != null && new File(fontPath).exists()) {
            // If the file exists but cannot be turned into a Typeface, the error is only logged
            // and sTypeface keeps whatever it held before.
            try {
                sTypeface = Typeface.createFromFile(fontPath);
            } catch (Throwable e) {
                MyLog.w(e);
            }
        } else {
            // A missing preference or a file that no longer exists resets the typeface to null, so
            // later setAppTypeface calls leave views unchanged.
            sTypeface = null;
        }
    }

    /**
     * アプリ設定に基づくTypefaceをセットする
     */
    public static void setAppTypeface(TextView textView) {
        if (FontUtil.sTypeface != null) {
            textView.setTypeface(FontUtil.sTypeface);
        }
    }
}
