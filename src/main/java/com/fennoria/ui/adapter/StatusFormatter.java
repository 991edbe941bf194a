/*
 * Builds the styled text for a tweet body from its entities and puts it into a TextView.
 * setTextWithSpans first marks hashtags and mentions at their entity positions. For each URL
 * entity it then either deletes the text of a quoted-tweet link, or swaps the t.co text for the
 * display URL with a color span and, when tapping is enabled, a URLSpan. Media URLs are deleted or
 * handled the same way. Finally it appends a tap space, swaps emoji for image spans and sets the
 * text, following the TPConfig settings read at call time.
 */
package com.fennoria.ui.adapter;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.fennoria.shared_core.TPConfig;
import com.fennoria.shared_core.util.TwitterUrlUtil;
import com.fennoria.domain.ThemeColor;
import com.fennoria.util.EmojiFormatter;
import com.fennoria.util.HashtagEmojiFormatter;

import jp.quasatro.a.a_2;
import jp.quasatro.a.h;
import jp.quasatro.a.j;
import jp.quasatro.a.l;

import kotlin.g.e_2;

import twitter4a.MediaEntity;
import twitter4a.ah;
import twitter4a.as;
import twitter4a.ay;
import twitter4a.k;

public final class StatusFormatter {
    public static final StatusFormatter INSTANCE = new StatusFormatter();

    private StatusFormatter() {
    }

    /**
     * Looks up urlInText first; if that lookup returns -1, the position of displayUrl is used
     * instead. An IndexOutOfBoundsException from the replace or the spans is logged and the method
     * returns.
     */
    private static void setUrlSpanWithReplacement(SpannableStringBuilder ssb, String urlInText, String expandedUrl, String displayUrl) {
        String text = ssb.toString();
        int start = kotlin.g.f.a((CharSequence) text, urlInText, 0, 6);
        int end;
        if (start != -1) {
            end = start + urlInText.length();
        } else {
            start = kotlin.g.f.a((CharSequence) text, displayUrl, 0, 6);
            end = start + displayUrl.length();
        }
        try {
            ssb.replace(start, end, (CharSequence)displayUrl);
            // Spans cover the replacement's length, not the original's. For example, a
            // 23-character t.co link at 10 replaced by a 15-character display URL gets spans from
            // 10 to 25.
            int endWithNewTextLen = start + displayUrl.length();

            // set url span
            if (TPConfig.openUrlByTap) {
                ssb.setSpan(new URLSpan(expandedUrl), start, endWithNewTextLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // set foreground color
            ssb.setSpan(new ForegroundColorSpan(ThemeColor.urlColor), start, endWithNewTextLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (IndexOutOfBoundsException e) {
            h.c("ssb[" + text + "] urlInText[" + urlInText + "] expandedUrl[" + expandedUrl + "] replacement[" + displayUrl + "]", e);
        }
    }

    /**
     * Removes only the first occurrence of searchStr; when the lookup gives a negative index the
     * text stays as it is.
     */
    private static void deleteEntityText(SpannableStringBuilder ssb, String searchStr) {
        String text = ssb.toString();
        int i = kotlin.g.f.a((CharSequence) text, searchStr, 0, 6);
        if (i >= 0) {
            int start = i;
            int end = start + searchStr.length();
            ssb.delete(start, end); // テキスト中のURLを削除
        }
    }

    /**
     * Null or empty arrays do nothing. The int array is built once, before any span is set.
     * Setting spans does not change the text, so the array stays valid for every entity in the
     * loop.
     */
    public static void setHashtagOrMentionAsSpans(SpannableStringBuilder ssb, as[] hashtagOrMentions) {
        kotlin.c.b.f.b(ssb, "ssb");
        if (hashtagOrMentions != null && !(hashtagOrMentions.length == 0)) {
            int[] chars = a_2.a(ssb.toString());

            for (as hashtagOrMention : hashtagOrMentions) {

                try {
                    // コードポイント単位のstart/endからssb上の位置を求める
                    int start = hashtagOrMention.getStart();
                    int end = hashtagOrMention.getEnd();

                    // Entity start and end count code points, which is why the text is cut from
                    // the int array. offsetBefore shifts both ends and offsetTarget shifts the end
                    // only, giving positions in the char-based builder.
                    String hashtagOrMentionString = new String(chars, start, end - start);
                    int offsetBefore = a_2.a(chars, 0, start);
                    int offsetTarget = a_2.a(chars, start, end);

                    if (TPConfig.openUrlByTap) {
                        String url;
                        // Text matching the ASCII or full-width hash sign gets a search URL.
                        // Anything else is taken as a mention: its first character is dropped and
                        // a user URL is built from the rest.
                        if (kotlin.g.f.a(hashtagOrMentionString, "#") || kotlin.g.f.a(hashtagOrMentionString, "＃")) {
                            url = TwitterUrlUtil.createTwitterSearchUrl(hashtagOrMentionString);
                        } else {
                            String tmp = hashtagOrMentionString.substring(1);
                            kotlin.c.b.f.a((Object) tmp, "(this as java.lang.String).substring(startIndex)");
                            url = TwitterUrlUtil.createTwitterUserUrl(tmp);
                        }
                        ssb.setSpan(
                                new URLSpan(url),
                                start + offsetBefore,
                                end + offsetBefore + offsetTarget,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        // Without tap-to-open, entities get only the link color and no URLSpan.
                        ssb.setSpan(
                                new ForegroundColorSpan(ThemeColor.urlColor),
                                start + offsetBefore,
                                end + offsetBefore + offsetTarget,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    // 範囲外の場合はなにもしない
                    h.b(e);
                } catch (IndexOutOfBoundsException e2) {
                    // ssb側の範囲外の場合もなにもしない
                    h.b(e2);
                }
            }
        }
    }

    /**
     * Does nothing when textView or bodyString is null. Hashtag and mention spans go in first
     * because their entity offsets match only the untouched body. The replacements and deletions
     * below shift the text, and the builder moves the spans already set along with it.
     */
    public static void setTextWithSpans(TextView textView, String bodyString, k entityContainer, Html.ImageGetter imageGetter, boolean replaceHashtagDigitToEmoji, j trace) {
        if (textView != null && bodyString != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder((CharSequence)bodyString);

            if (entityContainer != null) {
                setHashtagOrMentionAsSpans(ssb, entityContainer.getHashtagEntities());
                setHashtagOrMentionAsSpans(ssb, entityContainer.getUserMentionEntities());

                // URL(メディアURLなど)をディスプレイURLに置換してSpan設定
                boolean canDeleteQuote = entityContainer instanceof ah;

                // canDeleteQuote stays true only for a status with no quoted tweet id (-1); then
                // the first URL to a tweet status page is removed. With a quoted id, only the URL
                // carrying that id is removed.
                ah status = (ah) (!(entityContainer instanceof ah) ? null : entityContainer);
                long quotedTweetId = -1L;
                if (status != null) {
                    quotedTweetId = status.getQuotedStatusId();
                }
                if (quotedTweetId != -1L) {
                    canDeleteQuote = false;
                }

                for (ay urlEntity : entityContainer.getURLEntities()) {
                    kotlin.c.b.f.a((Object) urlEntity, "ue");

                    String urlInText = urlEntity.getURL(); // textに含まれているURL(t.co/***形式)
                    String displayUrl = urlEntity.getDisplayURL(); // 置換後に表示する文字列
                    String expandedUrl = urlEntity.getExpandedURL(); // 実際のURL

                    // 引用ツイートのURLは本文から削除する
                    if (quotedTweetId != -1L) {
                        // Example: with quotedTweetId 123 and an expanded URL ending in
                        // /status/123, when l.a yields "123" the t.co text is deleted and no span
                        // is made.
                        String s = l.a("https?://twitter.com/[^/]+/status/([0-9]+)$", expandedUrl, null);
                        if (s != null && kotlin.c.b.f.a((Object)s, (Object)(quotedTweetId + ""))) {
                            // URLは引用ツイートのものなので削除
                            deleteEntityText(ssb, urlInText);
                            continue;
                        }
                    }

                    // 本文内のツイートURL -> 本文からは削除
                    if (canDeleteQuote) {
                        kotlin.c.b.f.a((Object) expandedUrl, "expandedUrl");
                        if (new e_2("https?://twitter.com/[^/]+/status/([0-9]+)$").a((CharSequence)expandedUrl)) {
                            // 最初のツイートURLのみ削除する
                            canDeleteQuote = false;
                            deleteEntityText(ssb, urlInText);
                            continue;
                        }
                    }

                    setUrlSpanWithReplacement(ssb, urlInText, expandedUrl, displayUrl);
                }

                for (MediaEntity mediaEntity : entityContainer.getMediaEntities()) {
                    kotlin.c.b.f.a((Object) mediaEntity, "me");
                    String urlInText = mediaEntity.getURL(); // textに含まれているURL(t.co/***形式)
                    String displayUrl = mediaEntity.getDisplayURL(); // 置換後に表示する文字列

                    // The media link is deleted when image URLs are not to be shown and
                    // photoSizePercent is above 0; otherwise it gets a span pointing at the https
                    // media URL.
                    if (!TPConfig.showImageUrl && TPConfig.photoSizePercent > 0) {
                        // media entity url(表示設定がないかぎり特に表示しない)
                        deleteEntityText(ssb, urlInText);
                    } else {
                        String expandedUrl = mediaEntity.getMediaURLHttps();
                        setUrlSpanWithReplacement(ssb, urlInText, expandedUrl, displayUrl);
                    }
                }
            }

            if (TPConfig.openUrlByTap) {
                // URLタップ用に行末に1文字のスペースを付け足す
                ssb.append(" ");
                if (trace != null) {
                    trace.a("  body: append space for url tap");
                }
            }

            // Any failure in emoji replacement or setText is caught, and textView then shows the
            // text as built so far.
            try {
                // 絵文字変換
                if (replaceHashtagDigitToEmoji) {
                    // Runs before the general emoji pass, and only when the caller asks; both
                    // passes use the same imageGetter.
                    HashtagEmojiFormatter.replaceHashtagEmojiToEmojiImageSpan(ssb, imageGetter);
                    if (trace != null) {
                        trace.a("  body: replace hashtag emoji");
                    }
                }

                if (TPConfig.showTwitterEmoji) {
                    EmojiFormatter.replaceEmojiToEmojiImageSpan(ssb, imageGetter);
                    if (trace != null) {
                        trace.a("  body: replace emoji");
                    }
                }

                textView.setLinkTextColor(ThemeColor.urlColor);
                textView.setText(ssb);
                if (trace != null) {
                    trace.a("  body: set text");
                }
            } catch (Throwable e) {
                h.a(e);
                textView.setText(ssb);
            }
        }
    }
}
