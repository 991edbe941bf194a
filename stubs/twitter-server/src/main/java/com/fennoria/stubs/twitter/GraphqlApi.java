// Part of the Twitter stand-in server: the web GraphQL operations the app's TwitterGraphqlImpl is called for (HomeLatestTimeline, UserTweetsAndReplies, Likes, Bookmarks, ListLatestTweetsTimeline, TweetDetail, SearchTimeline, UserByRestId, UserByScreenName), in the timeline shape GraphqlTweetsParser reads.
package com.fennoria.stubs.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import static com.fennoria.stubs.twitter.Render.obj;

/**
 * A tweet is {"__typename":"Tweet","rest_id","core":{"user_results":{"result":user}},"legacy":{...},
 * "edit_control", "views", "source", "quoted_status_result"}; legacy holds the v1.1 status fields
 * (full_text, entities, counts, viewer flags, in_reply_to_*) and, for a retweet,
 * "retweeted_status_result". A user is {"__typename":"User","rest_id","legacy":{v1.1 user fields and
 * the relationship flags following, followed_by, blocking, blocked_by, can_dm}}.
 */
final class GraphqlApi {

    private final Store store;
    private final V1Api v1;

    GraphqlApi(Store store, V1Api v1) {
        this.store = store;
        this.v1 = v1;
    }

    /** Handles /i/api/graphql/{queryId}/{operationName}; the operation name selects the query. */
    JsonElement handle(Req req, String operation) {
        Store.User me = req.me;
        if (me == null) {
            throw new ApiException(401, 32, "Could not authenticate you.");
        }
        JsonObject variables = req.param("variables") == null ? new JsonObject()
                : JsonParser.parseString(req.param("variables")).getAsJsonObject();
        String base = req.baseUrl();
        switch (operation) {
            case "UserByRestId": {
                Store.User u = store.user(Long.parseLong(string(variables, "userId")));
                if (u == null) {
                    return obj("data", new JsonObject());
                }
                return obj("data", obj("user", obj("result", userResult(u, me, base))));
            }
            case "UserTweetsAndReplies": {
                Store.User u = store.user(Long.parseLong(string(variables, "userId")));
                if (u == null) {
                    throw ApiException.noUser();
                }
                JsonObject timeline = timeline(store.userTimeline(me, u, true, false), variables, me, base);
                return obj("data", obj("user", obj("result", obj("__typename", "User", "timeline_v2", obj("timeline", timeline)))));
            }
            case "UserByScreenName": {
                Store.User u = store.userByScreenName(string(variables, "screen_name"));
                if (u == null) {
                    return obj("data", new JsonObject());
                }
                return obj("data", obj("user", obj("result", userResult(u, me, base))));
            }
            case "HomeLatestTimeline":
                return obj("data", obj("home", obj("home_timeline_urt", timeline(store.homeTimeline(me), variables, me, base))));
            case "Likes": {
                Store.User u = store.user(Long.parseLong(string(variables, "userId")));
                if (u == null) {
                    throw ApiException.noUser();
                }
                JsonObject timeline = timeline(store.actedTweets(me, store.likes, u.id), variables, me, base);
                return obj("data", obj("user", obj("result", obj("__typename", "User", "timeline_v2", obj("timeline", timeline)))));
            }
            case "Bookmarks":
                return obj("data", obj("bookmark_timeline_v2", obj("timeline", timeline(store.actedTweets(me, store.bookmarks, me.id), variables, me, base))));
            case "ListLatestTweetsTimeline": {
                Store.TwList list = store.requireList(Long.parseLong(string(variables, "listId")), me);
                return obj("data", obj("list", obj("tweets_timeline", obj("timeline", timeline(store.listTimeline(me, list, true), variables, me, base)))));
            }
            case "TweetDetail": {
                // the focal tweet's conversation: its tweets the viewer may see, the page's cursor
                // going down the thread as in the other timelines
                Store.Tweet focal = store.visibleTweet(Long.parseLong(string(variables, "focalTweetId")), me);
                if (focal == null) {
                    throw new ApiException(404, 144, "No status found with that ID.");
                }
                // The conversation comes back as one flat page of tweets, newest first, with the
                // same cursors as the other timelines. Twitter instead groups the replies around
                // the focal tweet into threaded conversation entries.
                List<Store.Tweet> thread = store.select(me, t -> !t.isRetweet() && t.conversationId == focal.conversationId);
                return obj("data", obj("threaded_conversation_with_injections_v2", timeline(thread, variables, me, base)));
            }
            case "SearchTimeline": {
                List<Store.Tweet> found = new Search(store, me, string(variables, "rawQuery")).run();
                return obj("data", obj("search_by_raw_query", obj("search_timeline", obj("timeline", timeline(found, variables, me, base)))));
            }
            default:
                throw new ApiException(404, 0, "Query not found: " + operation);
        }
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            throw ApiException.missing(key);
        }
        return e.getAsString();
    }

    /**
     * One page of count tweets after the cursor (newest first), with a Top cursor and, when more
     * tweets follow, a Bottom cursor whose value continues below the last one.
     */
    private JsonObject timeline(List<Store.Tweet> all, JsonObject variables, Store.User viewer, String base) {
        int count = variables.has("count") ? Math.max(1, Math.min(variables.get("count").getAsInt(), 100)) : 20;
        long maxId = -1;
        if (variables.has("cursor") && !variables.get("cursor").isJsonNull()) {
            // Cursor values here are Base64 of "cursor:" followed by a tweet id, and one that
            // doesn't decode that way gives 400 "Invalid cursor."; Twitter's cursors are opaque
            // strings with no such form.
            maxId = decodeCursor(variables.get("cursor").getAsString()) - 1;
        }
        List<Store.Tweet> page = Render.page(all, t -> t.id, -1, maxId, count);
        JsonArray entries = new JsonArray();
        for (Store.Tweet t : page) {
            entries.add(obj(
                    "entryId", "tweet-" + t.id,
                    "sortIndex", String.valueOf(t.id),
                    "content", obj(
                            "entryType", "TimelineTimelineItem",
                            "__typename", "TimelineTimelineItem",
                            "itemContent", obj(
                                    "itemType", "TimelineTweet",
                                    "__typename", "TimelineTweet",
                                    "tweet_results", obj("result", tweetResult(t, viewer, base, true)),
                                    "tweetDisplayType", "Tweet"))));
        }
        if (!page.isEmpty()) {
            entries.add(cursor("Top", page.get(0).id + 1));
        }
        if (Render.hasMore(all, page, t -> t.id, -1)) {
            entries.add(cursor("Bottom", page.get(page.size() - 1).id));
        }
        JsonArray instructions = new JsonArray();
        instructions.add(obj("type", "TimelineAddEntries", "entries", entries));
        return obj("instructions", instructions);
    }

    private static JsonObject cursor(String type, long below) {
        String value = Base64.getEncoder().encodeToString(("cursor:" + below).getBytes(StandardCharsets.UTF_8));
        return obj("entryId", "cursor-" + type.toLowerCase(java.util.Locale.ROOT) + "-" + below,
                "sortIndex", String.valueOf(below),
                "content", obj("entryType", "TimelineTimelineCursor", "__typename", "TimelineTimelineCursor",
                        "value", value, "cursorType", type));
    }

    private static long decodeCursor(String value) {
        try {
            String s = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            return Long.parseLong(s.substring("cursor:".length()));
        } catch (RuntimeException e) {
            throw new ApiException(400, 0, "Invalid cursor.");
        }
    }

    JsonObject tweetResult(Store.Tweet t, Store.User viewer, String base, boolean withQuoted) {
        Store.Tweet content = t.isRetweet() ? store.tweets.get(t.retweetOfId) : t;
        JsonObject legacy = v1.status(t, viewer, base, true);
        for (String key : new String[]{"id", "user", "retweeted_status", "quoted_status", "current_user_retweet",
                "in_reply_to_status_id", "in_reply_to_user_id", "quoted_status_id", "geo", "coordinates", "place", "contributors", "truncated"}) {
            legacy.remove(key);
        }
        legacy.addProperty("user_id_str", String.valueOf(t.userId));
        legacy.addProperty("conversation_id_str", String.valueOf(t.conversationId));
        legacy.addProperty("reply_count", store.replyCount(content.id));
        legacy.addProperty("quote_count", store.quotesOf(content.id).size());
        int bookmarkCount = 0;
        for (java.util.Map<Long, Long> m : store.bookmarks.values()) {
            if (m.containsKey(content.id)) {
                bookmarkCount++;
            }
        }
        legacy.addProperty("bookmark_count", bookmarkCount);
        legacy.addProperty("bookmarked", viewer != null && store.isBookmarked(viewer.id, content.id));
        if (t.isRetweet()) {
            legacy.add("retweeted_status_result", obj("result", tweetResult(content, viewer, base, withQuoted)));
        }
        JsonObject result = obj(
                "__typename", "Tweet",
                "rest_id", String.valueOf(t.id),
                "core", obj("user_results", obj("result", userResult(store.user(t.userId), viewer, base))),
                "edit_control", obj("edit_tweet_ids", List.of(String.valueOf(t.id)),
                        "editable_until_msecs", String.valueOf(t.createdAt + 60 * 60 * 1000L),
                        "is_edit_eligible", !t.isRetweet(), "edits_remaining", "5"),
                "is_translatable", false,
                "views", obj("state", "Enabled"),
                "source", t.source,
                "legacy", legacy);
        if (!t.isRetweet() && t.quotedId > 0 && withQuoted) {
            Store.Tweet quoted = store.visibleTweet(t.quotedId, viewer);
            if (quoted != null) {
                result.add("quoted_status_result", obj("result", tweetResult(quoted, viewer, base, false)));
            }
        }
        return result;
    }

    JsonObject userResult(Store.User u, Store.User viewer, String base) {
        JsonObject legacy = v1.user(u, viewer, base, false);
        legacy.remove("id");
        legacy.remove("id_str");
        legacy.addProperty("followed_by", viewer != null && store.isFollowing(u.id, viewer.id));
        legacy.addProperty("blocking", viewer != null && store.isBlocking(viewer.id, u.id));
        legacy.addProperty("blocked_by", viewer != null && store.isBlocking(u.id, viewer.id));
        // Muting is always false here, whatever the account's settings, and pinned_tweet_ids_str
        // below is always empty, while Twitter reports the viewer's actual mute and the user's
        // pinned tweet.
        legacy.addProperty("muting", false);
        legacy.addProperty("can_dm", viewer != null && !store.isBlocking(u.id, viewer.id));
        int mediaCount = 0;
        for (Store.Tweet t : store.tweets.values()) {
            if (!t.deleted && t.userId == u.id && !t.mediaIds.isEmpty()) {
                mediaCount++;
            }
        }
        legacy.addProperty("media_count", mediaCount);
        legacy.addProperty("normal_followers_count", legacy.get("followers_count").getAsInt());
        legacy.addProperty("fast_followers_count", 0);
        legacy.add("pinned_tweet_ids_str", new JsonArray());
        return obj(
                "__typename", "User",
                "id", Base64.getEncoder().encodeToString(("User:" + u.id).getBytes(StandardCharsets.UTF_8)),
                "rest_id", String.valueOf(u.id),
                "is_blue_verified", false,
                "profile_image_shape", "Circle",
                "legacy", legacy);
    }
}
