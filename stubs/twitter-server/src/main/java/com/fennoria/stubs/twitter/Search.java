// Part of the Twitter stand-in server: Twitter's search query language, matched against the stored tweets.
package com.fennoria.stubs.twitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Words (and "quoted phrases") must all appear in the text, case-insensitively; "a OR b" accepts
 * either; a leading "-" negates a term. Operators: from:, to:, @name, #tag, lang:, since:, until:
 * (YYYY-MM-DD or YYYY-MM-DD_HH:mm:ss_TZ), since_id:, max_id:, filter:/exclude: with media, images,
 * videos, links, replies, retweets, nativeretweets. "me" in from:/to: is the searching user.
 */
final class Search {

    private final Store store;
    private final Store.User viewer;
    /** Each clause is a list of alternatives; every clause must match. */
    private final List<List<String>> clauses = new ArrayList<>();

    Search(Store store, Store.User viewer, String query) {
        this.store = store;
        this.viewer = viewer;
        List<String> tokens = tokenize(query == null ? "" : query);
        boolean or = false;
        for (String token : tokens) {
            if (token.equals("OR")) {
                or = !clauses.isEmpty();
                continue;
            }
            if (or) {
                clauses.get(clauses.size() - 1).add(token);
                or = false;
            } else {
                List<String> clause = new ArrayList<>();
                clause.add(token);
                clauses.add(clause);
            }
        }
    }

    private static List<String> tokenize(String query) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                current.append(c);
            } else if (Character.isWhitespace(c) && !quoted) {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }

    List<Store.Tweet> run() {
        // Every stored tweet is searched, whatever its age, whereas Twitter's standard search only
        // reaches back about seven days.
        return store.select(viewer, this::matches);
    }

    boolean matches(Store.Tweet t) {
        for (List<String> clause : clauses) {
            boolean any = false;
            for (String term : clause) {
                boolean negated = term.startsWith("-") && term.length() > 1;
                boolean result = term(t, negated ? term.substring(1) : term);
                if (negated != result) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private boolean term(Store.Tweet t, String term) {
        Store.Tweet content = t.isRetweet() ? store.tweets.get(t.retweetOfId) : t;
        String lower = term.toLowerCase(Locale.ROOT);
        int colon = term.indexOf(':');
        if (colon > 0 && !term.startsWith("\"")) {
            String op = lower.substring(0, colon);
            String value = term.substring(colon + 1);
            switch (op) {
                case "from":
                    return t.userId == userId(value);
                case "to":
                    return t.inReplyToUserId == userId(value);
                case "lang":
                    return Render.lang(content.text).equalsIgnoreCase(value);
                case "since":
                    return t.createdAt >= date(value, false);
                case "until":
                    return t.createdAt < date(value, true);
                case "since_id":
                    return t.id > parseLong(value);
                case "max_id":
                    return t.id <= parseLong(value);
                case "filter":
                    return filter(t, content, value.toLowerCase(Locale.ROOT));
                case "exclude":
                    return !filter(t, content, value.toLowerCase(Locale.ROOT));
                // Operators Twitter knows but this switch lacks, such as min_faves: or url:, fall
                // through and are matched as plain text, colon included, so they rarely match.
                default:
                    break;
            }
        }
        String text = content.text.toLowerCase(Locale.ROOT);
        if (lower.startsWith("@") && lower.length() > 1) {
            long id = userId(lower.substring(1));
            return t.inReplyToUserId == id || store.mentionedUserIds(content.text).contains(id);
        }
        if (lower.startsWith("\"") && lower.endsWith("\"") && lower.length() >= 2) {
            lower = lower.substring(1, lower.length() - 1);
        }
        if (lower.startsWith("#")) {
            return Render.hashtags(content.text).stream().anyMatch(h -> ("#" + h).equalsIgnoreCase(term));
        }
        return text.contains(lower);
    }

    private boolean filter(Store.Tweet t, Store.Tweet content, String kind) {
        switch (kind) {
            case "media":
                return !content.mediaIds.isEmpty();
            case "images":
                return content.mediaIds.stream().anyMatch(id -> "photo".equals(store.media.get(id).type()));
            case "videos":
            case "native_video":
                return content.mediaIds.stream().anyMatch(id -> !"photo".equals(store.media.get(id).type()));
            case "links":
                return content.text.contains("http://") || content.text.contains("https://");
            case "replies":
                return t.inReplyToStatusId > 0;
            case "retweets":
            case "nativeretweets":
                return t.isRetweet();
            case "quote":
                return t.quotedId > 0;
            // Other kinds that Twitter's search accepts, such as verified or safe, match nothing
            // here, so filter: with them finds no tweets and exclude: with them keeps every tweet.
            default:
                return false;
        }
    }

    private long userId(String name) {
        if (name.equalsIgnoreCase("me") && viewer != null) {
            return viewer.id;
        }
        Store.User u = store.userByScreenName(name);
        return u == null ? Long.MIN_VALUE : u.id;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    /** Start of the day in UTC, or the exact time with _HH:mm:ss_TZ; until: takes tweets before it. */
    private static long date(String value, boolean until) {
        try {
            if (value.length() > 10) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss_z", Locale.US);
                return f.parse(value).getTime();
            }
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(value).getTime();
        } catch (ParseException e) {
            return until ? Long.MAX_VALUE : Long.MIN_VALUE;
        }
    }
}
