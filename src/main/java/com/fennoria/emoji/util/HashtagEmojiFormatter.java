/*
 * Adds custom emoji images after recognised hashtags in a SpannableStringBuilder. A lazily built
 * static table maps a hashtag's text, without the '#', to an image path. The replace method scans
 * a snapshot of the text and, for each table hit, inserts a space just after the tag and attaches
 * an EmojiImageSpan to it. Because the builder grows as spaces are inserted, a running count
 * shifts later match offsets.
 */
package com.fennoria.emoji.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fennoria.emoji.ui.EmojiImageSpan;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("SpellCheckingInspection")
public class HashtagEmojiFormatter {

    @Nullable
    public static HashMap<String, String> sHashtagToFilepathMap = null;

    /**
     * The table is built on first call; lookups are case-sensitive and return null for unknown
     * tags.
     */
    @Nullable
    public static String getEmojiPathFromHashTag(String hashtagWithoutSharp) {
        if (sHashtagToFilepathMap == null) {
            sHashtagToFilepathMap = new HashMap<String, String>();
            sHashtagToFilepathMap.put("STORMTROOPERS", "/hashflags/starwars2015/stormtrooper.png");
            sHashtagToFilepathMap.put("BB8", "/hashflags/starwars2015/bb8.png");
            sHashtagToFilepathMap.put("StarWarsCelebration", "/hashflags/starwars2015/bb8.png");
            sHashtagToFilepathMap.put("TheForceAwakens", "/hashflags/starwars2015/bb8.png");
            sHashtagToFilepathMap.put("C3PO", "/hashflags/starwars2015/c3po.png");
            sHashtagToFilepathMap.put("StarWars", "/hashflags/starwars2015/c3po.png");
            sHashtagToFilepathMap.put("SWCA", "/hashflags/starwars2015/c3po.png");
            sHashtagToFilepathMap.put("Wimbledon", "/hashflags/wimbledon2015_2/net.png");
            sHashtagToFilepathMap.put("TheQueue", "/hashflags/wimbledon2015/thequeue.png");
            sHashtagToFilepathMap.put("TheHill", "/hashflags/wimbledon2015/thehill.png");
            sHashtagToFilepathMap.put("TheWorld", "/hashflags/wimbledon2015/theworld.png");
        }
        return sHashtagToFilepathMap.get(hashtagWithoutSharp);
    }

    // '#'付きハッシュタグの末尾にカスタム絵文字を挿入する
    //  getter が null の場合は空の Drawable が設定される
    //
    public static void replaceHashtagEmojiToEmojiImageSpan(
            @NonNull SpannableStringBuilder ssb,
            @Nullable Html.ImageGetter getter) {

        final String entireString = ssb.toString();

        // The greedy match takes every trailing letter and digit, so a tag followed by extra
        // alphanumerics becomes a longer key that usually misses the table.
        Pattern pattern = Pattern.compile("#([a-zA-Z0-9]+)", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(entireString);
        int addedCount = 0; // ' ' 追加により後続の start と end をずらす必要があるのでカウントアップしておく

        while (matcher.find()) {
            String path = getEmojiPathFromHashTag(matcher.group(1));
            if (path != null) {
                // Matches come from the unmodified snapshot; for "#A1 #B2" with both tags mapped,
                // the first insert lands at 3, then the second match end 7 becomes 8 after adding
                // one.
                int start = matcher.end() + addedCount;
                int end = start + 1;
                String url = "https://abs.twimg.com" + path;

                // getter が null の場合は空の img (EmojiImageSpan) を設定するだけ
                Drawable d = null;
                if (getter != null) d = getter.getDrawable(url);
                // The span still gets a placeholder when the getter returns null, so the inserted
                // space is always covered.
                if (d == null) d = new ColorDrawable();

                // The span covers exactly the inserted space, [start, start+1), and
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text typed at its edges out of it.
                ssb.insert(start, " ");
                ssb.setSpan(new EmojiImageSpan(d, url), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                addedCount++;
            }
        }
    }
}
