// Stand-in for the Bluesky AppView (app.bsky.actor/feed/graph/notification/labeler): timelines, threads, search, social graph and notifications computed from the stored records.
package com.fennoria.stubs.bluesky;

import com.fennoria.stubs.bluesky.BlueskyServer.Handler;
import com.fennoria.stubs.bluesky.Call.Failure;
import com.fennoria.stubs.bluesky.Store.Account;
import com.fennoria.stubs.bluesky.Store.Rec;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

final class AppViewApi {
    private final Store store;
    private final Views views;

    AppViewApi(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    void register(Map<String, Handler> h) {
        h.put("app.bsky.actor.getProfile", c -> views.profileDetailed(actor(c.required("actor")), c.viewer()));
        h.put("app.bsky.actor.searchActors", c -> searchActors(c, false));
        h.put("app.bsky.actor.searchActorsTypeahead", c -> searchActors(c, true));
        h.put("app.bsky.actor.getPreferences", c -> {
            JsonObject o = new JsonObject();
            o.add("preferences", store.accounts.get(c.me()).preferences);
            return o;
        });
        h.put("app.bsky.feed.getTimeline", this::getTimeline);
        h.put("app.bsky.feed.getAuthorFeed", this::getAuthorFeed);
        h.put("app.bsky.feed.getPostThread", this::getPostThread);
        h.put("app.bsky.feed.getPosts", this::getPosts);
        h.put("app.bsky.feed.getLikes", this::getLikes);
        h.put("app.bsky.feed.getRepostedBy", this::getRepostedBy);
        h.put("app.bsky.feed.searchPosts", this::searchPosts);
        h.put("app.bsky.feed.getFeed", this::getFeed);
        h.put("app.bsky.feed.getFeedGenerator", this::getFeedGenerator);
        h.put("app.bsky.feed.getFeedGenerators", this::getFeedGenerators);
        h.put("app.bsky.feed.getListFeed", this::getListFeed);
        h.put("app.bsky.feed.getActorLikes", this::getActorLikes);
        h.put("app.bsky.graph.getFollows", c -> follows(c, true));
        h.put("app.bsky.graph.getFollowers", c -> follows(c, false));
        h.put("app.bsky.graph.getKnownFollowers", this::getKnownFollowers);
        h.put("app.bsky.graph.getBlocks", this::getBlocks);
        h.put("app.bsky.graph.getList", this::getList);
        h.put("app.bsky.graph.getLists", this::getLists);
        h.put("app.bsky.notification.listNotifications", this::listNotifications);
        h.put("app.bsky.labeler.getServices", this::getServices);
    }

    // ---- paging -----------------------------------------------------------------------------

    static String key(Rec r) {
        return String.format("%019d", r.seq);
    }

    /**
     * Adds one page of views to out. Items come newest first with descending keys; the cursor is
     * the key of the last item given, and the next page starts below it. Items whose view is null
     * are left out. Returns the next cursor, or null on the last page.
     */
    static <T> String page(List<T> items, Function<T, String> key, Call c, int def, Function<T, JsonElement> view, JsonArray out) {
        String cursor = c.param("cursor");
        int limit = c.limit(def, 100);
        String last = null;
        for (T item : items) {
            String k = key.apply(item);
            if (cursor != null && !cursor.isEmpty() && k.compareTo(cursor) >= 0) continue;
            if (out.size() == limit) return last;
            JsonElement v = view.apply(item);
            if (v == null) continue;
            out.add(v);
            last = k;
        }
        return null;
    }

    private static JsonObject paged(String field, JsonArray items, String cursor) {
        JsonObject o = new JsonObject();
        if (cursor != null) o.addProperty("cursor", cursor);
        o.add(field, items);
        return o;
    }

    // ---- actors -----------------------------------------------------------------------------

    private Account actor(String handleOrDid) {
        Account a = store.account(handleOrDid);
        if (a == null) throw Call.invalid("Profile not found");
        return a;
    }

    /** Accounts whose handle or display name contains the text (typeahead: starts with it). */
    private Object searchActors(Call c, boolean typeahead) {
        String viewer = c.viewer();
        String q = c.param("q") != null ? c.param("q") : c.param("term");
        String text = q == null ? "" : q.toLowerCase(Locale.ROOT).replaceFirst("^@", "").trim();
        List<Account> found = new ArrayList<>();
        for (Account a : store.accounts.values()) {
            if (text.isEmpty() || views.hidden(a.did, viewer)) continue;
            Rec profile = store.find(a.did, "app.bsky.actor.profile", "self");
            String name = profile == null || profile.str("displayName") == null ? "" : profile.str("displayName").toLowerCase(Locale.ROOT);
            String handle = a.handle.toLowerCase(Locale.ROOT);
            // Matching here is a plain lowercase substring or prefix test on the handle and
            // display name, whereas Bluesky's actor search is served by a full-text search
            // service.
            boolean match = typeahead
                    ? handle.startsWith(text) || name.startsWith(text) || name.contains(" " + text)
                    : handle.contains(text) || name.contains(text);
            if (match) found.add(a);
        }
        List<String> order = new ArrayList<>(store.accounts.keySet());
        JsonArray actors = new JsonArray();
        if (typeahead) {
            int limit = c.limit(10, 100);
            for (Account a : found) if (actors.size() < limit) actors.add(views.profileBasic(a, viewer));
            return paged("actors", actors, null);
        }
        Function<Account, String> key = a -> String.format("%019d", Long.MAX_VALUE - order.indexOf(a.did));
        String cursor = page(found, key, c, 25, a -> views.profile(a, viewer), actors);
        return paged("actors", actors, cursor);
    }

    // ---- feeds ------------------------------------------------------------------------------

    /** Posts and reposts by the given authors, newest first, without those the viewer may not see. */
    private List<Rec> postsAndReposts(Predicate<String> author, String viewer) {
        List<Rec> out = new ArrayList<>();
        for (Rec r : store.records.descendingMap().values()) {
            if (!r.collection.equals("app.bsky.feed.post") && !r.collection.equals("app.bsky.feed.repost")) continue;
            if (!author.test(r.did) || views.hidden(r.did, viewer)) continue;
            if (r.collection.equals("app.bsky.feed.repost")) {
                Rec post = store.find(r.subject());
                if (post == null || views.hidden(post.did, viewer)) continue;
            }
            out.add(r);
        }
        return out;
    }

    private JsonObject feed(List<Rec> items, Call c, String viewer) {
        JsonArray feed = new JsonArray();
        String cursor = page(items, AppViewApi::key, c, 50, r -> views.feedItem(r, viewer), feed);
        return paged("feed", feed, cursor);
    }

    /** The signed-in account's own posts and those of the accounts it follows, with their reposts. */
    private Object getTimeline(Call c) {
        String me = c.me();
        Set<String> authors = new HashSet<>();
        authors.add(me);
        for (Rec f : store.list("app.bsky.graph.follow", r -> r.did.equals(me))) authors.add(f.subject());
        return feed(postsAndReposts(authors::contains, me), c, me);
    }

    private Object getAuthorFeed(Call c) {
        String viewer = c.viewer();
        Account a = actor(c.required("actor"));
        if (viewer != null && store.blocks(viewer, a.did)) throw new Failure(400, "BlockedActor", "Requester has blocked actor");
        if (viewer != null && store.blocks(a.did, viewer)) throw new Failure(400, "BlockedByActor", "Requester is blocked by actor");
        String filter = c.param("filter") == null ? "posts_with_replies" : c.param("filter");
        List<Rec> items = new ArrayList<>();
        for (Rec r : postsAndReposts(a.did::equals, viewer)) {
            boolean post = r.collection.equals("app.bsky.feed.post");
            boolean reply = post && Views.replyParent(r) != null;
            switch (filter) {
                case "posts_no_replies":
                    if (reply) continue;
                    break;
                case "posts_with_media":
                    if (!post || !Views.hasMedia(r)) continue;
                    break;
                case "posts_and_author_threads":
                    if (reply && !Views.replyRoot(r).startsWith("at://" + a.did + "/")) continue;
                    break;
                default:
                    break;
            }
            items.add(r);
        }
        JsonObject o = feed(items, c, viewer);
        Rec profile = store.find(a.did, "app.bsky.actor.profile", "self");
        JsonElement pinned = profile == null ? null : profile.value.get("pinnedPost");
        if ("true".equals(c.param("includePins")) && c.param("cursor") == null && pinned != null && pinned.isJsonObject()) {
            Rec post = store.find(Views.str(pinned.getAsJsonObject(), "uri"));
            if (post != null) {
                JsonObject item = views.feedItem(post, viewer);
                item.add("reason", Views.typed("app.bsky.feed.defs#reasonPin"));
                JsonArray feed = new JsonArray();
                feed.add(item);
                for (JsonElement e : o.getAsJsonArray("feed")) {
                    if (!post.uri.equals(Views.str(e.getAsJsonObject().getAsJsonObject("post"), "uri")) || e.getAsJsonObject().has("reason")) feed.add(e);
                }
                o.add("feed", feed);
            }
        }
        return o;
    }

    private Object getPostThread(Call c) {
        String viewer = c.viewer();
        String uri = c.required("uri");
        Rec post = store.find(uri);
        if (post == null || !post.collection.equals("app.bsky.feed.post")) throw new Failure(400, "NotFound", "Post not found: " + uri);
        int depth = c.param("depth") == null ? 6 : Integer.parseInt(c.param("depth"));
        int parentHeight = c.param("parentHeight") == null ? 80 : Integer.parseInt(c.param("parentHeight"));
        JsonObject thread = threadView(post, viewer, depth);
        JsonObject node = thread;
        Rec current = post;
        for (int i = 0; i < parentHeight && Views.replyParent(current) != null; i++) {
            String parentUri = Views.replyParent(current);
            Rec parent = store.find(parentUri);
            if (parent == null) {
                JsonObject nf = Views.typed("app.bsky.feed.defs#notFoundPost");
                nf.addProperty("uri", parentUri);
                nf.addProperty("notFound", true);
                node.add("parent", nf);
                break;
            }
            JsonObject p = threadView(parent, viewer, 0);
            node.add("parent", p);
            node = p;
            current = parent;
        }
        JsonObject o = new JsonObject();
        o.add("thread", thread);
        return o;
    }

    /** A post with its replies down to the given depth, oldest reply first. */
    private JsonObject threadView(Rec post, String viewer, int depth) {
        JsonObject o = Views.typed("app.bsky.feed.defs#threadViewPost");
        o.add("post", views.postView(post, viewer));
        JsonArray replies = new JsonArray();
        if (depth > 0) {
            List<Rec> children = store.list("app.bsky.feed.post", r -> post.uri.equals(Views.replyParent(r)) && !views.hidden(r.did, viewer));
            for (int i = children.size() - 1; i >= 0; i--) replies.add(threadView(children.get(i), viewer, depth - 1));
        }
        o.add("replies", replies);
        return o;
    }

    private Object getPosts(Call c) {
        String viewer = c.viewer();
        if (c.params("uris").size() > 25) throw Call.invalid("uris must not have more than 25 elements");
        JsonArray posts = new JsonArray();
        for (String uri : c.params("uris")) {
            Rec r = store.find(uri);
            if (r != null && r.collection.equals("app.bsky.feed.post") && !views.hidden(r.did, viewer)) posts.add(views.postView(r, viewer));
        }
        JsonObject o = new JsonObject();
        o.add("posts", posts);
        return o;
    }

    private Object getLikes(Call c) {
        String viewer = c.viewer();
        String uri = c.required("uri");
        Rec subject = store.find(uri);
        String full = subject == null ? uri : subject.uri;
        List<Rec> likes = store.list("app.bsky.feed.like", r -> full.equals(r.subject()) && !views.hidden(r.did, viewer));
        JsonArray out = new JsonArray();
        String cursor = page(likes, AppViewApi::key, c, 50, r -> {
            JsonObject like = new JsonObject();
            like.addProperty("indexedAt", Store.time(r.indexedAt));
            like.addProperty("createdAt", r.str("createdAt"));
            like.add("actor", views.profile(store.accounts.get(r.did), viewer));
            return like;
        }, out);
        JsonObject o = paged("likes", out, cursor);
        o.addProperty("uri", uri);
        if (c.param("cid") != null) o.addProperty("cid", c.param("cid"));
        return o;
    }

    private Object getRepostedBy(Call c) {
        String viewer = c.viewer();
        String uri = c.required("uri");
        Rec subject = store.find(uri);
        String full = subject == null ? uri : subject.uri;
        List<Rec> reposts = store.list("app.bsky.feed.repost", r -> full.equals(r.subject()) && !views.hidden(r.did, viewer));
        JsonArray out = new JsonArray();
        String cursor = page(reposts, AppViewApi::key, c, 50, r -> views.profile(store.accounts.get(r.did), viewer), out);
        JsonObject o = paged("repostedBy", out, cursor);
        o.addProperty("uri", uri);
        if (c.param("cid") != null) o.addProperty("cid", c.param("cid"));
        return o;
    }

    /** Posts holding every word of the query; "from:handle" (or "from:me") keeps one author's posts. */
    private Object searchPosts(Call c) {
        String viewer = c.viewer();
        List<String> words = new ArrayList<>();
        String from = null;
        // Only the from: operator is understood in this stub; any other token, including operators
        // such as since: or lang: that Bluesky's post search honours, is matched as a lowercase
        // substring of the post text.
        for (String w : c.required("q").trim().split("\\s+")) {
            if (w.startsWith("from:")) {
                String name = w.substring(5);
                Account a = "me".equals(name) ? store.accounts.get(viewer) : store.account(name);
                from = a == null ? "-" : a.did;
            } else if (!w.isEmpty()) {
                words.add(w.toLowerCase(Locale.ROOT));
            }
        }
        String author = from;
        List<Rec> hits = store.list("app.bsky.feed.post", r -> {
            if (author != null && !author.equals(r.did)) return false;
            if (views.hidden(r.did, viewer)) return false;
            String text = r.str("text") == null ? "" : r.str("text").toLowerCase(Locale.ROOT);
            for (String w : words) if (!text.contains(w)) return false;
            return true;
        });
        JsonArray posts = new JsonArray();
        String cursor = page(hits, AppViewApi::key, c, 25, r -> views.postView(r, viewer), posts);
        JsonObject o = paged("posts", posts, cursor);
        o.addProperty("hitsTotal", hits.size());
        return o;
    }

    private Rec generator(String uri) {
        Rec g = store.find(uri);
        if (g == null || !g.collection.equals("app.bsky.feed.generator")) throw new Failure(400, "UnknownFeed", "Unknown feed: " + uri);
        return g;
    }

    /** The generators here all serve one algorithm: every top-level post, newest first. */
    private Object getFeed(Call c) {
        String viewer = c.viewer();
        // This only checks that the URI names a stored generator record; Bluesky's AppView instead
        // asks the feed service declared by the generator for the list of posts, so a generator's
        // own settings change nothing here.
        generator(c.required("feed"));
        List<Rec> posts = store.list("app.bsky.feed.post", r -> Views.replyParent(r) == null && !views.hidden(r.did, viewer));
        return feed(posts, c, viewer);
    }

    private Object getFeedGenerator(Call c) {
        JsonObject o = new JsonObject();
        o.add("view", views.generatorView(generator(c.required("feed")), c.viewer()));
        // Both flags are fixed to true in this stub, whereas Bluesky's AppView reports them from a
        // check of the generator's feed service.
        o.addProperty("isOnline", true);
        o.addProperty("isValid", true);
        return o;
    }

    private Object getFeedGenerators(Call c) {
        String viewer = c.viewer();
        JsonArray feeds = new JsonArray();
        for (String uri : c.params("feeds")) {
            Rec g = store.find(uri);
            if (g != null && g.collection.equals("app.bsky.feed.generator")) feeds.add(views.generatorView(g, viewer));
        }
        JsonObject o = new JsonObject();
        o.add("feeds", feeds);
        return o;
    }

    private Rec list(String uri) {
        Rec l = store.find(uri);
        if (l == null || !l.collection.equals("app.bsky.graph.list")) throw Call.invalid("List not found");
        return l;
    }

    private Set<String> members(Rec list) {
        Set<String> dids = new HashSet<>();
        for (Rec item : store.list("app.bsky.graph.listitem", r -> list.uri.equals(r.str("list")))) dids.add(item.subject());
        return dids;
    }

    private Object getListFeed(Call c) {
        String viewer = c.viewer();
        Set<String> members = members(list(c.required("list")));
        return feed(postsAndReposts(members::contains, viewer), c, viewer);
    }

    /** Posts the signed-in account liked, latest like first (only one's own likes can be listed). */
    private Object getActorLikes(Call c) {
        String me = c.me();
        Account a = actor(c.required("actor"));
        if (!a.did.equals(me)) throw Call.invalid("Profile not found");
        List<Rec> likes = store.list("app.bsky.feed.like", r -> r.did.equals(me));
        JsonArray feed = new JsonArray();
        String cursor = page(likes, AppViewApi::key, c, 50, like -> {
            Rec post = store.find(like.subject());
            return post == null || !post.collection.equals("app.bsky.feed.post") || views.hidden(post.did, me) ? null : views.feedItem(post, me);
        }, feed);
        return paged("feed", feed, cursor);
    }

    // ---- graph ------------------------------------------------------------------------------

    private Object follows(Call c, boolean outgoing) {
        String viewer = c.viewer();
        Account a = actor(c.required("actor"));
        List<Rec> recs = store.list("app.bsky.graph.follow", outgoing
                ? r -> r.did.equals(a.did) && store.accounts.containsKey(r.subject())
                : r -> a.did.equals(r.subject()) && store.accounts.containsKey(r.did));
        JsonArray out = new JsonArray();
        String cursor = page(recs, AppViewApi::key, c, 50,
                r -> views.hidden(outgoing ? r.subject() : r.did, viewer) ? null
                        : views.profile(store.accounts.get(outgoing ? r.subject() : r.did), viewer), out);
        JsonObject o = paged(outgoing ? "follows" : "followers", out, cursor);
        o.add("subject", views.profile(a, viewer));
        return o;
    }

    /** Followers of the actor whom the signed-in account follows too. */
    private Object getKnownFollowers(Call c) {
        String me = c.me();
        Account a = actor(c.required("actor"));
        List<Rec> recs = store.list("app.bsky.graph.follow", r -> a.did.equals(r.subject()) && store.follows(me, r.did) && !views.hidden(r.did, me));
        JsonArray out = new JsonArray();
        String cursor = page(recs, AppViewApi::key, c, 50, r -> views.profile(store.accounts.get(r.did), me), out);
        JsonObject o = paged("followers", out, cursor);
        o.add("subject", views.profile(a, me));
        return o;
    }

    private Object getBlocks(Call c) {
        String me = c.me();
        List<Rec> recs = store.list("app.bsky.graph.block", r -> r.did.equals(me) && store.accounts.containsKey(r.subject()));
        JsonArray out = new JsonArray();
        String cursor = page(recs, AppViewApi::key, c, 50, r -> views.profile(store.accounts.get(r.subject()), me), out);
        return paged("blocks", out, cursor);
    }

    private Object getList(Call c) {
        String viewer = c.viewer();
        Rec l = list(c.required("list"));
        List<Rec> items = store.list("app.bsky.graph.listitem", r -> l.uri.equals(r.str("list")) && store.accounts.containsKey(r.subject()));
        JsonArray out = new JsonArray();
        String cursor = page(items, AppViewApi::key, c, 50, r -> {
            JsonObject item = new JsonObject();
            item.addProperty("uri", r.uri);
            item.add("subject", views.profile(store.accounts.get(r.subject()), viewer));
            return item;
        }, out);
        JsonObject o = paged("items", out, cursor);
        o.add("list", views.listView(l, viewer));
        return o;
    }

    private Object getLists(Call c) {
        String viewer = c.viewer();
        Account a = actor(c.required("actor"));
        List<Rec> lists = store.list("app.bsky.graph.list", r -> r.did.equals(a.did));
        JsonArray out = new JsonArray();
        String cursor = page(lists, AppViewApi::key, c, 50, r -> views.listView(r, viewer), out);
        return paged("lists", out, cursor);
    }

    // ---- notifications ----------------------------------------------------------------------

    /**
     * What others did to the account, newest first: likes and reposts of its records, follows,
     * replies to its posts, mentions and quotes.
     */
    private List<Rec> notifications(String me, List<String> reasons) {
        String mine = "at://" + me + "/";
        List<Rec> out = new ArrayList<>();
        for (Rec r : store.records.descendingMap().values()) {
            if (r.did.equals(me) || views.hidden(r.did, me) || !store.accounts.containsKey(r.did)) continue;
            String reason = reason(r, me, mine);
            if (reason != null) {
                out.add(r);
                reasons.add(reason);
            }
        }
        return out;
    }

    private static String reason(Rec r, String me, String mine) {
        String subject = r.subject();
        switch (r.collection) {
            case "app.bsky.feed.like":
                return subject != null && subject.startsWith(mine) ? "like" : null;
            case "app.bsky.feed.repost":
                return subject != null && subject.startsWith(mine) ? "repost" : null;
            case "app.bsky.graph.follow":
                return me.equals(subject) ? "follow" : null;
            case "app.bsky.feed.post": {
                String parent = Views.replyParent(r);
                if (parent != null && parent.startsWith(mine)) return "reply";
                if (Views.mentions(r, me)) return "mention";
                String quoted = Views.quoted(r);
                return quoted != null && quoted.startsWith(mine) ? "quote" : null;
            }
            default:
                return null;
        }
    }

    private Object listNotifications(Call c) {
        String me = c.me();
        List<String> reasons = new ArrayList<>();
        List<Rec> recs = notifications(me, reasons);
        JsonArray out = new JsonArray();
        String cursor = page(recs, AppViewApi::key, c, 50, r -> {
            String reason = reasons.get(recs.indexOf(r));
            JsonObject n = new JsonObject();
            n.addProperty("uri", r.uri);
            n.addProperty("cid", r.cid);
            n.add("author", views.profile(store.accounts.get(r.did), me));
            n.addProperty("reason", reason);
            if (reason.equals("like") || reason.equals("repost")) n.addProperty("reasonSubject", r.subject());
            if (reason.equals("quote")) n.addProperty("reasonSubject", Views.quoted(r));
            n.add("record", r.value);
            // isRead is always false in this stub, whereas Bluesky marks as read the notifications
            // indexed no later than the time last given to updateSeen.
            n.addProperty("isRead", false);
            n.addProperty("indexedAt", Store.time(r.indexedAt));
            n.add("labels", new JsonArray());
            return n;
        }, out);
        JsonObject o = paged("notifications", out, cursor);
        o.addProperty("priority", false);
        return o;
    }

    // ---- labelers ---------------------------------------------------------------------------

    private Object getServices(Call c) {
        String viewer = c.viewer();
        boolean detailed = "true".equals(c.param("detailed"));
        JsonArray out = new JsonArray();
        for (String did : c.params("dids")) {
            Rec service = store.find(did, "app.bsky.labeler.service", "self");
            if (service != null) out.add(views.labelerView(service, viewer, detailed));
        }
        JsonObject o = new JsonObject();
        o.add("views", out);
        return o;
    }
}
