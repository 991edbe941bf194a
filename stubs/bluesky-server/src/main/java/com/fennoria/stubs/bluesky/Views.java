// Stand-in for the Bluesky AppView's hydration: builds profile, post, feed, list and labeler views from the stored records, as seen by one viewer.
package com.fennoria.stubs.bluesky;

import com.fennoria.stubs.bluesky.Store.Account;
import com.fennoria.stubs.bluesky.Store.Rec;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

final class Views {
    private final Store store;

    Views(Store store) {
        this.store = store;
    }

    // ---- actors -----------------------------------------------------------------------------

    JsonObject profileBasic(Account a, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("did", a.did);
        o.addProperty("handle", a.handle);
        Rec profile = store.find(a.did, "app.bsky.actor.profile", "self");
        if (profile != null) {
            copy(profile.value, o, "displayName");
            String avatar = blobUrl(a.did, profile.value.get("avatar"));
            if (avatar != null) o.addProperty("avatar", avatar);
        }
        o.add("associated", associated(a));
        o.add("viewer", viewerState(a, viewer));
        // labels is always an empty array in this stub, while the Bluesky AppView returns the
        // labels applied to the account.
        o.add("labels", new JsonArray());
        o.addProperty("createdAt", Store.time(a.createdAt));
        return o;
    }

    JsonObject profile(Account a, String viewer) {
        JsonObject o = profileBasic(a, viewer);
        Rec profile = store.find(a.did, "app.bsky.actor.profile", "self");
        if (profile != null) copy(profile.value, o, "description");
        o.addProperty("indexedAt", Store.time(profile != null ? profile.indexedAt : a.createdAt));
        return o;
    }

    JsonObject profileDetailed(Account a, String viewer) {
        JsonObject o = profile(a, viewer);
        Rec profile = store.find(a.did, "app.bsky.actor.profile", "self");
        if (profile != null) {
            String banner = blobUrl(a.did, profile.value.get("banner"));
            if (banner != null) o.addProperty("banner", banner);
            if (profile.value.has("pinnedPost")) o.add("pinnedPost", profile.value.get("pinnedPost"));
        }
        o.addProperty("followersCount", store.count("app.bsky.graph.follow", r -> a.did.equals(r.subject())));
        o.addProperty("followsCount", store.count("app.bsky.graph.follow", r -> r.did.equals(a.did)));
        o.addProperty("postsCount", store.count("app.bsky.feed.post", r -> r.did.equals(a.did)));
        return o;
    }

    private JsonObject associated(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("lists", store.count("app.bsky.graph.list", r -> r.did.equals(a.did)));
        o.addProperty("feedgens", store.count("app.bsky.feed.generator", r -> r.did.equals(a.did)));
        o.addProperty("labeler", store.find(a.did, "app.bsky.labeler.service", "self") != null);
        Rec chat = store.find(a.did, "chat.bsky.actor.declaration", "self");
        if (chat != null) {
            JsonObject c = new JsonObject();
            c.addProperty("allowIncoming", chat.str("allowIncoming"));
            o.add("chat", c);
        }
        return o;
    }

    JsonObject viewerState(Account a, String viewer) {
        JsonObject o = new JsonObject();
        if (viewer == null) return o;
        // muted is fixed at false in this stub, whereas the Bluesky AppView reports whether the
        // viewer has muted the account.
        o.addProperty("muted", false);
        o.addProperty("blockedBy", store.blocks(a.did, viewer));
        if (viewer.equals(a.did)) return o;
        Rec blocking = store.by(viewer, "app.bsky.graph.block", a.did);
        if (blocking != null) o.addProperty("blocking", blocking.uri);
        Rec following = store.by(viewer, "app.bsky.graph.follow", a.did);
        if (following != null) o.addProperty("following", following.uri);
        Rec followedBy = store.by(a.did, "app.bsky.graph.follow", viewer);
        if (followedBy != null) o.addProperty("followedBy", followedBy.uri);
        return o;
    }

    /** Whether the viewer should not see this account's content: either of them blocks the other. */
    boolean hidden(String did, String viewer) {
        return viewer != null && (store.blocks(viewer, did) || store.blocks(did, viewer));
    }

    // ---- posts ------------------------------------------------------------------------------

    JsonObject postView(Rec p, String viewer) {
        Account author = store.accounts.get(p.did);
        JsonObject o = new JsonObject();
        o.addProperty("uri", p.uri);
        o.addProperty("cid", p.cid);
        o.add("author", profileBasic(author, viewer));
        o.add("record", p.value);
        if (p.value.has("embed")) {
            JsonObject embed = embedView(p.value.getAsJsonObject("embed"), p.did, viewer, true);
            if (embed != null) o.add("embed", embed);
        }
        o.addProperty("replyCount", store.count("app.bsky.feed.post", r -> p.uri.equals(replyParent(r))));
        o.addProperty("repostCount", store.count("app.bsky.feed.repost", r -> p.uri.equals(r.subject())));
        o.addProperty("likeCount", store.count("app.bsky.feed.like", r -> p.uri.equals(r.subject())));
        o.addProperty("quoteCount", store.count("app.bsky.feed.post", r -> p.uri.equals(quoted(r))));
        o.addProperty("indexedAt", Store.time(p.indexedAt));
        JsonObject v = new JsonObject();
        if (viewer != null) {
            Rec like = store.by(viewer, "app.bsky.feed.like", p.uri);
            if (like != null) v.addProperty("like", like.uri);
            Rec repost = store.by(viewer, "app.bsky.feed.repost", p.uri);
            if (repost != null) v.addProperty("repost", repost.uri);
            // threadMuted is fixed at false in this stub, unlike the Bluesky AppView, which
            // reflects whether the viewer has muted the thread.
            v.addProperty("threadMuted", false);
            v.addProperty("replyDisabled", !canReply(p, viewer));
            v.addProperty("embeddingDisabled", embeddingDisabled(p, viewer));
            Rec profile = store.find(p.did, "app.bsky.actor.profile", "self");
            JsonElement pinned = profile == null ? null : profile.value.get("pinnedPost");
            v.addProperty("pinned", pinned != null && pinned.isJsonObject() && p.uri.equals(str(pinned.getAsJsonObject(), "uri")));
        }
        o.add("viewer", v);
        // No labels are ever attached to a post here, whereas the Bluesky AppView includes the
        // labels applied to it.
        o.add("labels", new JsonArray());
        Rec gate = threadgate(p);
        if (gate != null) {
            JsonObject g = new JsonObject();
            g.addProperty("uri", gate.uri);
            g.addProperty("cid", gate.cid);
            g.add("record", gate.value);
            // lists is always empty in this stub; the Bluesky AppView fills it with views of the
            // lists named by the gate's list rules.
            g.add("lists", new JsonArray());
            o.add("threadgate", g);
        }
        return o;
    }

    static String replyParent(Rec post) {
        JsonObject reply = post.value.has("reply") ? post.value.getAsJsonObject("reply") : null;
        return reply == null || !reply.has("parent") ? null : str(reply.getAsJsonObject("parent"), "uri");
    }

    static String replyRoot(Rec post) {
        JsonObject reply = post.value.has("reply") ? post.value.getAsJsonObject("reply") : null;
        return reply == null || !reply.has("root") ? null : str(reply.getAsJsonObject("root"), "uri");
    }

    /** The uri of the record a post quotes (a record or record-with-media embed), or null. */
    static String quoted(Rec post) {
        JsonObject embed = post.value.has("embed") ? post.value.getAsJsonObject("embed") : null;
        if (embed == null) return null;
        String type = str(embed, "$type");
        if ("app.bsky.embed.record".equals(type)) return str(embed.getAsJsonObject("record"), "uri");
        if ("app.bsky.embed.recordWithMedia".equals(type)) {
            JsonObject rec = embed.getAsJsonObject("record");
            return rec == null || !rec.has("record") ? null : str(rec.getAsJsonObject("record"), "uri");
        }
        return null;
    }

    /** Whether the post has media of its own (images, video, link card or media next to a quote). */
    static boolean hasMedia(Rec post) {
        JsonObject embed = post.value.has("embed") ? post.value.getAsJsonObject("embed") : null;
        String type = embed == null ? null : str(embed, "$type");
        return type != null && !"app.bsky.embed.record".equals(type);
    }

    /** The thread's root post's threadgate (same record key as the root post, in its author's repo). */
    Rec threadgate(Rec post) {
        String root = replyRoot(post);
        Rec r = root == null ? post : store.find(root);
        return r == null ? null : store.find(r.did, "app.bsky.feed.threadgate", r.rkey);
    }

    boolean canReply(Rec post, String viewer) {
        Rec gate = threadgate(post);
        String root = replyRoot(post);
        Rec rootPost = root == null ? post : store.find(root);
        if (gate == null || rootPost == null || rootPost.did.equals(viewer)) return true;
        JsonElement allow = gate.value.get("allow");
        if (allow == null || !allow.isJsonArray()) return true;
        for (JsonElement e : allow.getAsJsonArray()) {
            JsonObject rule = e.getAsJsonObject();
            String type = str(rule, "$type");
            if ("app.bsky.feed.threadgate#mentionRule".equals(type) && mentions(rootPost, viewer)) return true;
            if ("app.bsky.feed.threadgate#followingRule".equals(type) && store.follows(rootPost.did, viewer)) return true;
            if ("app.bsky.feed.threadgate#followerRule".equals(type) && store.follows(viewer, rootPost.did)) return true;
            if ("app.bsky.feed.threadgate#listRule".equals(type)) {
                String list = str(rule, "list");
                if (store.count("app.bsky.graph.listitem", r -> viewer.equals(r.subject()) && list != null && list.equals(r.str("list"))) > 0) return true;
            }
        }
        return false;
    }

    private boolean embeddingDisabled(Rec post, String viewer) {
        if (post.did.equals(viewer)) return false;
        Rec gate = store.find(post.did, "app.bsky.feed.postgate", post.rkey);
        JsonElement rules = gate == null ? null : gate.value.get("embeddingRules");
        if (rules == null || !rules.isJsonArray()) return false;
        for (JsonElement e : rules.getAsJsonArray()) {
            if ("app.bsky.feed.postgate#disableRule".equals(str(e.getAsJsonObject(), "$type"))) return true;
        }
        return false;
    }

    static boolean mentions(Rec post, String did) {
        JsonElement facets = post.value.get("facets");
        if (facets == null || !facets.isJsonArray()) return false;
        for (JsonElement f : facets.getAsJsonArray()) {
            JsonElement features = f.getAsJsonObject().get("features");
            if (features == null || !features.isJsonArray()) continue;
            for (JsonElement feature : features.getAsJsonArray()) {
                JsonObject fo = feature.getAsJsonObject();
                if ("app.bsky.richtext.facet#mention".equals(str(fo, "$type")) && did.equals(str(fo, "did"))) return true;
            }
        }
        return false;
    }

    JsonObject embedView(JsonObject embed, String did, String viewer, boolean withRecord) {
        String type = str(embed, "$type");
        if (type == null) return null;
        switch (type) {
            case "app.bsky.embed.images": {
                JsonObject o = typed("app.bsky.embed.images#view");
                JsonArray images = new JsonArray();
                for (JsonElement e : embed.getAsJsonArray("images")) {
                    JsonObject in = e.getAsJsonObject();
                    JsonObject img = new JsonObject();
                    String url = blobUrl(did, in.get("image"));
                    // thumb and fullsize are the same getBlob URL here, whereas the Bluesky
                    // AppView gives separate CDN URLs for a resized thumbnail and the full-size
                    // picture.
                    img.addProperty("thumb", url);
                    img.addProperty("fullsize", url);
                    img.addProperty("alt", in.has("alt") ? in.get("alt").getAsString() : "");
                    if (in.has("aspectRatio")) img.add("aspectRatio", in.get("aspectRatio"));
                    images.add(img);
                }
                o.add("images", images);
                return o;
            }
            case "app.bsky.embed.external": {
                JsonObject o = typed("app.bsky.embed.external#view");
                JsonObject in = embed.getAsJsonObject("external");
                JsonObject ext = new JsonObject();
                copy(in, ext, "uri");
                copy(in, ext, "title");
                copy(in, ext, "description");
                String thumb = blobUrl(did, in.get("thumb"));
                if (thumb != null) ext.addProperty("thumb", thumb);
                o.add("external", ext);
                return o;
            }
            case "app.bsky.embed.video": {
                JsonObject o = typed("app.bsky.embed.video#view");
                JsonObject video = embed.getAsJsonObject("video");
                o.addProperty("cid", blobCid(video));
                // playlist is the raw blob URL in this stub, whereas the Bluesky AppView gives an
                // HLS playlist URL from its video service.
                o.addProperty("playlist", blobUrl(did, video));
                copy(embed, o, "alt");
                if (embed.has("aspectRatio")) o.add("aspectRatio", embed.get("aspectRatio"));
                return o;
            }
            case "app.bsky.embed.record": {
                if (!withRecord) return null;
                JsonObject o = typed("app.bsky.embed.record#view");
                o.add("record", recordView(str(embed.getAsJsonObject("record"), "uri"), viewer));
                return o;
            }
            case "app.bsky.embed.recordWithMedia": {
                if (!withRecord) return null;
                JsonObject o = typed("app.bsky.embed.recordWithMedia#view");
                JsonObject rec = typed("app.bsky.embed.record#view");
                rec.add("record", recordView(str(embed.getAsJsonObject("record").getAsJsonObject("record"), "uri"), viewer));
                o.add("record", rec);
                JsonObject media = embedView(embed.getAsJsonObject("media"), did, viewer, false);
                if (media != null) o.add("media", media);
                return o;
            }
            default:
                return null;
        }
    }

    /** The view of a quoted record: a post, a feed generator or a list; not-found when it is gone. */
    private JsonObject recordView(String uri, String viewer) {
        Rec r = store.find(uri);
        if (r != null && r.collection.equals("app.bsky.feed.post")) {
            if (hidden(r.did, viewer)) {
                JsonObject o = typed("app.bsky.embed.record#viewBlocked");
                o.addProperty("uri", uri);
                o.addProperty("blocked", true);
                JsonObject author = new JsonObject();
                author.addProperty("did", r.did);
                author.add("viewer", viewerState(store.accounts.get(r.did), viewer));
                o.add("author", author);
                return o;
            }
            JsonObject o = typed("app.bsky.embed.record#viewRecord");
            o.addProperty("uri", r.uri);
            o.addProperty("cid", r.cid);
            o.add("author", profileBasic(store.accounts.get(r.did), viewer));
            o.add("value", r.value);
            o.add("labels", new JsonArray());
            o.addProperty("replyCount", store.count("app.bsky.feed.post", x -> r.uri.equals(replyParent(x))));
            o.addProperty("repostCount", store.count("app.bsky.feed.repost", x -> r.uri.equals(x.subject())));
            o.addProperty("likeCount", store.count("app.bsky.feed.like", x -> r.uri.equals(x.subject())));
            o.addProperty("quoteCount", store.count("app.bsky.feed.post", x -> r.uri.equals(quoted(x))));
            if (r.value.has("embed")) {
                JsonObject inner = embedView(r.value.getAsJsonObject("embed"), r.did, viewer, false);
                if (inner != null) {
                    JsonArray embeds = new JsonArray();
                    embeds.add(inner);
                    o.add("embeds", embeds);
                }
            }
            o.addProperty("indexedAt", Store.time(r.indexedAt));
            return o;
        }
        if (r != null && r.collection.equals("app.bsky.feed.generator")) return generatorView(r, viewer);
        if (r != null && r.collection.equals("app.bsky.graph.list")) return listView(r, viewer);
        JsonObject o = typed("app.bsky.embed.record#viewNotFound");
        o.addProperty("uri", uri);
        o.addProperty("notFound", true);
        return o;
    }

    /**
     * A feed item: the post itself, or, for a repost record, the reposted post with the repost as
     * reason; replies carry their root and parent. Null when the post is gone.
     */
    JsonObject feedItem(Rec r, String viewer) {
        Rec post = r;
        JsonObject reason = null;
        if (r.collection.equals("app.bsky.feed.repost")) {
            post = store.find(r.subject());
            if (post == null) return null;
            reason = typed("app.bsky.feed.defs#reasonRepost");
            reason.add("by", profileBasic(store.accounts.get(r.did), viewer));
            reason.addProperty("indexedAt", Store.time(r.indexedAt));
        }
        JsonObject item = new JsonObject();
        item.add("post", postView(post, viewer));
        String parent = replyParent(post);
        if (parent != null) {
            JsonObject reply = new JsonObject();
            reply.add("root", postOrNotFound(replyRoot(post), viewer));
            reply.add("parent", postOrNotFound(parent, viewer));
            item.add("reply", reply);
        }
        if (reason != null) item.add("reason", reason);
        return item;
    }

    private JsonObject postOrNotFound(String uri, String viewer) {
        Rec r = store.find(uri);
        if (r != null) {
            JsonObject o = postView(r, viewer);
            o.addProperty("$type", "app.bsky.feed.defs#postView");
            return o;
        }
        JsonObject o = typed("app.bsky.feed.defs#notFoundPost");
        o.addProperty("uri", uri);
        o.addProperty("notFound", true);
        return o;
    }

    // ---- feeds, lists, labelers -------------------------------------------------------------

    JsonObject generatorView(Rec g, String viewer) {
        JsonObject o = typed("app.bsky.feed.defs#generatorView");
        o.addProperty("uri", g.uri);
        o.addProperty("cid", g.cid);
        copy(g.value, o, "did");
        o.add("creator", profile(store.accounts.get(g.did), viewer));
        copy(g.value, o, "displayName");
        copy(g.value, o, "description");
        String avatar = blobUrl(g.did, g.value.get("avatar"));
        if (avatar != null) o.addProperty("avatar", avatar);
        o.addProperty("likeCount", store.count("app.bsky.feed.like", r -> g.uri.equals(r.subject())));
        JsonObject v = new JsonObject();
        Rec like = store.by(viewer, "app.bsky.feed.like", g.uri);
        if (like != null) v.addProperty("like", like.uri);
        o.add("viewer", v);
        o.add("labels", new JsonArray());
        o.addProperty("indexedAt", Store.time(g.indexedAt));
        return o;
    }

    JsonObject listView(Rec l, String viewer) {
        JsonObject o = typed("app.bsky.graph.defs#listView");
        o.addProperty("uri", l.uri);
        o.addProperty("cid", l.cid);
        o.add("creator", profile(store.accounts.get(l.did), viewer));
        copy(l.value, o, "name");
        copy(l.value, o, "purpose");
        copy(l.value, o, "description");
        if (l.value.has("descriptionFacets")) o.add("descriptionFacets", l.value.get("descriptionFacets"));
        String avatar = blobUrl(l.did, l.value.get("avatar"));
        if (avatar != null) o.addProperty("avatar", avatar);
        o.addProperty("listItemCount", store.count("app.bsky.graph.listitem", r -> l.uri.equals(r.str("list"))));
        JsonObject v = new JsonObject();
        // A list's muted flag is fixed at false here, unlike the Bluesky AppView, which reports
        // whether the viewer has muted the list.
        v.addProperty("muted", false);
        o.add("viewer", v);
        o.add("labels", new JsonArray());
        o.addProperty("indexedAt", Store.time(l.indexedAt));
        return o;
    }

    JsonObject labelerView(Rec service, String viewer, boolean detailed) {
        JsonObject o = typed(detailed ? "app.bsky.labeler.defs#labelerViewDetailed" : "app.bsky.labeler.defs#labelerView");
        o.addProperty("uri", service.uri);
        o.addProperty("cid", service.cid);
        o.add("creator", profile(store.accounts.get(service.did), viewer));
        if (detailed) o.add("policies", service.value.get("policies"));
        o.addProperty("likeCount", store.count("app.bsky.feed.like", r -> service.uri.equals(r.subject())));
        JsonObject v = new JsonObject();
        Rec like = store.by(viewer, "app.bsky.feed.like", service.uri);
        if (like != null) v.addProperty("like", like.uri);
        o.add("viewer", v);
        o.add("labels", new JsonArray());
        o.addProperty("indexedAt", Store.time(service.indexedAt));
        return o;
    }

    // ---- helpers ----------------------------------------------------------------------------

    static String blobCid(JsonObject blob) {
        JsonElement ref = blob.get("ref");
        if (ref != null && ref.isJsonObject()) return str(ref.getAsJsonObject(), "$link");
        return str(blob, "cid");
    }

    /** Blobs are served by com.atproto.sync.getBlob on this same host, where the CDN would be. */
    String blobUrl(String did, JsonElement blob) {
        if (blob == null || !blob.isJsonObject()) return null;
        String cid = blobCid(blob.getAsJsonObject());
        if (cid == null) return null;
        return store.pdsUrl + "/xrpc/com.atproto.sync.getBlob?did=" + URLEncoder.encode(did, StandardCharsets.UTF_8) + "&cid=" + cid;
    }

    static JsonObject typed(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("$type", type);
        return o;
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static void copy(JsonObject from, JsonObject to, String name) {
        JsonElement e = from.get(name);
        if (e != null && !e.isJsonNull()) to.add(name, e);
    }
}
