/*
 * Computes tweet lengths in two ways. getTweetLength counts text with a counter that treats each
 * URL as 23 characters. getTweetLength2X first rewrites the text so that each emoji becomes two
 * characters, code points in the listed ranges stay as they are, and every other code point
 * becomes two characters, then counts the rewritten text the same way. convertTo140RuleCount
 * halves a count from the second method so it can be compared against a 140 limit.
 */
package com.fennoria.core.util;

import c.j.b.EmojiPattern;
import c.j.TweetLengthCounter;

import java.util.HashMap;
import java.util.regex.Matcher;

import jp.quasatro.util.CodePointUtil;
import jp.quasatro.util.MyLog;

public final class TwitterTextUtil {

    public static final TwitterTextUtil INSTANCE = new TwitterTextUtil();

    /**
     * Halves the count, rounding up only when the count is odd and above 280: 281 gives 141, 280
     * gives 140 and 279 gives 139.
     */
    public final static int convertTo140RuleCount(int length2xRuleCount) {
        int length140 = length2xRuleCount / 2;
        if (length2xRuleCount > 280 && length2xRuleCount % 2 == 1) {
            length140 += 1;
        }

        return length140;
    }
    
    /**
     * Maps each emoji's start index, in UTF-16 chars, to its length in chars, both taken from the
     * matcher, so an emoji made of several code points is a single entry.
     */
    private HashMap<Integer, Integer> createEmojiOffsetToLengthMap(String text) {
        HashMap<Integer, Integer> emojiOffsetToLengthMap = new HashMap<>();

        // 絵文字のマッチングと長さの登録
        Matcher m = EmojiPattern.PATTERN.matcher(text);
        while (m.find()) {
            // 絵文字の長さを取得（絵文字の形態により異なる）
            int startIndex = m.start();
            int endIndex = m.end();
            int emojiLength = endIndex - startIndex;

            // offsetと絵文字の長さをmapに登録
            emojiOffsetToLengthMap.put(startIndex, emojiLength);
        }

        return emojiOffsetToLengthMap;
    }

    // URLは23文字としてカウントする
    public static final int getTweetLength(String text) {
        TweetLengthCounter oldTweetLengthCounter = new TweetLengthCounter();
        oldTweetLengthCounter.setUrlLength(23);
        return oldTweetLengthCounter.count(text);
    }

    public static final int getTweetLength2X(String text) {
        int[] codePoints = CodePointUtil.toCodePointArray(text);
        HashMap<Integer, Integer> emojiOffsetToLengthMap = INSTANCE.createEmojiOffsetToLengthMap(text);
        MyLog.dd("[" + text + "], length[" + text.length() + "], emojiMap[" + emojiOffsetToLengthMap + "]");

        // 絵文字は "E2"、1文字扱いの文字はそのまま、それ以外は "XY" に置き換えてカウントする
        StringBuilder sb = new StringBuilder(codePoints.length * 2); // *2しておけば大抵の場合足りるはず
        // offset walks the string in UTF-16 chars to match the emoji map keys, while i walks the
        // code point array; the two drift apart after any supplementary character.
        int offset = 0; // 絵文字の長さ分ポインタを移動させるのに必要
        int i = 0;
        while (i < codePoints.length) {
            int codePoint = codePoints[i];
            Integer emojiLength = emojiOffsetToLengthMap.get(offset);
            if (emojiLength != null) {
                // 絵文字

                // Rule2Xは絵文字を[E2]としてカウントするので文字を追加
                sb.append("E2");

                // 絵文字の長さ分ポインタを移動
                int emojiLengthCounter = emojiLength;
                offset += emojiLength;
                // Consumes code points until the emoji's char length is used up; an emoji made of
                // one surrogate pair has length 2 and consumes a single code point.
                while (emojiLengthCounter > 0) {
                    emojiLengthCounter -= Character.charCount(codePoints[i]);
                    i++;
                }
                continue;
            } else {
                // For example, "a" (code point 97) is kept as is, while a code point outside the
                // ranges, such as 12354, becomes "XY".
                if (INSTANCE.isSingleChar(codePoint)) {
                    // 長さ 1
                    sb.appendCodePoint(codePoint);
                } else {
                    // 長さ 2
                    sb.append("XY"); // 文字はXYの組み合わせであれば何でも良い
                }
            }
            offset += Character.charCount(codePoint);
            i++;
        }
        // 元のテキストと変換後のテキストを確認できるようにしてあります
        MyLog.dd("[" + text + "] -> [" + sb.toString() + "]");

        // The rewritten text goes through the same counter, so URLs still count as 23.
        return getTweetLength(sb.toString());
    }

    /**
     * Code points inside these inclusive ranges count as one; every other code point counts as
     * two.
     */
    private boolean isSingleChar(int codePoint) {
        return (codePoint >= 0 && 4351 >= codePoint) ||
                (8192 <= codePoint && codePoint <= 8205) ||
                (8208 <= codePoint && codePoint <= 8223) ||
                (8242 <= codePoint && codePoint <= 8247);
    }
}
