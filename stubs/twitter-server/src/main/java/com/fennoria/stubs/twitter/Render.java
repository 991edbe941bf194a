// Part of the Twitter stand-in server: JSON building and what the three APIs share (dates, entities found in text, language guess, media URLs, paging).
package com.fennoria.stubs.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Render {

    private static final Pattern HASHTAG = Pattern.compile("(?<![\\p{L}\\p{N}_&])[#＃]([\\p{L}\\p{N}_]*[\\p{L}_][\\p{L}\\p{N}_]*)");
    private static final Pattern URL = Pattern.compile("https?://[^\\s\u3000]+");
    private static final Pattern MENTION = Pattern.compile("(?<![A-Za-z0-9_])@([A-Za-z0-9_]{1,15})");

    private Render() {
    }

    // ---- JSON

    /** An object from key/value pairs; values may be null, String, Number, Boolean, JsonElement or a Collection. */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            o.add((String) keyValues[i], value(keyValues[i + 1]));
        }
        return o;
    }

    static JsonArray arr(Collection<?> values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            a.add(value(v));
        }
        return a;
    }

    static JsonElement value(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        }
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        if (v instanceof String) {
            return new JsonPrimitive((String) v);
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        if (v instanceof Collection) {
            return arr((Collection<?>) v);
        }
        if (v instanceof int[]) {
            JsonArray a = new JsonArray();
            for (int x : (int[]) v) {
                a.add(x);
            }
            return a;
        }
        throw new IllegalArgumentException("not a JSON value: " + v.getClass());
    }

    // ---- dates

    /** v1.1 and GraphQL legacy form: "Wed Oct 10 20:19:24 +0000 2018". */
    static String twitterDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** v2 form: "2018-10-10T20:19:24.000Z". */
    static String isoDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // ---- text

    static final class Found {
        final int start;
        final int end;
        final String value;

        Found(int start, int end, String value) {
            this.start = start;
            this.end = end;
            this.value = value;
        }
    }

    private static List<Found> find(Pattern pattern, String text, int group) {
        List<Found> result = new ArrayList<>();
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            // Twitter counts entity indices in code points
            result.add(new Found(text.codePointCount(0, m.start()), text.codePointCount(0, m.end()), m.group(group)));
        }
        return result;
    }

    static List<Found> hashtagEntities(String text) {
        return find(HASHTAG, text, 1);
    }

    static List<String> hashtags(String text) {
        List<String> result = new ArrayList<>();
        for (Found f : hashtagEntities(text)) {
            result.add(f.value);
        }
        return result;
    }

    static List<Found> urlEntities(String text) {
        return find(URL, text, 0);
    }

    /** Mentions of existing users only. */
    static List<Found> mentionEntities(Store store, String text) {
        List<Found> result = new ArrayList<>();
        for (Found f : find(MENTION, text, 1)) {
            if (store.userByScreenName(f.value) != null) {
                result.add(f);
            }
        }
        return result;
    }

    static String displayUrl(String url) {
        String s = url.replaceFirst("^https?://(www\\.)?", "");
        return s.length() > 26 ? s.substring(0, 25) + "…" : s;
    }

    static int length(String text) {
        return text.codePointCount(0, text.length());
    }

    /** A rough guess from the scripts used: kana means Japanese, Hangul Korean, other CJK Chinese, Latin letters English. */
    static String lang(String text) {
        String body = text.replaceAll("https?://\\S+", "").replaceAll("[@#][\\p{L}\\p{N}_]+", "");
        boolean latin = false;
        boolean han = false;
        for (int i = 0; i < body.length(); ) {
            int cp = body.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA) {
                return "ja";
            }
            if (script == Character.UnicodeScript.HANGUL) {
                return "ko";
            }
            if (script == Character.UnicodeScript.HAN) {
                han = true;
            }
            if (script == Character.UnicodeScript.LATIN) {
                latin = true;
            }
            i += Character.charCount(cp);
        }
        return han ? "zh" : latin ? "en" : "und";
    }

    // ---- media

    static String mediaUrl(String base, Store.Media m) {
        return base + "/media/" + m.id + "." + m.extension();
    }

    /** The link put at the end of a tweet's text for its media, as Twitter does. */
    static String mediaLink(String base, Store.User author, Store.Tweet t, Store.Media first) {
        return base + "/" + author.screenName + "/status/" + t.id + "/" + ("photo".equals(first.type()) ? "photo" : "video") + "/1";
    }

    /**
     * Twitter's form ".../name_normal.ext": twitter4j makes the other sizes by replacing "_normal"
     * (with "_bigger", "_mini", "_400x400" or nothing), so every name under the folder serves the image.
     */
    static String profileImageUrl(String base, Store.User u, Store store) {
        Store.Media m = u.profileImageMediaId > 0 ? store.media.get(u.profileImageMediaId) : null;
        return m == null ? base + "/profile_images/default/default_normal.png" : base + "/profile_images/" + m.id + "/image_normal." + m.extension();
    }

    /** twitter4j appends a size ("/web", "/mobile_retina", ...) to this URL; every size serves the image. */
    static String bannerUrl(String base, Store.User u) {
        return u.bannerMediaId > 0 ? base + "/profile_banners/" + u.id + "/" + u.bannerMediaId : null;
    }

    // ---- paging

    /**
     * Items newest first, keyed by a number that falls along the list; keeps those with
     * sinceKey &lt; key &lt;= maxKey (either may be absent) and returns at most count of them.
     */
    static <T> List<T> page(List<T> items, ToLongFunction<T> key, long sinceKey, long maxKey, int count) {
        List<T> result = new ArrayList<>();
        for (T item : items) {
            long k = key.applyAsLong(item);
            if (sinceKey > 0 && k <= sinceKey) {
                continue;
            }
            if (maxKey > 0 && k > maxKey) {
                continue;
            }
            if (result.size() >= count) {
                break;
            }
            result.add(item);
        }
        return result;
    }

    /** Whether the list holds an item after the last one of the page (same filter as page()). */
    static <T> boolean hasMore(List<T> items, List<T> page, ToLongFunction<T> key, long sinceKey) {
        if (page.isEmpty()) {
            return false;
        }
        long last = key.applyAsLong(page.get(page.size() - 1));
        for (T item : items) {
            long k = key.applyAsLong(item);
            if (k < last && (sinceKey <= 0 || k > sinceKey)) {
                return true;
            }
        }
        return false;
    }
}
