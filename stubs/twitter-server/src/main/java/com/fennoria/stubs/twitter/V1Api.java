// Part of the Twitter stand-in server: the v1.1 REST endpoints the app calls through twitter4j-core 4.0.7, answering in the JSON twitter4j parses.
package com.fennoria.stubs.twitter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.fennoria.stubs.twitter.Render.arr;
import static com.fennoria.stubs.twitter.Render.obj;

final class V1Api {

    private static final Pattern ID_PATH = Pattern.compile("^(.*)/(\\d+)\\.json$");

    private final Store store;

    V1Api(Store store) {
        this.store = store;
    }

    /** Handles a path below /1.1/ (without that prefix); returns the JSON answer. */
    JsonElement handle(Req req, String path) {
        Store.User me = req.me;
        if (me == null) {
            throw ApiException.unauthorized();
        }
        String base = req.baseUrl();
        boolean extended = "extended".equals(req.param("tweet_mode"));
        Matcher m = ID_PATH.matcher(path);
        if (m.matches()) {
            long id = Long.parseLong(m.group(2));
            switch (m.group(1)) {
                case "statuses/show":
                    return status(store.requireTweet(id, me), me, base, extended);
                case "statuses/destroy":
                    return status(store.delete(me, id), me, base, extended);
                case "statuses/retweet":
                    return status(store.retweet(me, id), me, base, extended);
                case "statuses/unretweet":
                    return status(store.unretweet(me, id), me, base, extended);
                case "statuses/retweets": {
                    Store.Tweet t = store.requireTweet(id, me);
                    List<Store.Tweet> rts = store.retweetsOf(t.isRetweet() ? t.retweetOfId : t.id);
                    return statuses(rts.subList(0, Math.min(rts.size(), Math.min(req.intParam("count", 100), 100))), me, base, extended);
                }
                case "saved_searches/destroy": {
                    Store.SavedSearch s = store.savedSearches.get(id);
                    if (s == null || s.userId != me.id) {
                        throw ApiException.notFound();
                    }
                    store.savedSearches.remove(id);
                    return savedSearch(s);
                }
                default:
                    throw ApiException.notFound();
            }
        }
        switch (path) {
            // ---- timelines and tweets
            case "statuses/home_timeline.json":
                return timeline(req, store.homeTimeline(me), 20);
            case "statuses/mentions_timeline.json":
                return timeline(req, store.mentionsTimeline(me), 20);
            case "statuses/user_timeline.json": {
                Store.User target = userParam(req, me);
                return timeline(req, store.userTimeline(me, target, req.boolParam("include_rts", true), req.boolParam("exclude_replies", false)), 20);
            }
            case "statuses/retweets_of_me.json":
                return timeline(req, store.retweetsOfMe(me), 20);
            case "statuses/show.json":
                return status(store.requireTweet(req.longParam("id", -1), me), me, base, extended);
            case "statuses/lookup.json": {
                List<Store.Tweet> found = new ArrayList<>();
                for (String id : req.listParam("id")) {
                    Store.Tweet t = store.visibleTweet(Long.parseLong(id), me);
                    if (t != null) {
                        found.add(t);
                    }
                }
                return statuses(found, me, base, extended);
            }
            case "statuses/update.json": {
                List<Long> mediaIds = new ArrayList<>();
                for (String id : req.listParam("media_ids")) {
                    mediaIds.add(Long.parseLong(id));
                }
                List<Long> exclude = new ArrayList<>();
                for (String id : req.listParam("exclude_reply_user_ids")) {
                    exclude.add(Long.parseLong(id));
                }
                Store.Tweet t = store.post(me, req.param("status"), req.longParam("in_reply_to_status_id", -1),
                        req.boolParam("auto_populate_reply_metadata", false), exclude,
                        quotedIdFromUrl(req.param("attachment_url")), mediaIds, req.boolParam("possibly_sensitive", false), "");
                return status(t, me, base, extended);
            }
            case "search/tweets.json":
                return search(req, me);

            // ---- likes
            case "favorites/list.json": {
                Store.User target = userParam(req, me);
                return timeline(req, store.actedTweets(me, store.likes, target.id), 20);
            }
            case "favorites/create.json":
                return status(store.like(me, req.longParam("id", -1)), me, base, extended);
            case "favorites/destroy.json":
                return status(store.unlike(me, req.longParam("id", -1)), me, base, extended);

            // ---- direct messages
            case "direct_messages/events/list.json":
                return dmList(req, me);
            case "direct_messages/events/show.json": {
                Store.Dm dm = requireDm(req, me);
                return obj("event", dmEvent(dm, base));
            }
            case "direct_messages/events/destroy.json": {
                Store.Dm dm = requireDm(req, me);
                dm.hiddenFor.add(me.id);
                return null;
            }
            case "direct_messages/events/new.json":
                return obj("event", dmEvent(sendDm(req, me), base));

            // ---- follows and blocks
            case "friendships/no_retweets/ids.json":
                return arr(new ArrayList<>(store.noRetweets.getOrDefault(me.id, new java.util.HashSet<>())));
            case "friends/ids.json":
                return ids(req, store.followingIds(userParam(req, me).id));
            case "followers/ids.json":
                return ids(req, store.followerIds(userParam(req, me).id));
            case "friends/list.json":
                return userCursorList(req, store.followingIds(userParam(req, me).id), me);
            case "followers/list.json":
                return userCursorList(req, store.followerIds(userParam(req, me).id), me);
            case "friendships/create.json": {
                Store.User target = requireUser(req, "user_id", "screen_name");
                store.follow(me.id, target.id);
                if (req.boolParam("follow", false)) {
                    store.notifications.computeIfAbsent(me.id, k -> new java.util.HashSet<>()).add(target.id);
                }
                return user(target, me, base, false);
            }
            case "friendships/destroy.json": {
                Store.User target = requireUser(req, "user_id", "screen_name");
                store.unfollow(me.id, target.id);
                return user(target, me, base, false);
            }
            case "friendships/update.json": {
                Store.User target = requireUser(req, "user_id", "screen_name");
                if (!store.isFollowing(me.id, target.id)) {
                    throw new ApiException(403, 0, "You are not following this user.");
                }
                if (req.param("retweets") != null) {
                    if (req.boolParam("retweets", true)) {
                        store.noRetweets.getOrDefault(me.id, new java.util.HashSet<>()).remove(target.id);
                    } else {
                        store.noRetweets.computeIfAbsent(me.id, k -> new java.util.HashSet<>()).add(target.id);
                    }
                }
                if (req.param("device") != null) {
                    if (req.boolParam("device", false)) {
                        store.notifications.computeIfAbsent(me.id, k -> new java.util.HashSet<>()).add(target.id);
                    } else {
                        store.notifications.getOrDefault(me.id, new java.util.HashSet<>()).remove(target.id);
                    }
                }
                return relationship(me, target);
            }
            case "friendships/show.json": {
                Store.User source = req.param("source_id") != null || req.param("source_screen_name") != null
                        ? requireUser(req, "source_id", "source_screen_name") : me;
                Store.User target = requireUser(req, "target_id", "target_screen_name");
                return relationship(source, target);
            }
            case "blocks/ids.json":
                return ids(req, store.blockingIds(me.id));
            case "blocks/list.json":
                return userCursorList(req, store.blockingIds(me.id), me);
            case "blocks/create.json": {
                Store.User target = requireUser(req, "user_id", "screen_name");
                store.block(me.id, target.id);
                return user(target, me, base, false);
            }
            case "blocks/destroy.json": {
                Store.User target = requireUser(req, "user_id", "screen_name");
                store.unblock(me.id, target.id);
                return user(target, me, base, false);
            }
            case "users/report_spam.json": {
                Store.User target = requireUser(req, "user_id", "screen_name");
                if (req.boolParam("perform_block", true)) {
                    store.block(me.id, target.id);
                }
                return user(target, me, base, false);
            }

            // ---- users and the account
            case "users/show.json":
                return user(requireUser(req, "user_id", "screen_name"), me, base, !req.boolParam("skip_status", false));
            case "users/lookup.json": {
                List<Store.User> found = new ArrayList<>();
                for (String id : req.listParam("user_id")) {
                    Store.User u = store.user(Long.parseLong(id));
                    if (u != null && !found.contains(u)) {
                        found.add(u);
                    }
                }
                for (String name : req.listParam("screen_name")) {
                    Store.User u = store.userByScreenName(name);
                    if (u != null && !found.contains(u)) {
                        found.add(u);
                    }
                }
                if (found.isEmpty()) {
                    throw new ApiException(404, 17, "No user matches for specified terms.");
                }
                return users(found, me, base, true);
            }
            case "users/search.json": {
                String q = req.param("q");
                if (q == null || q.trim().isEmpty()) {
                    throw ApiException.missing("q");
                }
                int count = Math.min(req.intParam("count", 20), 20);
                int page = Math.max(req.intParam("page", 1), 1);
                List<Store.User> found = store.searchUsers(q);
                int from = Math.min(found.size(), (page - 1) * count);
                return users(found.subList(from, Math.min(found.size(), from + count)), me, base, true);
            }
            case "account/verify_credentials.json":
                return user(me, me, base, !req.boolParam("skip_status", false));
            case "account/update_profile.json":
                if (req.param("name") != null) {
                    me.name = req.param("name");
                }
                if (req.param("url") != null) {
                    me.url = req.param("url");
                }
                if (req.param("location") != null) {
                    me.location = req.param("location");
                }
                if (req.param("description") != null) {
                    me.description = req.param("description");
                }
                return user(me, me, base, true);
            case "account/update_profile_image.json":
                me.profileImageMediaId = MediaApi.storeImage(store, me, req, "image").id;
                return user(me, me, base, true);
            case "account/update_profile_banner.json":
                me.bannerMediaId = MediaApi.storeImage(store, me, req, "banner").id;
                return null;
            case "account/remove_profile_banner.json":
                me.bannerMediaId = -1;
                return null;

            // ---- lists
            case "lists/list.json": {
                Store.User target = userParam(req, me);
                List<Store.TwList> result = store.listsVisibleTo(me, l -> l.ownerId == target.id || l.subscribers.contains(target.id));
                // reverse only sorts the lists by ascending id in this stub. On Twitter,
                // reverse=true puts the user's own lists first.
                if (req.boolParam("reverse", false)) {
                    result.sort(Comparator.comparingLong((Store.TwList l) -> l.id));
                }
                return userLists(result, me, base);
            }
            case "lists/ownerships.json": {
                Store.User target = userParam(req, me);
                return listCursorList(req, store.listsVisibleTo(me, l -> l.ownerId == target.id), me, base);
            }
            case "lists/subscriptions.json": {
                Store.User target = userParam(req, me);
                return listCursorList(req, store.listsVisibleTo(me, l -> l.subscribers.contains(target.id)), me, base);
            }
            case "lists/memberships.json": {
                Store.User target = userParam(req, me);
                boolean ownedOnly = req.boolParam("filter_to_owned_lists", false);
                return listCursorList(req, store.listsVisibleTo(me, l -> l.members.contains(target.id) && (!ownedOnly || l.ownerId == me.id)), me, base);
            }
            case "lists/show.json":
                return userList(listParam(req, me), me, base);
            case "lists/statuses.json":
                return timeline(req, store.listTimeline(me, listParam(req, me), req.boolParam("include_rts", true)), 20);
            case "lists/members.json":
                return userCursorList(req, new ArrayList<>(listParam(req, me).members), me);
            case "lists/subscribers.json":
                return userCursorList(req, new ArrayList<>(listParam(req, me).subscribers), me);
            case "lists/create.json": {
                String name = req.param("name");
                if (name == null || name.trim().isEmpty()) {
                    throw ApiException.missing("name");
                }
                Store.TwList list = new Store.TwList(store.nextId(), me.id, name, System.currentTimeMillis());
                list.isPrivate = "private".equals(req.param("mode"));
                list.description = req.param("description", "");
                store.lists.put(list.id, list);
                return userList(list, me, base);
            }
            case "lists/update.json": {
                Store.TwList list = store.requireOwnList(listParam(req, me).id, me);
                if (req.param("name") != null) {
                    list.name = req.param("name");
                }
                if (req.param("mode") != null) {
                    list.isPrivate = "private".equals(req.param("mode"));
                }
                if (req.param("description") != null) {
                    list.description = req.param("description");
                }
                return userList(list, me, base);
            }
            case "lists/destroy.json": {
                Store.TwList list = store.requireOwnList(listParam(req, me).id, me);
                store.lists.remove(list.id);
                return userList(list, me, base);
            }
            case "lists/members/create.json": {
                Store.TwList list = store.requireOwnList(listParam(req, me).id, me);
                list.members.add(requireUser(req, "user_id", "screen_name").id);
                return userList(list, me, base);
            }
            case "lists/members/destroy.json": {
                Store.TwList list = store.requireOwnList(listParam(req, me).id, me);
                list.members.remove(requireUser(req, "user_id", "screen_name").id);
                return userList(list, me, base);
            }
            case "lists/subscribers/create.json": {
                Store.TwList list = listParam(req, me);
                list.subscribers.add(me.id);
                return userList(list, me, base);
            }
            case "lists/subscribers/destroy.json": {
                Store.TwList list = listParam(req, me);
                list.subscribers.remove(me.id);
                return userList(list, me, base);
            }

            // ---- saved searches
            case "saved_searches/list.json": {
                JsonArray a = new JsonArray();
                for (Store.SavedSearch s : store.savedSearches.values()) {
                    if (s.userId == me.id) {
                        a.add(savedSearch(s));
                    }
                }
                return a;
            }
            case "saved_searches/create.json": {
                String query = req.param("query");
                if (query == null || query.trim().isEmpty()) {
                    throw ApiException.missing("query");
                }
                for (Store.SavedSearch s : store.savedSearches.values()) {
                    if (s.userId == me.id && s.query.equals(query)) {
                        return savedSearch(s);
                    }
                }
                Store.SavedSearch s = new Store.SavedSearch(store.nextId(), me.id, query, System.currentTimeMillis());
                store.savedSearches.put(s.id, s);
                return savedSearch(s);
            }

            // ---- trends
            case "trends/available.json": {
                JsonArray a = new JsonArray();
                for (Store.Place p : store.places) {
                    a.add(location(p, base));
                }
                return a;
            }
            case "trends/closest.json": {
                double lat = Double.parseDouble(req.param("lat", "0"));
                // A missing lat or long counts as 0 in this stub, whereas Twitter requires both
                // parameters and rejects the call without them.
                double lng = Double.parseDouble(req.param("long", "0"));
                Store.Place best = null;
                double bestDistance = Double.MAX_VALUE;
                for (Store.Place p : store.places) {
                    if (p.woeid == 1) {
                        continue;
                    }
                    double d = (p.lat - lat) * (p.lat - lat) + (p.lng - lng) * (p.lng - lng);
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = p;
                    }
                }
                JsonArray a = new JsonArray();
                a.add(location(best, base));
                return a;
            }
            case "trends/place.json":
                return trends(req, me, base);
            default:
                throw ApiException.notFound();
        }
    }

    // ---- parameters

    private Store.User userParam(Req req, Store.User me) {
        if (req.param("user_id") == null && req.param("screen_name") == null) {
            return me;
        }
        return requireUser(req, "user_id", "screen_name");
    }

    private Store.User requireUser(Req req, String idName, String screenNameName) {
        Store.User u = null;
        if (req.param(idName) != null) {
            u = store.user(req.longParam(idName, -1));
        } else if (req.param(screenNameName) != null) {
            u = store.userByScreenName(req.param(screenNameName));
        } else {
            throw ApiException.missing(idName + " or " + screenNameName);
        }
        if (u == null) {
            throw ApiException.noUser();
        }
        return u;
    }

    private Store.TwList listParam(Req req, Store.User me) {
        if (req.param("list_id") != null) {
            return store.requireList(req.longParam("list_id", -1), me);
        }
        String slug = req.param("slug");
        Store.User owner = req.param("owner_id") != null ? store.user(req.longParam("owner_id", -1)) : store.userByScreenName(req.param("owner_screen_name"));
        if (slug == null || owner == null) {
            throw ApiException.missing("list_id");
        }
        for (Store.TwList l : store.listsVisibleTo(me, l -> l.ownerId == owner.id)) {
            if (l.slug().equals(slug)) {
                return l;
            }
        }
        throw ApiException.notFound();
    }

    private long quotedIdFromUrl(String attachmentUrl) {
        if (attachmentUrl == null) {
            return -1;
        }
        Matcher m = Pattern.compile("/status(?:es)?/(\\d+)").matcher(attachmentUrl);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    private Store.Dm requireDm(Req req, Store.User me) {
        Store.Dm dm = store.dms.get(req.longParam("id", -1));
        if (dm == null || (dm.senderId != me.id && dm.recipientId != me.id) || dm.hiddenFor.contains(me.id)) {
            throw new ApiException(404, 34, "Sorry, that page does not exist.");
        }
        return dm;
    }

    // ---- lists of things

    private JsonArray timeline(Req req, List<Store.Tweet> all, int defaultCount) {
        int count = Math.max(1, Math.min(req.intParam("count", defaultCount), 200));
        List<Store.Tweet> page = Render.page(all, t -> t.id, req.longParam("since_id", -1), req.longParam("max_id", -1), Integer.MAX_VALUE);
        int pageNumber = Math.max(req.intParam("page", 1), 1);
        int from = Math.min(page.size(), (pageNumber - 1) * count);
        page = page.subList(from, Math.min(page.size(), from + count));
        return statuses(page, req.me, req.baseUrl(), "extended".equals(req.param("tweet_mode")));
    }

    private JsonObject search(Req req, Store.User me) {
        String q = req.param("q");
        if (q == null) {
            throw ApiException.missing("q");
        }
        StringBuilder query = new StringBuilder(q);
        for (String op : new String[]{"lang", "since", "until"}) {
            if (req.param(op) != null) {
                query.append(' ').append(op).append(':').append(req.param(op));
            }
        }
        int count = Math.max(1, Math.min(req.intParam("count", 15), 100));
        long sinceId = req.longParam("since_id", -1);
        List<Store.Tweet> all = new Search(store, me, query.toString()).run();
        List<Store.Tweet> page = Render.page(all, t -> t.id, sinceId, req.longParam("max_id", -1), count);
        // completed_in is a fixed 0.01 in this stub, unlike Twitter, which reports how long the
        // search actually took.
        JsonObject metadata = obj(
                "completed_in", 0.01,
                "max_id", page.isEmpty() ? 0 : page.get(0).id,
                "max_id_str", String.valueOf(page.isEmpty() ? 0 : page.get(0).id),
                "query", URLEncoder.encode(q, StandardCharsets.UTF_8),
                "refresh_url", "?since_id=" + (page.isEmpty() ? Math.max(sinceId, 0) : page.get(0).id) + "&q=" + URLEncoder.encode(q, StandardCharsets.UTF_8) + "&include_entities=1",
                "count", count,
                "since_id", Math.max(sinceId, 0),
                "since_id_str", String.valueOf(Math.max(sinceId, 0)));
        if (Render.hasMore(all, page, t -> t.id, sinceId)) {
            metadata.addProperty("next_results", "?max_id=" + (page.get(page.size() - 1).id - 1) + "&q=" + URLEncoder.encode(q, StandardCharsets.UTF_8)
                    + "&count=" + count + "&include_entities=1");
        }
        return obj("statuses", statuses(page, me, req.baseUrl(), "extended".equals(req.param("tweet_mode"))), "search_metadata", metadata);
    }

    /** Offset cursors: the cursor is the index of the page's first item; -1 (or none) is the first page, next_cursor 0 means no more. */
    private static int[] cursorWindow(Req req, int size, int defaultCount, int maxCount) {
        long cursor = req.longParam("cursor", -1);
        int offset = cursor <= 0 ? 0 : (int) Math.min(cursor, size);
        int count = Math.max(1, Math.min(req.intParam("count", defaultCount), maxCount));
        return new int[]{offset, Math.min(size, offset + count)};
    }

    private static JsonObject withCursors(JsonObject o, int offset, int end, int size, int count) {
        o.addProperty("next_cursor", end < size ? end : 0);
        o.addProperty("next_cursor_str", String.valueOf(end < size ? end : 0));
        // the cursor of the page before: -1 for the first page, 0 when this is the first page
        long previous = offset == 0 ? 0 : Math.max(offset - count, 0) == 0 ? -1 : offset - count;
        o.addProperty("previous_cursor", previous);
        o.addProperty("previous_cursor_str", String.valueOf(previous));
        return o;
    }

    private JsonObject ids(Req req, List<Long> ids) {
        int[] w = cursorWindow(req, ids.size(), 5000, 5000);
        return withCursors(obj("ids", ids.subList(w[0], w[1])), w[0], w[1], ids.size(), w[1] - w[0]);
    }

    private JsonObject userCursorList(Req req, List<Long> ids, Store.User me) {
        int[] w = cursorWindow(req, ids.size(), 20, 200);
        List<Store.User> page = new ArrayList<>();
        for (long id : ids.subList(w[0], w[1])) {
            page.add(store.user(id));
        }
        return withCursors(obj("users", users(page, me, req.baseUrl(), !req.boolParam("skip_status", false))), w[0], w[1], ids.size(), w[1] - w[0]);
    }

    private JsonObject listCursorList(Req req, List<Store.TwList> lists, Store.User me, String base) {
        int[] w = cursorWindow(req, lists.size(), 20, 1000);
        return withCursors(obj("lists", userLists(lists.subList(w[0], w[1]), me, base)), w[0], w[1], lists.size(), w[1] - w[0]);
    }

    private JsonObject dmList(Req req, Store.User me) {
        List<Store.Dm> all = store.dmsOf(me);
        int count = Math.max(1, Math.min(req.intParam("count", 20), 50));
        String cursor = req.param("cursor");
        long before = cursor == null || cursor.isEmpty() ? Long.MAX_VALUE : Long.parseLong(cursor);
        JsonArray events = new JsonArray();
        Store.Dm last = null;
        boolean more = false;
        for (Store.Dm dm : all) {
            if (dm.id >= before) {
                continue;
            }
            if (events.size() >= count) {
                more = true;
                break;
            }
            events.add(dmEvent(dm, req.baseUrl()));
            last = dm;
        }
        JsonObject o = obj("events", events);
        if (more) {
            o.addProperty("next_cursor", String.valueOf(last.id));
        }
        return o;
    }

    private Store.Dm sendDm(Req req, Store.User me) {
        JsonObject create;
        try {
            create = req.json.getAsJsonObject("event").getAsJsonObject("message_create");
        } catch (RuntimeException e) {
            throw new ApiException(400, 214, "event.message_create is missing.");
        }
        long recipientId = create.getAsJsonObject("target").get("recipient_id").getAsLong();
        Store.User recipient = store.user(recipientId);
        if (recipient == null) {
            throw ApiException.noUser();
        }
        if (store.isBlocking(recipient.id, me.id)) {
            throw new ApiException(403, 349, "You cannot send messages to this user.");
        }
        JsonObject data = create.getAsJsonObject("message_data");
        String text = data.has("text") ? data.get("text").getAsString() : "";
        long mediaId = -1;
        if (data.has("attachment")) {
            mediaId = data.getAsJsonObject("attachment").getAsJsonObject("media").get("id").getAsLong();
            Store.Media m = store.media.get(mediaId);
            if (m == null || m.ownerId != me.id) {
                throw new ApiException(400, 324, "The validation of media ids failed.");
            }
        }
        Store.Dm dm = new Store.Dm(store.nextId(), me.id, recipient.id, text, System.currentTimeMillis(), mediaId);
        store.dms.put(dm.id, dm);
        return dm;
    }

    /** trends/place answers with an array holding one object. */
    private JsonArray trends(Req req, Store.User me, String base) {
        long woeid = req.longParam("id", -1);
        Store.Place place = null;
        for (Store.Place p : store.places) {
            if (p.woeid == woeid) {
                place = p;
            }
        }
        if (place == null) {
            throw new ApiException(404, 34, "Sorry, that page does not exist.");
        }
        // Tweets of the last day; a country or town counts only tweets in its language.
        String lang = "JP".equals(place.countryCode) ? "ja" : "US".equals(place.countryCode) ? "en" : null;
        long since = System.currentTimeMillis() - 24L * 60 * 60 * 1000;
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> spelling = new LinkedHashMap<>();
        // Trend names in this stub come only from hashtags in the stored tweets of the last day,
        // and tweet_volume is their count. Twitter's trends also include plain words and phrases
        // without a hash.
        for (Store.Tweet t : store.select(me, t -> !t.isRetweet() && t.createdAt >= since)) {
            if (lang != null && !lang.equals(Render.lang(t.text))) {
                continue;
            }
            for (String tag : new java.util.LinkedHashSet<>(Render.hashtags(t.text))) {
                String key = tag.toLowerCase(java.util.Locale.ROOT);
                counts.merge(key, 1, Integer::sum);
                spelling.putIfAbsent(key, tag);
            }
        }
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        JsonArray trends = new JsonArray();
        for (Map.Entry<String, Integer> e : sorted.subList(0, Math.min(50, sorted.size()))) {
            String name = "#" + spelling.get(e.getKey());
            String query = URLEncoder.encode(name, StandardCharsets.UTF_8);
            trends.add(obj("name", name, "url", base + "/search?q=" + query, "promoted_content", null, "query", query, "tweet_volume", e.getValue()));
        }
        String now = Render.isoDate(System.currentTimeMillis()).substring(0, 19) + "Z";
        JsonArray result = new JsonArray();
        result.add(obj("trends", trends, "as_of", now, "created_at", now,
                "locations", arr(List.of(obj("name", place.name, "woeid", place.woeid)))));
        return result;
    }

    // ---- rendering

    JsonArray statuses(List<Store.Tweet> tweets, Store.User viewer, String base, boolean extended) {
        JsonArray a = new JsonArray();
        for (Store.Tweet t : tweets) {
            a.add(status(t, viewer, base, extended));
        }
        return a;
    }

    JsonObject status(Store.Tweet t, Store.User viewer, String base, boolean extended) {
        return status(t, viewer, base, extended, true);
    }

    private JsonObject status(Store.Tweet t, Store.User viewer, String base, boolean extended, boolean withQuoted) {
        Store.User author = store.user(t.userId);
        Store.Tweet content = t.isRetweet() ? store.tweets.get(t.retweetOfId) : t;
        Store.User contentAuthor = store.user(content.userId);
        List<Store.Media> medias = new ArrayList<>();
        for (long id : content.mediaIds) {
            medias.add(store.media.get(id));
        }
        String fullText = t.text;
        JsonArray mediaEntities = new JsonArray();
        if (!medias.isEmpty()) {
            String link = Render.mediaLink(base, contentAuthor, content, medias.get(0));
            int start = Render.length(t.text) + 1;
            fullText = t.text + " " + link;
            for (Store.Media m : medias) {
                mediaEntities.add(mediaEntity(m, base, link, start, start + Render.length(link)));
            }
        }
        JsonObject entities = entities(t.text, base);
        if (mediaEntities.size() > 0) {
            JsonArray first = new JsonArray();
            first.add(mediaEntities.get(0));
            entities.add("media", first);
        }
        // The full text always goes in text or full_text here, and truncated is always false.
        // Without tweet_mode=extended, Twitter cuts longer tweets in text and sets truncated to
        // true. geo, coordinates, place and contributors are always null in this stub, whatever
        // the tweet.
        JsonObject o = obj(
                "created_at", Render.twitterDate(t.createdAt),
                "id", t.id,
                "id_str", String.valueOf(t.id),
                extended ? "full_text" : "text", fullText,
                "truncated", false,
                "display_text_range", new int[]{t.displayStart, Render.length(t.text)},
                "entities", entities,
                "source", t.source,
                "in_reply_to_status_id", t.inReplyToStatusId > 0 ? t.inReplyToStatusId : null,
                "in_reply_to_status_id_str", t.inReplyToStatusId > 0 ? String.valueOf(t.inReplyToStatusId) : null,
                "in_reply_to_user_id", t.inReplyToUserId > 0 ? t.inReplyToUserId : null,
                "in_reply_to_user_id_str", t.inReplyToUserId > 0 ? String.valueOf(t.inReplyToUserId) : null,
                "in_reply_to_screen_name", t.inReplyToScreenName,
                "user", user(author, viewer, base, false),
                "geo", null,
                "coordinates", null,
                "place", null,
                "contributors", null,
                "is_quote_status", content.quotedId > 0,
                "retweet_count", store.retweetsOf(content.id).size(),
                "favorite_count", store.likeCount(content.id),
                "favorited", viewer != null && store.isLiked(viewer.id, content.id),
                "retweeted", viewer != null && store.myRetweetOf(viewer.id, content.id) != null,
                "lang", Render.lang(content.text));
        if (mediaEntities.size() > 0) {
            o.add("extended_entities", obj("media", mediaEntities));
            o.addProperty("possibly_sensitive", content.possiblySensitive);
        }
        if (t.isRetweet()) {
            o.add("retweeted_status", status(content, viewer, base, extended, withQuoted));
        } else if (t.quotedId > 0) {
            o.addProperty("quoted_status_id", t.quotedId);
            o.addProperty("quoted_status_id_str", String.valueOf(t.quotedId));
            Store.Tweet quoted = store.visibleTweet(t.quotedId, viewer);
            if (withQuoted && quoted != null) {
                o.add("quoted_status", status(quoted, viewer, base, extended, false));
            }
        }
        if (viewer != null && !t.isRetweet()) {
            Store.Tweet mine = store.myRetweetOf(viewer.id, t.id);
            if (mine != null) {
                o.add("current_user_retweet", obj("id", mine.id, "id_str", String.valueOf(mine.id)));
            }
        }
        return o;
    }

    private JsonObject entities(String text, String base) {
        JsonArray hashtags = new JsonArray();
        for (Render.Found f : Render.hashtagEntities(text)) {
            hashtags.add(obj("text", f.value, "indices", new int[]{f.start, f.end}));
        }
        JsonArray mentions = new JsonArray();
        for (Render.Found f : Render.mentionEntities(store, text)) {
            Store.User u = store.userByScreenName(f.value);
            mentions.add(obj("screen_name", u.screenName, "name", u.name, "id", u.id, "id_str", String.valueOf(u.id), "indices", new int[]{f.start, f.end}));
        }
        JsonArray urls = new JsonArray();
        for (Render.Found f : Render.urlEntities(text)) {
            urls.add(obj("url", f.value, "expanded_url", f.value, "display_url", Render.displayUrl(f.value), "indices", new int[]{f.start, f.end}));
        }
        return obj("hashtags", hashtags, "symbols", new JsonArray(), "user_mentions", mentions, "urls", urls);
    }

    private static JsonObject mediaEntity(Store.Media m, String base, String link, int start, int end) {
        String url = Render.mediaUrl(base, m);
        String image = "photo".equals(m.type()) ? url : base + "/media/" + m.id + "_thumb.png";
        int w = Math.max(m.width, 1);
        int h = Math.max(m.height, 1);
        // The small, medium and large sizes all repeat the original dimensions here. Twitter gives
        // each size its own scaled width and height.
        JsonObject size = obj("w", w, "h", h, "resize", "fit");
        JsonObject o = obj(
                "id", m.id,
                "id_str", String.valueOf(m.id),
                "indices", new int[]{start, end},
                "media_url", image,
                "media_url_https", image,
                "url", link,
                "display_url", Render.displayUrl(link),
                "expanded_url", link,
                "type", m.type(),
                "original_info", obj("width", w, "height", h),
                "sizes", obj("thumb", obj("w", Math.min(w, 150), "h", Math.min(h, 150), "resize", "crop"),
                        "small", size, "medium", size, "large", size));
        if (!"photo".equals(m.type())) {
            int g = gcd(w, h);
            // duration_millis and bitrate are fixed at 0 in this stub, and only one variant is
            // listed. Twitter gives the real duration and several variants with their actual
            // bitrates.
            o.add("video_info", obj(
                    "aspect_ratio", new int[]{w / g, h / g},
                    "duration_millis", m.isVideo() ? 0 : null,
                    "variants", arr(List.of(obj("bitrate", 0, "content_type", m.mimeType, "url", url)))));
        }
        return o;
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    JsonObject user(Store.User u, Store.User viewer, String base, boolean withStatus) {
        int statuses = 0;
        int favourites = store.likes.getOrDefault(u.id, new LinkedHashMap<>()).size();
        Store.Tweet latest = null;
        for (Store.Tweet t : store.tweets.values()) {
            if (!t.deleted && t.userId == u.id) {
                statuses++;
                latest = t;
            }
        }
        int listed = 0;
        for (Store.TwList l : store.lists.values()) {
            if (!l.isPrivate && l.members.contains(u.id)) {
                listed++;
            }
        }
        JsonObject urlEntities = u.url.isEmpty() ? null
                : obj("urls", arr(List.of(obj("url", u.url, "expanded_url", u.url, "display_url", Render.displayUrl(u.url), "indices", new int[]{0, Render.length(u.url)}))));
        String image = Render.profileImageUrl(base, u, store);
        // protected and verified are always false, default_profile is always true, and
        // follow_request_sent is always false in this stub. Twitter takes each of these from the
        // account's actual state.
        JsonObject o = obj(
                "id", u.id,
                "id_str", String.valueOf(u.id),
                "name", u.name,
                "screen_name", u.screenName,
                "location", u.location,
                "description", u.description,
                "url", u.url.isEmpty() ? null : u.url,
                "entities", urlEntities == null ? obj("description", obj("urls", new JsonArray()))
                        : obj("url", urlEntities, "description", obj("urls", new JsonArray())),
                "protected", false,
                "followers_count", store.followerIds(u.id).size(),
                "friends_count", store.followingIds(u.id).size(),
                "listed_count", listed,
                "created_at", Render.twitterDate(u.createdAt),
                "favourites_count", favourites,
                "utc_offset", null,
                "time_zone", null,
                "geo_enabled", false,
                "verified", false,
                "statuses_count", statuses,
                "lang", null,
                "profile_image_url", image,
                "profile_image_url_https", image,
                "profile_banner_url", Render.bannerUrl(base, u),
                "default_profile", true,
                "default_profile_image", u.profileImageMediaId <= 0,
                "following", viewer != null && store.isFollowing(viewer.id, u.id),
                "follow_request_sent", false,
                "notifications", viewer != null && store.notifications.getOrDefault(viewer.id, new java.util.HashSet<>()).contains(u.id));
        if (withStatus && latest != null && (viewer == null || !store.isBlocking(u.id, viewer.id))) {
            o.add("status", status(latest, viewer, base, true, false));
        }
        return o;
    }

    private JsonArray users(List<Store.User> users, Store.User viewer, String base, boolean withStatus) {
        JsonArray a = new JsonArray();
        for (Store.User u : users) {
            a.add(user(u, viewer, base, withStatus));
        }
        return a;
    }

    private JsonObject relationship(Store.User source, Store.User target) {
        // live_following, following_received, following_requested, muting, all_replies and
        // marked_spam are always false in this stub. Twitter reports their actual state for the
        // pair.
        return obj("relationship", obj(
                "source", obj(
                        "id", source.id, "id_str", String.valueOf(source.id), "screen_name", source.screenName,
                        "following", store.isFollowing(source.id, target.id),
                        "followed_by", store.isFollowing(target.id, source.id),
                        "live_following", false,
                        "following_received", false,
                        "following_requested", false,
                        "notifications_enabled", store.notifications.getOrDefault(source.id, new java.util.HashSet<>()).contains(target.id),
                        "can_dm", !store.isBlocking(target.id, source.id),
                        "blocking", store.isBlocking(source.id, target.id),
                        "blocked_by", store.isBlocking(target.id, source.id),
                        "muting", false,
                        "want_retweets", store.isFollowing(source.id, target.id) && !store.noRetweets.getOrDefault(source.id, new java.util.HashSet<>()).contains(target.id),
                        "all_replies", false,
                        "marked_spam", false),
                "target", obj(
                        "id", target.id, "id_str", String.valueOf(target.id), "screen_name", target.screenName,
                        "following", store.isFollowing(target.id, source.id),
                        "followed_by", store.isFollowing(source.id, target.id),
                        "following_received", false,
                        "following_requested", false)));
    }

    private JsonObject userList(Store.TwList l, Store.User viewer, String base) {
        Store.User owner = store.user(l.ownerId);
        return obj(
                "id", l.id,
                "id_str", String.valueOf(l.id),
                "name", l.name,
                "uri", "/" + owner.screenName + "/lists/" + l.slug(),
                "subscriber_count", l.subscribers.size(),
                "member_count", l.members.size(),
                "mode", l.isPrivate ? "private" : "public",
                "description", l.description,
                "slug", l.slug(),
                "full_name", "@" + owner.screenName + "/" + l.slug(),
                "created_at", Render.twitterDate(l.createdAt),
                "following", viewer != null && l.subscribers.contains(viewer.id),
                "user", user(owner, viewer, base, false));
    }

    private JsonArray userLists(List<Store.TwList> lists, Store.User viewer, String base) {
        JsonArray a = new JsonArray();
        for (Store.TwList l : lists) {
            a.add(userList(l, viewer, base));
        }
        return a;
    }

    private static JsonObject savedSearch(Store.SavedSearch s) {
        return obj("id", s.id, "id_str", String.valueOf(s.id), "query", s.query, "name", s.query, "position", null,
                "created_at", Render.twitterDate(s.createdAt));
    }

    private static JsonObject location(Store.Place p, String base) {
        return obj("name", p.name, "placeType", obj("code", p.placeCode, "name", p.placeName),
                "url", base + "/trends/" + p.woeid, "parentid", p.parentId, "country", p.country,
                "woeid", p.woeid, "countryCode", p.countryCode);
    }

    JsonObject dmEvent(Store.Dm dm, String base) {
        JsonObject data = obj("text", dm.text, "entities", entities(dm.text, base));
        if (dm.mediaId > 0) {
            Store.Media m = store.media.get(dm.mediaId);
            String url = Render.mediaUrl(base, m);
            int start = Render.length(dm.text) + 1;
            data.addProperty("text", dm.text + " " + url);
            data.add("attachment", obj("type", "media", "media", mediaEntity(m, base, url, start, start + Render.length(url))));
        }
        return obj(
                "type", "message_create",
                "id", String.valueOf(dm.id),
                "created_timestamp", String.valueOf(dm.createdAt),
                "message_create", obj(
                        "target", obj("recipient_id", String.valueOf(dm.recipientId)),
                        "sender_id", String.valueOf(dm.senderId),
                        "message_data", data));
    }
}
