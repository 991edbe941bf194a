// Part of the Twitter stand-in server: the v2 endpoints the app calls through jp.takke.twitter4j-v2 1.4.3 (tweets lookup and create, home timeline, likes, bookmarks, quotes, users).
package com.fennoria.stubs.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.fennoria.stubs.twitter.Render.obj;

final class V2Api {

    private static final Pattern USER_SUB = Pattern.compile("^users/(\\d+)/(bookmarks|liked_tweets|timelines/reverse_chronological)(?:/(\\d+))?$");
    private static final Pattern TWEET_SUB = Pattern.compile("^tweets/(\\d+)/(liking_users|quote_tweets)$");

    private final Store store;

    V2Api(Store store) {
        this.store = store;
    }

    /** Handles a path below /2/ (without that prefix). Answers carry data, includes, meta and errors. */
    JsonElement handle(Req req, String path) {
        Store.User me = req.me;
        if (me == null) {
            throw new ApiException(401, 0, "Unauthorized");
        }
        String base = req.baseUrl();
        Matcher m = USER_SUB.matcher(path);
        if (m.matches()) {
            long userId = Long.parseLong(m.group(1));
            // Any user id other than the caller's is refused with 403, liked_tweets included,
            // whereas Twitter also serves another user's liked tweets.
            if (userId != me.id) {
                throw new ApiException(403, 0, "You are not permitted to access this resource for user " + userId + ".");
            }
            String what = m.group(2);
            if (what.equals("bookmarks")) {
                if (req.method.equals("POST")) {
                    Store.Tweet t = store.requireTweet(Long.parseLong(req.json.get("tweet_id").getAsString()), me);
                    store.bookmarks.computeIfAbsent(me.id, k -> new LinkedHashMap<>()).putIfAbsent(t.id, store.nextAction());
                    return obj("data", obj("bookmarked", true));
                }
                if (req.method.equals("DELETE") && m.group(3) != null) {
                    LinkedHashMap<Long, Long> mine = store.bookmarks.get(me.id);
                    if (mine != null) {
                        mine.remove(Long.parseLong(m.group(3)));
                    }
                    return obj("data", obj("bookmarked", false));
                }
                LinkedHashMap<Long, Long> order = store.bookmarks.getOrDefault(me.id, new LinkedHashMap<>());
                return tweetsPage(req, store.actedTweets(me, store.bookmarks, me.id), t -> order.get(t.id), 100, base);
            }
            if (what.equals("liked_tweets")) {
                LinkedHashMap<Long, Long> order = store.likes.getOrDefault(me.id, new LinkedHashMap<>());
                return tweetsPage(req, store.actedTweets(me, store.likes, me.id), t -> order.get(t.id), 100, base);
            }
            List<String> exclude = req.listParam("exclude");
            List<Store.Tweet> home = new ArrayList<>();
            for (Store.Tweet t : store.homeTimeline(me)) {
                if (!(exclude.contains("retweets") && t.isRetweet()) && !(exclude.contains("replies") && t.inReplyToStatusId > 0)) {
                    home.add(t);
                }
            }
            return tweetsPage(req, home, t -> t.id, 100, base);
        }
        m = TWEET_SUB.matcher(path);
        if (m.matches()) {
            Store.Tweet t = store.requireTweet(Long.parseLong(m.group(1)), me);
            if (m.group(2).equals("liking_users")) {
                List<Store.User> likers = new ArrayList<>();
                // Every liker comes back in one answer, with max_results and pagination_token
                // ignored and no next_token, while Twitter pages liking_users.
                for (long id : store.likers(t.id)) {
                    likers.add(store.user(id));
                }
                return users(likers, base);
            }
            List<String> exclude = req.listParam("exclude");
            List<Store.Tweet> quotes = new ArrayList<>();
            for (Store.Tweet q : store.quotesOf(t.id)) {
                if (store.visibleTweet(q.id, me) != null && !(exclude.contains("replies") && q.inReplyToStatusId > 0)) {
                    quotes.add(q);
                }
            }
            return tweetsPage(req, quotes, q -> q.id, 10, base);
        }
        switch (path) {
            case "tweets":
                if (req.method.equals("POST")) {
                    return createTweet(req, me);
                }
                return lookup(req, me, base);
            case "users/me":
                return obj("data", user(me, base));
            case "users/by": {
                List<Store.User> found = new ArrayList<>();
                JsonArray errors = new JsonArray();
                // Any number of usernames is looked up here, while Twitter rejects a request
                // naming more than 100.
                for (String name : req.listParam("usernames")) {
                    Store.User u = store.userByScreenName(name);
                    if (u == null) {
                        errors.add(notFound("user", "username", "usernames", name, "Could not find user with usernames: [" + name + "]."));
                    } else {
                        found.add(u);
                    }
                }
                JsonObject o = users(found, base);
                if (errors.size() > 0) {
                    o.add("errors", errors);
                }
                return o;
            }
            default:
                throw new ApiException(404, 0, "Not Found");
        }
    }

    private JsonObject createTweet(Req req, Store.User me) {
        JsonObject json = req.json;
        if (json == null) {
            throw new ApiException(400, 0, "The request body must be JSON.");
        }
        String text = json.has("text") ? json.get("text").getAsString() : null;
        long replyTo = -1;
        List<Long> exclude = new ArrayList<>();
        if (json.has("reply")) {
            JsonObject reply = json.getAsJsonObject("reply");
            replyTo = Long.parseLong(reply.get("in_reply_to_tweet_id").getAsString());
            if (reply.has("exclude_reply_user_ids")) {
                for (JsonElement e : reply.getAsJsonArray("exclude_reply_user_ids")) {
                    exclude.add(Long.parseLong(e.getAsString()));
                }
            }
        }
        long quoted = json.has("quote_tweet_id") ? Long.parseLong(json.get("quote_tweet_id").getAsString()) : -1;
        List<Long> mediaIds = new ArrayList<>();
        if (json.has("media")) {
            for (JsonElement e : json.getAsJsonObject("media").getAsJsonArray("media_ids")) {
                mediaIds.add(Long.parseLong(e.getAsString()));
            }
        }
        // v2 always fills in the reply mentions itself
        Store.Tweet t = store.post(me, text, replyTo, true, exclude, quoted, mediaIds, false, "");
        req.status = 201;
        return obj("data", obj("id", String.valueOf(t.id), "text", fullText(t, req.baseUrl()), "edit_history_tweet_ids", List.of(String.valueOf(t.id))));
    }

    private JsonObject lookup(Req req, Store.User me, String base) {
        List<Store.Tweet> found = new ArrayList<>();
        JsonArray errors = new JsonArray();
        // Any number of ids is looked up here, while Twitter rejects a request with more than 100
        // ids.
        for (String id : req.listParam("ids")) {
            Store.Tweet t = store.visibleTweet(Long.parseLong(id), me);
            if (t == null) {
                errors.add(notFound("tweet", "id", "ids", id, "Could not find tweet with ids: [" + id + "]."));
            } else {
                found.add(t);
            }
        }
        JsonObject o = tweets(found, base, me);
        if (errors.size() > 0) {
            o.add("errors", errors);
        }
        return o;
    }

    private static JsonObject notFound(String resourceType, String field, String parameter, String value, String detail) {
        return obj("value", value, "detail", detail, "title", "Not Found Error", "resource_type", resourceType,
                "parameter", parameter, "resource_id", value, "type", "https://api.twitter.com/2/problems/resource-not-found");
    }

    /** Pages a list by pagination_token (the key of the page's last item), since_id, until_id and max_results. */
    private JsonObject tweetsPage(Req req, List<Store.Tweet> all, ToLongFunction<Store.Tweet> key, int defaultMax, String base) {
        int max = Math.max(1, Math.min(req.intParam("max_results", defaultMax), 100));
        String token = req.param("pagination_token");
        long maxKey = token == null ? -1 : Long.parseLong(token, 36) - 1;
        long untilId = req.longParam("until_id", -1);
        long sinceId = req.longParam("since_id", -1);
        List<Store.Tweet> filtered = new ArrayList<>();
        for (Store.Tweet t : all) {
            if ((untilId <= 0 || t.id < untilId) && (sinceId <= 0 || t.id > sinceId)) {
                filtered.add(t);
            }
        }
        List<Store.Tweet> page = Render.page(filtered, key, -1, maxKey, max);
        JsonObject o = tweets(page, base, req.me);
        JsonObject meta = obj("result_count", page.size());
        if (!page.isEmpty()) {
            meta.addProperty("newest_id", String.valueOf(page.get(0).id));
            meta.addProperty("oldest_id", String.valueOf(page.get(page.size() - 1).id));
        }
        if (Render.hasMore(filtered, page, key, -1)) {
            meta.addProperty("next_token", Long.toString(key.applyAsLong(page.get(page.size() - 1)), 36));
        }
        o.add("meta", meta);
        return o;
    }

    // ---- rendering

    private String fullText(Store.Tweet t, String base) {
        Store.Tweet content = t.isRetweet() ? store.tweets.get(t.retweetOfId) : t;
        if (content.mediaIds.isEmpty()) {
            return t.text;
        }
        return t.text + " " + Render.mediaLink(base, store.user(content.userId), content, store.media.get(content.mediaIds.get(0)));
    }

    /** data plus includes with the authors, the referenced tweets, mentioned users and the media. */
    private JsonObject tweets(List<Store.Tweet> tweets, String base, Store.User viewer) {
        JsonArray data = new JsonArray();
        LinkedHashSet<Long> userIds = new LinkedHashSet<>();
        LinkedHashSet<Long> referenced = new LinkedHashSet<>();
        LinkedHashSet<Long> mediaIds = new LinkedHashSet<>();
        for (Store.Tweet t : tweets) {
            data.add(tweet(t, base, userIds, referenced, mediaIds, viewer));
        }
        JsonArray includedTweets = new JsonArray();
        for (long id : referenced) {
            Store.Tweet t = store.visibleTweet(id, viewer);
            if (t != null) {
                includedTweets.add(tweet(t, base, userIds, new LinkedHashSet<>(), mediaIds, viewer));
            }
        }
        JsonArray includedUsers = new JsonArray();
        for (long id : userIds) {
            includedUsers.add(user(store.user(id), base));
        }
        JsonArray includedMedia = new JsonArray();
        for (long id : mediaIds) {
            includedMedia.add(media(store.media.get(id), base));
        }
        JsonObject includes = new JsonObject();
        if (includedUsers.size() > 0) {
            includes.add("users", includedUsers);
        }
        if (includedTweets.size() > 0) {
            includes.add("tweets", includedTweets);
        }
        if (includedMedia.size() > 0) {
            includes.add("media", includedMedia);
        }
        // like Twitter, an empty result has no data at all
        JsonObject o = new JsonObject();
        if (data.size() > 0) {
            o.add("data", data);
        }
        if (includes.size() > 0) {
            o.add("includes", includes);
        }
        return o;
    }

    private JsonObject tweet(Store.Tweet t, String base, LinkedHashSet<Long> userIds, LinkedHashSet<Long> referenced,
                             LinkedHashSet<Long> mediaIds, Store.User viewer) {
        Store.Tweet content = t.isRetweet() ? store.tweets.get(t.retweetOfId) : t;
        userIds.add(t.userId);
        JsonArray refs = new JsonArray();
        if (t.isRetweet()) {
            refs.add(obj("type", "retweeted", "id", String.valueOf(t.retweetOfId)));
            referenced.add(t.retweetOfId);
        }
        if (t.inReplyToStatusId > 0) {
            refs.add(obj("type", "replied_to", "id", String.valueOf(t.inReplyToStatusId)));
            referenced.add(t.inReplyToStatusId);
        }
        if (t.quotedId > 0) {
            refs.add(obj("type", "quoted", "id", String.valueOf(t.quotedId)));
            referenced.add(t.quotedId);
        }
        JsonArray hashtags = new JsonArray();
        for (Render.Found f : Render.hashtagEntities(t.text)) {
            hashtags.add(obj("start", f.start, "end", f.end, "tag", f.value));
        }
        JsonArray mentions = new JsonArray();
        for (Render.Found f : Render.mentionEntities(store, t.text)) {
            Store.User u = store.userByScreenName(f.value);
            userIds.add(u.id);
            mentions.add(obj("start", f.start, "end", f.end, "username", u.screenName, "id", String.valueOf(u.id)));
        }
        JsonArray urls = new JsonArray();
        for (Render.Found f : Render.urlEntities(t.text)) {
            urls.add(obj("start", f.start, "end", f.end, "url", f.value, "expanded_url", f.value, "display_url", Render.displayUrl(f.value)));
        }
        List<String> mediaKeys = new ArrayList<>();
        if (!content.mediaIds.isEmpty()) {
            String link = Render.mediaLink(base, store.user(content.userId), content, store.media.get(content.mediaIds.get(0)));
            int start = Render.length(t.text) + 1;
            for (long id : content.mediaIds) {
                Store.Media m = store.media.get(id);
                mediaKeys.add(m.key());
                mediaIds.add(id);
                urls.add(obj("start", start, "end", start + Render.length(link), "url", link, "expanded_url", link,
                        "display_url", Render.displayUrl(link), "media_key", m.key()));
            }
        }
        JsonObject entities = new JsonObject();
        if (hashtags.size() > 0) {
            entities.add("hashtags", hashtags);
        }
        if (mentions.size() > 0) {
            entities.add("mentions", mentions);
        }
        if (urls.size() > 0) {
            entities.add("urls", urls);
        }
        // impression_count is always 0 and edits_remaining always 5 in this server, while Twitter
        // reports actual impressions and lowers edits_remaining after each edit.
        JsonObject o = obj(
                "id", String.valueOf(t.id),
                "text", fullText(t, base),
                "author_id", String.valueOf(t.userId),
                "created_at", Render.isoDate(t.createdAt),
                "conversation_id", String.valueOf(t.conversationId),
                "lang", Render.lang(content.text),
                "source", t.source,
                "possibly_sensitive", content.possiblySensitive,
                "edit_history_tweet_ids", List.of(String.valueOf(t.id)),
                "edit_controls", obj("edits_remaining", 5, "is_edit_eligible", !t.isRetweet(),
                        "editable_until", Render.isoDate(t.createdAt + 60 * 60 * 1000L)),
                "public_metrics", obj(
                        "retweet_count", store.retweetsOf(content.id).size(),
                        "reply_count", store.replyCount(content.id),
                        "like_count", store.likeCount(content.id),
                        "quote_count", store.quotesOf(content.id).size(),
                        "bookmark_count", bookmarkCount(content.id),
                        "impression_count", 0));
        if (t.inReplyToUserId > 0) {
            o.addProperty("in_reply_to_user_id", String.valueOf(t.inReplyToUserId));
        }
        if (refs.size() > 0) {
            o.add("referenced_tweets", refs);
        }
        if (!mediaKeys.isEmpty()) {
            o.add("attachments", obj("media_keys", mediaKeys));
        }
        if (entities.size() > 0) {
            o.add("entities", entities);
        }
        return o;
    }

    private int bookmarkCount(long tweetId) {
        int n = 0;
        for (Map<Long, Long> m : store.bookmarks.values()) {
            if (m.containsKey(tweetId)) {
                n++;
            }
        }
        return n;
    }

    private JsonObject media(Store.Media m, String base) {
        JsonObject o = obj("media_key", m.key(), "type", m.type(), "width", m.width, "height", m.height);
        if ("photo".equals(m.type())) {
            o.addProperty("url", Render.mediaUrl(base, m));
        } else {
            o.addProperty("preview_image_url", base + "/media/" + m.id + "_thumb.png");
            // A video here gets one variant with bit_rate 0, and below a duration_ms and
            // view_count of 0, while Twitter lists the video's actual encodings, length and views.
            o.add("variants", Render.arr(List.of(obj("bit_rate", 0, "content_type", m.mimeType, "url", Render.mediaUrl(base, m)))));
            if (m.isVideo()) {
                o.addProperty("duration_ms", 0);
                o.add("public_metrics", obj("view_count", 0));
            }
        }
        return o;
    }

    private JsonObject user(Store.User u, String base) {
        int tweets = 0;
        for (Store.Tweet t : store.tweets.values()) {
            if (!t.deleted && t.userId == u.id) {
                tweets++;
            }
        }
        int listed = 0;
        for (Store.TwList l : store.lists.values()) {
            if (!l.isPrivate && l.members.contains(u.id)) {
                listed++;
            }
        }
        // protected and verified are always false here, while Twitter reports each account's
        // actual settings.
        JsonObject o = obj(
                "id", String.valueOf(u.id),
                "name", u.name,
                "username", u.screenName,
                "created_at", Render.isoDate(u.createdAt),
                "description", u.description,
                "location", u.location,
                "url", u.url,
                "profile_image_url", Render.profileImageUrl(base, u, store),
                "protected", false,
                "verified", false,
                "public_metrics", obj(
                        "followers_count", store.followerIds(u.id).size(),
                        "following_count", store.followingIds(u.id).size(),
                        "tweet_count", tweets,
                        "listed_count", listed,
                        "like_count", store.likes.getOrDefault(u.id, new LinkedHashMap<>()).size()));
        if (!u.url.isEmpty()) {
            o.add("entities", obj("url", obj("urls", List.of(obj("start", 0, "end", Render.length(u.url), "url", u.url,
                    "expanded_url", u.url, "display_url", Render.displayUrl(u.url))))));
        }
        return o;
    }

    private JsonObject users(List<Store.User> users, String base) {
        JsonArray data = new JsonArray();
        for (Store.User u : users) {
            data.add(user(u, base));
        }
        // like Twitter, an empty result has no data at all
        JsonObject o = new JsonObject();
        if (data.size() > 0) {
            o.add("data", data);
        }
        o.add("meta", obj("result_count", data.size()));
        return o;
    }
}
