// Stand-in for a Misskey server: the API (POST /api/<endpoint> with a JSON body) and the auth session page.
package fediverse.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import fediverse.server.Http.ApiError;
import fediverse.server.Http.Handler;
import fediverse.server.Http.Part;
import fediverse.server.Http.Request;
import fediverse.server.Http.Response;
import fediverse.server.Http.Router;
import fediverse.server.Store.Announcement;
import fediverse.server.Store.Antenna;
import fediverse.server.Store.App;
import fediverse.server.Store.AuthSession;
import fediverse.server.Store.Channel;
import fediverse.server.Store.Clip;
import fediverse.server.Store.CustomEmoji;
import fediverse.server.Store.Edge;
import fediverse.server.Store.Media;
import fediverse.server.Store.Notification;
import fediverse.server.Store.Poll;
import fediverse.server.Store.Post;
import fediverse.server.Store.User;
import fediverse.server.Store.UserList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

/**
 * The Misskey API over the shared store: the signed-in user ("i"), notes and timelines (paged
 * with sinceId/untilId), reactions, favorites, renotes, polls, following and blocking, lists,
 * clips, antennas, channels, drive uploads, hashtag trends, announcements, meta and emojis, and
 * app registration with auth sessions. Ids are 10-digit base-36 texts (aid).
 */
final class MisskeyApi {

    private final Store store;

    MisskeyApi(Store store) {
        this.store = store;
    }

    // ---------------------------------------------------------------- errors, auth, parameters

    static ApiError error(int status, String code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("message", message);
        error.put("code", code);
        // The error id here is a name-based UUID of the code, so one code gives the same id on
        // every endpoint. In Misskey, each endpoint declares its own fixed id for each of its
        // errors, so the same code can carry different ids on different endpoints.
        error.put("id", UUID.nameUUIDFromBytes(code.getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString());
        error.put("kind", status == 401 || status == 403 ? "permission" : status >= 500 ? "server" : "client");
        return new ApiError(status, Collections.singletonMap("error", error));
    }

    private static ApiError invalidParam(String name) {
        return error(400, "INVALID_PARAM", "Invalid param: " + name + ".");
    }

    /** The user of the "i" token, or null when there is none and none is required. */
    private User me(Request r, boolean required) {
        String i = r.param("i");
        if (i == null || i.isEmpty()) {
            if (required) {
                throw error(401, "CREDENTIAL_REQUIRED", "Credential required.");
            }
            return null;
        }
        User user = store.userForToken(i);
        if (user == null) {
            throw error(401, "AUTHENTICATION_FAILED", "Authentication failed. Please ensure your token is correct.");
        }
        return user;
    }

    private static Long viewerId(User viewer) {
        return viewer == null ? null : viewer.id;
    }

    private static Long aid(Request r, String name) {
        return Store.parseAid(r.param(name));
    }

    private static String aid(long id) {
        return Store.aid(id);
    }

    private Post note(Request r, User viewer) {
        Post post = store.post(aid(r, "noteId"));
        if (post == null || !store.canSee(post, viewerId(viewer))) {
            throw error(400, "NO_SUCH_NOTE", "No such note.");
        }
        return post;
    }

    private User userParam(Request r, String name) {
        User user = store.user(aid(r, name));
        if (user == null) {
            throw error(400, "NO_SUCH_USER", "No such user.");
        }
        return user;
    }

    private static int limit(Request r, int fallback, int max) {
        Integer limit = r.integer("limit");
        if (limit == null) {
            return fallback;
        }
        if (limit < 1 || limit > max) {
            throw invalidParam("limit");
        }
        return limit;
    }

    private static <T> List<T> page(Request r, List<T> newestFirst, ToLongFunction<T> id) {
        return Store.pageMisskey(newestFirst, id, aid(r, "sinceId"), aid(r, "untilId"), limit(r, 10, 100));
    }

    private List<Object> notes(Request r, List<Post> newestFirst, User viewer) {
        return page(r, newestFirst, p -> p.id).stream().map(p -> note(p, viewer)).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- rendering

    private static String visibility(String mastodon) {
        switch (mastodon) {
            case "unlisted":
                return "home";
            case "private":
                return "followers";
            case "direct":
            case "personal":
                return "specified";
            default:
                return "public";
        }
    }

    private static String fromMisskeyVisibility(String misskey) {
        if (misskey == null) {
            return "public";
        }
        switch (misskey) {
            case "public":
                return "public";
            case "home":
                return "unlisted";
            case "followers":
                return "private";
            case "specified":
                return "direct";
            default:
                throw invalidParam("visibility");
        }
    }

    private Map<String, Object> emojiMap(String... texts) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (CustomEmoji emoji : store.emojisIn(texts)) {
            map.put(emoji.shortcode, store.emojiUrl(emoji.shortcode));
        }
        return map;
    }

    private String onlineStatus(User u) {
        if (!u.isLocal()) {
            return "unknown";
        }
        long idle = store.now() - u.lastActiveAt;
        return idle < 10 * 60 * 1000L ? "online" : idle < 3 * 24 * 3600 * 1000L ? "active" : "offline";
    }

    Map<String, Object> userLite(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", aid(u.id));
        m.put("name", u.displayName);
        m.put("username", u.username);
        m.put("host", u.host);
        m.put("avatarUrl", store.avatarUrl(u));
        m.put("avatarBlurhash", null);
        m.put("avatarDecorations", Collections.emptyList());
        m.put("isBot", u.bot);
        // In this stub, isCat is always false, and avatarDecorations and badgeRoles are always
        // empty, whatever the user has. Misskey reports the user's own cat setting, avatar
        // decorations and badge roles.
        m.put("isCat", false);
        m.put("emojis", emojiMap(u.displayName));
        m.put("onlineStatus", onlineStatus(u));
        m.put("badgeRoles", Collections.emptyList());
        return m;
    }

    Map<String, Object> userDetailed(User u, User viewer) {
        Map<String, Object> m = userLite(u);
        m.put("url", u.isLocal() ? null : store.profileUrl(u));
        m.put("uri", u.isLocal() ? null : store.profileUrl(u));
        m.put("createdAt", Store.iso(u.createdAt));
        m.put("updatedAt", null);
        m.put("bannerUrl", store.headerUrl(u));
        m.put("bannerBlurhash", null);
        m.put("isLocked", u.locked);
        m.put("description", u.note);
        List<Object> fields = new ArrayList<>();
        for (String[] field : u.fields) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("name", field[0]);
            f.put("value", field[1]);
            fields.add(f);
        }
        m.put("fields", fields);
        m.put("followersCount", store.followersCount(u.id));
        m.put("followingCount", store.followingCount(u.id));
        m.put("notesCount", store.postsCount(u.id));
        List<Post> pinned = u.pinned.stream().map(store::post)
                .filter(p -> p != null && store.canSee(p, viewerId(viewer))).collect(Collectors.toList());
        m.put("pinnedNoteIds", pinned.stream().map(p -> aid(p.id)).collect(Collectors.toList()));
        m.put("pinnedNotes", pinned.stream().map(p -> note(p, viewer)).collect(Collectors.toList()));
        m.put("roles", Collections.emptyList());
        if (viewer != null && viewer.id != u.id) {
            m.put("isFollowing", store.isFollowing(viewer.id, u.id));
            m.put("isFollowed", store.isFollowing(u.id, viewer.id));
            m.put("hasPendingFollowRequestFromYou", store.hasRequested(viewer.id, u.id));
            m.put("hasPendingFollowRequestToYou", store.hasRequested(u.id, viewer.id));
            m.put("isBlocking", store.isBlocking(viewer.id, u.id));
            m.put("isBlocked", store.isBlocking(u.id, viewer.id));
            // isMuted is always false here, and it is false again in users/relation. Misskey
            // reports whether the viewer has muted the user.
            m.put("isMuted", false);
        }
        return m;
    }

    private static Map<String, Object> policies() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("gtlAvailable", true);
        m.put("ltlAvailable", true);
        m.put("canPublicNote", true);
        m.put("antennaLimit", 5);
        m.put("clipLimit", 10);
        m.put("userListLimit", 10);
        return m;
    }

    private Map<String, Object> signedIn(User u) {
        Map<String, Object> m = userDetailed(u, null);
        m.put("avatarId", u.avatarMediaId == null ? null : aid(u.avatarMediaId));
        m.put("bannerId", u.headerMediaId == null ? null : aid(u.headerMediaId));
        m.put("isModerator", false);
        m.put("isAdmin", false);
        // hasUnreadNotification is fixed at false in this stub. Misskey reports whether the
        // signed-in user has unread notifications.
        m.put("hasUnreadNotification", false);
        m.put("hasPendingReceivedFollowRequest", store.followRequests.stream().anyMatch(e -> e.to == u.id));
        m.put("policies", policies());
        return m;
    }

    Map<String, Object> file(Media media) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", aid(media.id));
        m.put("createdAt", Store.iso(media.createdAt));
        m.put("name", media.name);
        m.put("type", media.contentType);
        // The md5 field here is not an MD5 digest. It holds the first 32 hex characters of a
        // SHA-256 over the file bytes, which are read byte for byte as ISO-8859-1. Misskey gives
        // the MD5 hash of the file content, so a client that checks it against its own MD5 will
        // not get a match.
        m.put("md5", Store.sha256Hex(new String(media.data, java.nio.charset.StandardCharsets.ISO_8859_1)).substring(0, 32));
        m.put("size", media.data.length);
        m.put("isSensitive", media.sensitive);
        m.put("blurhash", null);
        m.put("properties", Collections.emptyMap());
        m.put("url", store.mediaUrl(media.id));
        m.put("thumbnailUrl", store.mediaUrl(media.id));
        m.put("comment", media.description);
        m.put("folderId", null);
        m.put("userId", aid(media.userId));
        return m;
    }

    /** A stored reaction as Misskey keys it: the emoji, or ":name@.:" for a custom emoji of this server. */
    private static String reactionKey(String reaction) {
        return reaction.startsWith(":") && reaction.endsWith(":") && reaction.length() > 2
                ? reaction.substring(0, reaction.length() - 1) + "@.:" : reaction;
    }

    private Map<String, Object> channelLite(Channel c) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", aid(c.id));
        m.put("name", c.name);
        m.put("color", c.color);
        m.put("isSensitive", false);
        m.put("allowRenoteToExternal", true);
        m.put("userId", aid(c.userId));
        return m;
    }

    Map<String, Object> note(Post post, User viewer) {
        return note(post, viewer, 0);
    }

    private Map<String, Object> note(Post post, User viewer, int depth) {
        User author = store.user(post.userId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", aid(post.id));
        m.put("createdAt", Store.iso(post.createdAt));
        m.put("updatedAt", post.editedAt == null ? null : Store.iso(post.editedAt));
        m.put("userId", aid(post.userId));
        m.put("user", userLite(author));
        m.put("text", post.text);
        m.put("cw", post.cw);
        m.put("visibility", visibility(post.visibility));
        m.put("localOnly", post.localOnly);
        m.put("reactionAcceptance", null);
        m.put("renoteCount", store.reblogsCount(post.id));
        m.put("repliesCount", store.repliesCount(post.id));
        Map<String, Long> reactions = new LinkedHashMap<>();
        store.reactionCounts(post.id).forEach((reaction, count) -> reactions.put(reactionKey(reaction), count));
        m.put("reactionCount", reactions.values().stream().mapToLong(Long::longValue).sum());
        m.put("reactions", reactions);
        m.put("reactionEmojis", Collections.emptyMap());
        m.put("emojis", emojiMap(post.text, post.cw));
        m.put("tags", post.tags.isEmpty() ? null : post.tags);
        m.put("fileIds", post.mediaIds.stream().map(MisskeyApi::aid).collect(Collectors.toList()));
        m.put("files", post.mediaIds.stream().map(store.media::get).filter(x -> x != null).map(this::file).collect(Collectors.toList()));
        m.put("replyId", post.replyId == null ? null : aid(post.replyId));
        Long renoteId = post.reblogOf != null ? post.reblogOf : post.quoteOf;
        m.put("renoteId", renoteId == null ? null : aid(renoteId));
        m.put("mentions", post.mentionIds.isEmpty() ? null : post.mentionIds.stream().map(MisskeyApi::aid).collect(Collectors.toList()));
        m.put("uri", author.isLocal() ? null : "https://" + author.host + "/notes/" + aid(post.id));
        m.put("url", author.isLocal() ? null : "https://" + author.host + "/notes/" + aid(post.id));
        if (post.poll != null) {
            m.put("poll", poll(post.poll, viewer));
        }
        Channel channel = post.channelId == null ? null : store.channels.get(post.channelId);
        m.put("channelId", channel == null ? null : aid(channel.id));
        m.put("channel", channel == null ? null : channelLite(channel));
        if (viewer != null) {
            Edge mine = store.reaction(viewer.id, post.id);
            m.put("myReaction", mine == null ? null : reactionKey(mine.value));
        }
        Post reply = store.post(post.replyId);
        if (reply != null && depth == 0 && store.canSee(reply, viewerId(viewer))) {
            m.put("reply", note(reply, viewer, depth + 1));
        }
        Post renote = store.post(renoteId);
        if (renote != null && depth < 2 && store.canSee(renote, viewerId(viewer))) {
            m.put("renote", note(renote, viewer, depth + 1));
        }
        return m;
    }

    private Map<String, Object> poll(Poll poll, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("multiple", poll.multiple);
        m.put("expiresAt", poll.expiresAt == null ? null : Store.iso(poll.expiresAt));
        List<Integer> mine = viewer == null ? Collections.emptyList() : poll.votes.getOrDefault(viewer.id, Collections.emptyList());
        List<Object> choices = new ArrayList<>();
        for (int k = 0; k < poll.options.size(); k++) {
            Map<String, Object> choice = new LinkedHashMap<>();
            choice.put("text", poll.options.get(k));
            choice.put("votes", poll.count(k));
            choice.put("isVoted", mine.contains(k));
            choices.add(choice);
        }
        m.put("choices", choices);
        return m;
    }

    private static final Map<String, String> NOTIFICATION_TYPES = new HashMap<>();

    static {
        NOTIFICATION_TYPES.put("mention", "mention");
        NOTIFICATION_TYPES.put("reply", "reply");
        NOTIFICATION_TYPES.put("quote", "quote");
        NOTIFICATION_TYPES.put("renote", "renote");
        NOTIFICATION_TYPES.put("reaction", "reaction");
        NOTIFICATION_TYPES.put("follow", "follow");
        NOTIFICATION_TYPES.put("followRequest", "receiveFollowRequest");
        NOTIFICATION_TYPES.put("followRequestAccepted", "followRequestAccepted");
    }

    private Map<String, Object> notification(Notification n, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", aid(n.id));
        m.put("createdAt", Store.iso(n.createdAt));
        m.put("type", NOTIFICATION_TYPES.get(n.type));
        m.put("isRead", false);
        User actor = store.user(n.actorId);
        m.put("userId", actor == null ? null : aid(actor.id));
        m.put("user", actor == null ? null : userLite(actor));
        Post post = store.post(n.postId);
        if (post != null) {
            m.put("note", note(post, viewer));
        }
        if (n.reaction != null) {
            m.put("reaction", reactionKey(n.reaction));
        }
        return m;
    }

    private Map<String, Object> following(Edge e, boolean withFollowee, boolean withFollower, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", aid(e.id));
        m.put("createdAt", Store.iso(e.createdAt));
        m.put("followeeId", aid(e.to));
        if (withFollowee) {
            m.put("followee", userDetailed(store.user(e.to), viewer));
        }
        m.put("followerId", aid(e.from));
        if (withFollower) {
            m.put("follower", userDetailed(store.user(e.from), viewer));
        }
        return m;
    }

    private Map<String, Object> list(UserList list) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", aid(list.id));
        m.put("createdAt", Store.iso(list.createdAt));
        m.put("name", list.title);
        m.put("userIds", list.members.stream().map(MisskeyApi::aid).collect(Collectors.toList()));
        m.put("isPublic", false);
        return m;
    }

    private Map<String, Object> clip(Clip clip, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", aid(clip.id));
        m.put("createdAt", Store.iso(clip.createdAt));
        m.put("lastClippedAt", store.clipNotes.stream().filter(e -> e.from == clip.id)
                .map(e -> Store.iso(e.createdAt)).reduce((a, b) -> b).orElse(null));
        m.put("userId", aid(clip.userId));
        m.put("user", userLite(store.user(clip.userId)));
        m.put("name", clip.name);
        m.put("description", clip.description);
        m.put("isPublic", clip.isPublic);
        // favoritedCount is always 0 and isFavorited always false here. Misskey counts the users
        // who favorited the clip and reports whether the viewer is one of them.
        m.put("favoritedCount", 0);
        m.put("isFavorited", false);
        m.put("notesCount", store.clipPosts(clip, viewerId(viewer)).size());
        return m;
    }

    private Map<String, Object> antenna(Antenna a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", aid(a.id));
        m.put("createdAt", Store.iso(a.createdAt));
        m.put("name", a.name);
        m.put("keywords", a.keywords);
        m.put("excludeKeywords", a.excludeKeywords);
        m.put("src", a.src);
        m.put("userListId", a.listId == null ? null : aid(a.listId));
        m.put("users", a.users);
        // caseSensitive, localOnly, notify, withReplies and withFile are always false here, and
        // isActive is always true, whatever the antenna holds. Misskey stores each of these per
        // antenna and returns the stored values.
        m.put("caseSensitive", false);
        m.put("localOnly", false);
        m.put("notify", false);
        m.put("withReplies", false);
        m.put("withFile", false);
        m.put("isActive", true);
        m.put("hasUnreadNote", false);
        return m;
    }

    private Map<String, Object> channel(Channel c, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        List<Post> posts = store.channelPosts(viewerId(viewer), c.id);
        m.put("id", aid(c.id));
        m.put("createdAt", Store.iso(c.createdAt));
        m.put("lastNotedAt", posts.isEmpty() ? null : Store.iso(posts.get(0).createdAt));
        m.put("name", c.name);
        m.put("description", c.description);
        m.put("userId", aid(c.userId));
        m.put("bannerUrl", null);
        m.put("pinnedNoteIds", Collections.emptyList());
        m.put("color", c.color);
        m.put("isArchived", false);
        m.put("usersCount", (long) c.followers.size());
        m.put("notesCount", (long) posts.size());
        m.put("isSensitive", false);
        m.put("allowRenoteToExternal", true);
        if (viewer != null) {
            m.put("isFollowing", c.followers.contains(viewer.id));
            m.put("isFavorited", c.favoritedBy.contains(viewer.id));
        }
        return m;
    }

    private Map<String, Object> emoji(CustomEmoji e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("aliases", Collections.singletonList(e.shortcode));
        m.put("name", e.shortcode);
        m.put("category", e.category);
        m.put("url", store.emojiUrl(e.shortcode));
        m.put("localOnly", false);
        m.put("isSensitive", false);
        m.put("roleIdsThatCanBeUsedThisEmojiAsReaction", Collections.emptyList());
        return m;
    }

    private Map<String, Object> meta() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("maintainerName", "admin");
        m.put("maintainerEmail", "admin@" + store.domain);
        m.put("version", "2024.11.0");
        m.put("name", "Fediverse stand-in");
        m.put("shortName", null);
        m.put("uri", store.baseUrl);
        m.put("description", "A local server answering the Mastodon and Misskey APIs from its own data.");
        m.put("langs", Collections.singletonList("en"));
        m.put("iconUrl", store.baseUrl + "/avatars/0.png");
        m.put("bannerUrl", null);
        m.put("maxNoteTextLength", 3000);
        m.put("disableRegistration", true);
        m.put("emojis", store.emojis.stream().map(this::emoji).collect(Collectors.toList()));
        m.put("policies", policies());
        Map<String, Object> features = new LinkedHashMap<>();
        features.put("registration", false);
        features.put("localTimeline", true);
        features.put("globalTimeline", true);
        features.put("miauth", false);
        m.put("features", features);
        return m;
    }

    // ---------------------------------------------------------------- routes

    private void post(Router router, String endpoint, Handler handler) {
        router.add("POST", "/api/" + endpoint, handler);
    }

    void register(Router router) {
        // app and auth
        post(router, "app/create", this::createApp);
        post(router, "auth/session/generate", this::generateSession);
        post(router, "auth/session/userkey", this::userKey);
        router.add("GET", "/auth/:token", this::authPage);
        router.add("POST", "/auth/:token", this::authorize);

        // meta
        post(router, "meta", r -> Response.json(meta()));
        post(router, "emojis", r -> Response.json(Collections.singletonMap("emojis",
                store.emojis.stream().map(this::emoji).collect(Collectors.toList()))));
        post(router, "get-online-users-count", r -> {
            long since = store.now() - 10 * 60 * 1000L;
            return Response.json(Collections.singletonMap("count",
                    store.users.values().stream().filter(u -> u.lastActiveAt >= since).count()));
        });
        post(router, "announcements", r -> {
            me(r, false);
            List<Announcement> all = new ArrayList<>(store.announcements.values());
            Collections.reverse(all);
            return Response.json(page(r, all, a -> a.id).stream().map(a -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", aid(a.id));
                m.put("createdAt", Store.iso(a.createdAt));
                m.put("updatedAt", a.updatedAt == null ? null : Store.iso(a.updatedAt));
                m.put("title", a.title);
                m.put("text", a.text);
                m.put("imageUrl", null);
                m.put("icon", "info");
                m.put("display", "normal");
                m.put("needConfirmationToRead", false);
                m.put("silence", false);
                m.put("forYou", false);
                m.put("isRead", false);
                return m;
            }).collect(Collectors.toList()));
        });
        post(router, "hashtags/trend", r -> Response.json(store.trendingTags().stream().limit(10).map(e -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("tag", e.getKey());
            // chart is always twenty zeros in this stub. Misskey fills the twenty entries with the
            // tag's recent usage counts.
            m.put("chart", Collections.nCopies(20, 0));
            m.put("usersCount", e.getValue());
            return m;
        }).collect(Collectors.toList())));

        // i
        post(router, "i", r -> Response.json(signedIn(me(r, true))));
        post(router, "i/update", this::updateMe);
        post(router, "i/pin", r -> {
            User me = me(r, true);
            Post post = note(r, me);
            if (post.userId != me.id) {
                throw error(400, "NO_SUCH_NOTE", "No such note.");
            }
            if (me.pinned.contains(post.id)) {
                throw error(400, "ALREADY_PINNED", "That note has already been pinned.");
            }
            if (me.pinned.size() >= 5) {
                throw error(400, "PIN_LIMIT_EXCEEDED", "You can not pin notes any more.");
            }
            me.pinned.add(post.id);
            return Response.json(userDetailed(me, me));
        });
        post(router, "i/unpin", r -> {
            User me = me(r, true);
            Post post = note(r, me);
            me.pinned.remove(post.id);
            return Response.json(userDetailed(me, me));
        });
        post(router, "i/favorites", r -> {
            User me = me(r, true);
            List<Edge> edges = reversed(store.bookmarks.stream().filter(e -> e.from == me.id
                    && store.post(e.to) != null && store.canSee(store.post(e.to), me.id)).collect(Collectors.toList()));
            return Response.json(page(r, edges, e -> e.id).stream().map(e -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", aid(e.id));
                m.put("createdAt", Store.iso(e.createdAt));
                m.put("noteId", aid(e.to));
                m.put("note", note(store.post(e.to), me));
                return m;
            }).collect(Collectors.toList()));
        });
        post(router, "i/notifications", r -> {
            User me = me(r, true);
            // Only the limit, sinceId and untilId parameters shape this result. The includeTypes,
            // excludeTypes and markAsRead parameters that Misskey's i/notifications accepts are
            // not read here.
            List<Notification> list = store.notificationsOf(me.id).stream()
                    .filter(n -> NOTIFICATION_TYPES.containsKey(n.type)).collect(Collectors.toList());
            return Response.json(page(r, list, n -> n.id).stream().map(n -> notification(n, me)).collect(Collectors.toList()));
        });

        // notes
        post(router, "notes/timeline", r -> {
            User me = me(r, true);
            return Response.json(notes(r, store.home(me.id, true), me));
        });
        post(router, "notes/local-timeline", r -> {
            User me = me(r, false);
            return Response.json(notes(r, store.publicPosts(viewerId(me), true, true), me));
        });
        post(router, "notes/hybrid-timeline", r -> {
            User me = me(r, true);
            List<Post> merged = new ArrayList<>(store.home(me.id, true));
            for (Post p : store.publicPosts(me.id, true, true)) {
                if (!merged.contains(p)) {
                    merged.add(p);
                }
            }
            merged.sort((a, b) -> Long.compare(b.id, a.id));
            return Response.json(notes(r, merged, me));
        });
        post(router, "notes/global-timeline", r -> {
            User me = me(r, false);
            return Response.json(notes(r, store.publicPosts(viewerId(me), false, true), me));
        });
        post(router, "notes/user-list-timeline", r -> {
            User me = me(r, true);
            UserList list = store.lists.get(aid(r, "listId"));
            if (list == null || list.userId != me.id) {
                throw error(400, "NO_SUCH_LIST", "No such list.");
            }
            return Response.json(notes(r, store.listPosts(list), me));
        });
        post(router, "notes/mentions", r -> {
            User me = me(r, true);
            return Response.json(notes(r, store.mentionsOf(me.id), me));
        });
        post(router, "users/notes", r -> {
            User me = me(r, false);
            User user = userParam(r, "userId");
            return Response.json(notes(r, store.userPosts(viewerId(me), user.id, r.bool("withFiles", false), false), me));
        });
        post(router, "notes/search", r -> {
            User me = me(r, false);
            String query = r.param("query");
            if (query == null || query.isEmpty()) {
                throw invalidParam("query");
            }
            return Response.json(notes(r, store.search(viewerId(me), query), me));
        });
        post(router, "notes/search-by-tag", r -> {
            User me = me(r, false);
            String tag = r.param("tag");
            if (tag == null || tag.isEmpty()) {
                throw invalidParam("tag");
            }
            return Response.json(notes(r, store.tagPosts(viewerId(me), tag.startsWith("#") ? tag.substring(1) : tag), me));
        });
        post(router, "notes/show", r -> {
            User me = me(r, false);
            return Response.json(note(note(r, me), me));
        });
        post(router, "notes/conversation", r -> {
            User me = me(r, false);
            Post post = note(r, me);
            return Response.json(store.ancestors(post, viewerId(me)).stream().limit(limit(r, 10, 100))
                    .map(p -> note(p, me)).collect(Collectors.toList()));
        });
        post(router, "notes/replies", r -> {
            User me = me(r, false);
            Post post = note(r, me);
            return Response.json(notes(r, store.visible(viewerId(me), p -> p.replyId != null && p.replyId == post.id), me));
        });
        post(router, "notes/renotes", r -> {
            User me = me(r, false);
            Post post = note(r, me);
            return Response.json(notes(r, store.visible(viewerId(me), p -> p.reblogOf != null && p.reblogOf == post.id
                    || p.quoteOf != null && p.quoteOf == post.id), me));
        });
        post(router, "notes/reactions", r -> {
            User me = me(r, false);
            Post post = note(r, me);
            String type = r.param("type");
            List<Edge> edges = reversed(store.reactions.stream().filter(e -> e.to == post.id
                    && (type == null || reactionKey(e.value).equals(type))).collect(Collectors.toList()));
            return Response.json(page(r, edges, e -> e.id).stream().map(e -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", aid(e.id));
                m.put("createdAt", Store.iso(e.createdAt));
                m.put("user", userLite(store.user(e.from)));
                m.put("type", reactionKey(e.value));
                return m;
            }).collect(Collectors.toList()));
        });
        post(router, "users/reactions", r -> {
            User me = me(r, false);
            User user = userParam(r, "userId");
            List<Edge> edges = reversed(store.reactions.stream().filter(e -> e.from == user.id
                    && store.post(e.to) != null && store.canSee(store.post(e.to), viewerId(me))).collect(Collectors.toList()));
            return Response.json(page(r, edges, e -> e.id).stream().map(e -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", aid(e.id));
                m.put("createdAt", Store.iso(e.createdAt));
                m.put("user", userLite(user));
                m.put("type", reactionKey(e.value));
                m.put("note", note(store.post(e.to), me));
                return m;
            }).collect(Collectors.toList()));
        });
        post(router, "notes/create", this::createNote);
        post(router, "notes/delete", r -> {
            User me = me(r, true);
            Post post = note(r, me);
            if (post.userId != me.id) {
                throw error(403, "ACCESS_DENIED", "Access denied.");
            }
            store.deletePost(post);
            return Response.noContent();
        });
        post(router, "notes/unrenote", r -> {
            User me = me(r, true);
            Post post = note(r, me);
            for (Post p : new ArrayList<>(store.posts.values())) {
                if (p.userId == me.id && p.reblogOf != null && p.reblogOf == post.id) {
                    store.deletePost(p);
                }
            }
            return Response.noContent();
        });
        post(router, "notes/reactions/create", r -> {
            User me = me(r, true);
            Post post = note(r, me);
            if (store.blockedBetween(me.id, post.userId)) {
                throw error(400, "YOU_HAVE_BEEN_BLOCKED", "You cannot react this note because you have been blocked by this user.");
            }
            if (store.reaction(me.id, post.id) != null) {
                throw error(400, "ALREADY_REACTED", "You are already reacting to that note.");
            }
            store.react(me, post, normalizeReaction(r.param("reaction")));
            return Response.noContent();
        });
        post(router, "notes/reactions/delete", r -> {
            User me = me(r, true);
            Post post = note(r, me);
            if (!store.unreact(me, post)) {
                throw error(400, "NOT_REACTED", "You are not reacting to that note.");
            }
            return Response.noContent();
        });
        post(router, "notes/favorites/create", r -> {
            User me = me(r, true);
            if (!store.addBookmark(me, note(r, me))) {
                throw error(400, "ALREADY_FAVORITED", "The note has already been marked as a favorite.");
            }
            return Response.noContent();
        });
        post(router, "notes/favorites/delete", r -> {
            User me = me(r, true);
            if (!store.removeBookmark(me, note(r, me))) {
                throw error(400, "NOT_FAVORITED", "You have not marked that note a favorite.");
            }
            return Response.noContent();
        });
        post(router, "notes/polls/vote", r -> {
            User me = me(r, true);
            Post post = note(r, me);
            if (post.poll == null) {
                throw error(400, "NO_POLL", "The note does not attach a poll.");
            }
            Integer choice = r.integer("choice");
            if (choice == null || choice < 0 || choice >= post.poll.options.size()) {
                throw error(400, "INVALID_CHOICE", "Choice ID is invalid.");
            }
            if (post.poll.expired(store.now())) {
                throw error(400, "ALREADY_EXPIRED", "The poll is already expired.");
            }
            if (!store.vote(me, post, Collections.singletonList(choice))) {
                throw error(400, "ALREADY_VOTED", "You have already voted.");
            }
            return Response.noContent();
        });

        // users
        post(router, "users/show", this::showUsers);
        post(router, "users/followers", r -> {
            User me = me(r, false);
            User user = userParam(r, "userId");
            List<Edge> edges = reversed(store.follows.stream().filter(e -> e.to == user.id).collect(Collectors.toList()));
            return Response.json(page(r, edges, e -> e.id).stream().map(e -> following(e, false, true, me)).collect(Collectors.toList()));
        });
        post(router, "users/following", r -> {
            User me = me(r, false);
            User user = userParam(r, "userId");
            List<Edge> edges = reversed(store.follows.stream().filter(e -> e.from == user.id).collect(Collectors.toList()));
            return Response.json(page(r, edges, e -> e.id).stream().map(e -> following(e, true, false, me)).collect(Collectors.toList()));
        });
        post(router, "users/relation", r -> {
            User me = me(r, true);
            List<String> ids = r.params("userId");
            boolean single = ids.isEmpty();
            if (single && r.param("userId") != null) {
                ids = Collections.singletonList(r.param("userId"));
            }
            List<Object> result = new ArrayList<>();
            for (String id : ids) {
                User other = store.user(Store.parseAid(id));
                if (other == null) {
                    throw error(400, "NO_SUCH_USER", "No such user.");
                }
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", aid(other.id));
                m.put("isFollowing", store.isFollowing(me.id, other.id));
                m.put("hasPendingFollowRequestFromYou", store.hasRequested(me.id, other.id));
                m.put("hasPendingFollowRequestToYou", store.hasRequested(other.id, me.id));
                m.put("isFollowed", store.isFollowing(other.id, me.id));
                m.put("isBlocking", store.isBlocking(me.id, other.id));
                m.put("isBlocked", store.isBlocking(other.id, me.id));
                m.put("isMuted", false);
                m.put("isRenoteMuted", false);
                result.add(m);
            }
            return Response.json(single && result.size() == 1 ? result.get(0) : result);
        });
        post(router, "users/search", r -> {
            User me = me(r, false);
            String query = r.param("query");
            if (query == null || query.trim().isEmpty()) {
                throw invalidParam("query");
            }
            String q = query.trim().replaceFirst("^@", "").toLowerCase(Locale.ROOT);
            boolean localOnly = r.bool("localOnly", false);
            boolean detail = r.bool("detail", true);
            return Response.json(store.users.values().stream()
                    .filter(u -> !localOnly || u.isLocal())
                    .filter(u -> u.username.toLowerCase(Locale.ROOT).startsWith(q) || u.displayName.toLowerCase(Locale.ROOT).contains(q))
                    .limit(limit(r, 10, 100))
                    .map(u -> detail ? userDetailed(u, me) : userLite(u)).collect(Collectors.toList()));
        });
        post(router, "users/recommendation", r -> {
            User me = me(r, true);
            return Response.json(store.users.values().stream()
                    .filter(u -> u.id != me.id && u.isLocal() && !store.isFollowing(me.id, u.id) && !store.blockedBetween(me.id, u.id))
                    .limit(limit(r, 10, 100)).map(u -> userDetailed(u, me)).collect(Collectors.toList()));
        });
        post(router, "ap/show", r -> {
            User me = me(r, true);
            String uri = r.param("uri");
            Map<String, Object> m = new LinkedHashMap<>();
            // Only users and notes already in the store are matched by their URI. Misskey fetches
            // an unknown URI from its remote server and resolves it. Here, an unknown URI always
            // ends in NO_SUCH_OBJECT.
            for (User u : store.users.values()) {
                if (store.profileUrl(u).equals(uri) || (store.baseUrl + "/users/" + aid(u.id)).equals(uri)) {
                    m.put("type", "User");
                    m.put("object", userDetailed(u, me));
                    return Response.json(m);
                }
            }
            for (Post p : store.posts.values()) {
                User author = store.user(p.userId);
                String noteUri = author.isLocal() ? store.baseUrl + "/notes/" + aid(p.id) : "https://" + author.host + "/notes/" + aid(p.id);
                if (noteUri.equals(uri) && store.canSee(p, me.id)) {
                    m.put("type", "Note");
                    m.put("object", note(p, me));
                    return Response.json(m);
                }
            }
            throw error(400, "NO_SUCH_OBJECT", "No such object.");
        });

        // following and blocking
        post(router, "following/create", r -> {
            User me = me(r, true);
            User other = userParam(r, "userId");
            if (other.id == me.id) {
                throw error(400, "FOLLOWEE_IS_YOURSELF", "Followee is yourself.");
            }
            if (store.isFollowing(me.id, other.id)) {
                throw error(400, "ALREADY_FOLLOWING", "You are already following that user.");
            }
            if (store.isBlocking(other.id, me.id)) {
                throw error(400, "BLOCKED", "You are blocked by that user.");
            }
            if (store.isBlocking(me.id, other.id)) {
                throw error(400, "BLOCKING", "You are blocking that user.");
            }
            store.follow(me, other, null);
            return Response.json(userLite(other));
        });
        post(router, "following/delete", r -> {
            User me = me(r, true);
            User other = userParam(r, "userId");
            if (!store.isFollowing(me.id, other.id)) {
                throw error(400, "NOT_FOLLOWING", "You are not following that user.");
            }
            store.unfollow(me, other);
            return Response.json(userLite(other));
        });
        post(router, "following/requests/accept", r -> {
            User me = me(r, true);
            if (!store.acceptRequest(me, userParam(r, "userId"))) {
                throw error(400, "NO_FOLLOW_REQUEST", "No follow request.");
            }
            return Response.noContent();
        });
        post(router, "following/requests/reject", r -> {
            User me = me(r, true);
            store.rejectRequest(me, userParam(r, "userId"));
            return Response.noContent();
        });
        post(router, "following/requests/list", r -> {
            User me = me(r, true);
            List<Edge> edges = reversed(store.followRequests.stream().filter(e -> e.to == me.id).collect(Collectors.toList()));
            return Response.json(page(r, edges, e -> e.id).stream().map(e -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", aid(e.id));
                m.put("follower", userLite(store.user(e.from)));
                m.put("followee", userLite(store.user(e.to)));
                return m;
            }).collect(Collectors.toList()));
        });
        post(router, "blocking/create", r -> {
            User me = me(r, true);
            User other = userParam(r, "userId");
            if (other.id == me.id) {
                throw error(400, "BLOCKEE_IS_YOURSELF", "Blockee is yourself.");
            }
            if (store.isBlocking(me.id, other.id)) {
                throw error(400, "ALREADY_BLOCKING", "You are already blocking that user.");
            }
            store.block(me, other);
            return Response.json(userDetailed(other, me));
        });
        post(router, "blocking/delete", r -> {
            User me = me(r, true);
            User other = userParam(r, "userId");
            if (!store.unblock(me, other)) {
                throw error(400, "NOT_BLOCKING", "You are not blocking that user.");
            }
            return Response.json(userDetailed(other, me));
        });
        post(router, "blocking/list", r -> {
            User me = me(r, true);
            List<Edge> edges = reversed(store.blocks.stream().filter(e -> e.from == me.id).collect(Collectors.toList()));
            return Response.json(page(r, edges, e -> e.id).stream().map(e -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", aid(e.id));
                m.put("createdAt", Store.iso(e.createdAt));
                m.put("blockeeId", aid(e.to));
                m.put("blockee", userDetailed(store.user(e.to), me));
                return m;
            }).collect(Collectors.toList()));
        });

        // lists
        post(router, "users/lists/create", r -> {
            User me = me(r, true);
            String name = r.param("name");
            if (name == null || name.isEmpty() || name.length() > 100) {
                throw invalidParam("name");
            }
            return Response.json(list(store.createList(me, name, null)));
        });
        post(router, "users/lists/update", r -> {
            UserList list = ownList(r, me(r, true));
            String name = r.param("name");
            if (name != null && !name.isEmpty()) {
                list.title = name;
            }
            return Response.json(list(list));
        });
        post(router, "users/lists/delete", r -> {
            UserList list = ownList(r, me(r, true));
            store.lists.remove(list.id);
            store.antennas.values().removeIf(a -> a.listId != null && a.listId == list.id);
            return Response.noContent();
        });
        post(router, "users/lists/list", r -> {
            User me = me(r, true);
            return Response.json(store.lists.values().stream().filter(l -> l.userId == me.id)
                    .map(this::list).collect(Collectors.toList()));
        });
        post(router, "users/lists/show", r -> Response.json(list(ownList(r, me(r, true)))));
        post(router, "users/lists/push", r -> {
            User me = me(r, true);
            UserList list = ownList(r, me);
            User user = userParam(r, "userId");
            if (store.isBlocking(user.id, me.id)) {
                throw error(400, "YOU_HAVE_BEEN_BLOCKED", "You cannot push this user because you have been blocked by this user.");
            }
            if (!list.members.add(user.id)) {
                throw error(400, "ALREADY_ADDED", "That user has already been added to that list.");
            }
            return Response.noContent();
        });
        post(router, "users/lists/pull", r -> {
            UserList list = ownList(r, me(r, true));
            list.members.remove(userParam(r, "userId").id);
            return Response.noContent();
        });

        // clips
        post(router, "clips/create", r -> {
            User me = me(r, true);
            String name = r.param("name");
            if (name == null || name.isEmpty()) {
                throw invalidParam("name");
            }
            return Response.json(clip(store.createClip(me, name, r.param("description"), r.bool("isPublic", false)), me));
        });
        post(router, "clips/update", r -> {
            User me = me(r, true);
            Clip clip = ownClip(r, me);
            if (r.param("name") != null) {
                clip.name = r.param("name");
            }
            if (r.json.has("description")) {
                clip.description = r.param("description");
            }
            if (r.param("isPublic") != null) {
                clip.isPublic = r.bool("isPublic", clip.isPublic);
            }
            return Response.json(clip(clip, me));
        });
        post(router, "clips/delete", r -> {
            User me = me(r, true);
            Clip clip = ownClip(r, me);
            store.clips.remove(clip.id);
            store.clipNotes.removeIf(e -> e.from == clip.id);
            return Response.noContent();
        });
        post(router, "clips/list", r -> {
            User me = me(r, true);
            List<Clip> mine = store.clips.values().stream().filter(c -> c.userId == me.id).collect(Collectors.toList());
            return Response.json(mine.stream().map(c -> clip(c, me)).collect(Collectors.toList()));
        });
        post(router, "clips/show", r -> {
            User me = me(r, false);
            return Response.json(clip(visibleClip(r, me), me));
        });
        post(router, "clips/notes", r -> {
            User me = me(r, false);
            return Response.json(notes(r, store.clipPosts(visibleClip(r, me), viewerId(me)), me));
        });
        post(router, "clips/add-note", r -> {
            User me = me(r, true);
            Clip clip = ownClip(r, me);
            if (!store.clipNote(clip, note(r, me))) {
                throw error(400, "ALREADY_CLIPPED", "The note has already been clipped.");
            }
            return Response.noContent();
        });
        post(router, "clips/remove-note", r -> {
            User me = me(r, true);
            Clip clip = ownClip(r, me);
            Post post = store.post(aid(r, "noteId"));
            if (post == null || !store.unclipNote(clip, post)) {
                throw error(400, "NO_SUCH_NOTE", "No such note.");
            }
            return Response.noContent();
        });

        // antennas and channels
        post(router, "antennas/list", r -> {
            User me = me(r, true);
            return Response.json(store.antennas.values().stream().filter(a -> a.userId == me.id)
                    .map(this::antenna).collect(Collectors.toList()));
        });
        post(router, "antennas/notes", r -> {
            User me = me(r, true);
            Antenna antenna = store.antennas.get(aid(r, "antennaId"));
            if (antenna == null || antenna.userId != me.id) {
                throw error(400, "NO_SUCH_ANTENNA", "No such antenna.");
            }
            return Response.json(notes(r, store.antennaPosts(antenna), me));
        });
        post(router, "channels/followed", r -> {
            User me = me(r, true);
            return Response.json(channels(r, me, c -> c.followers.contains(me.id)));
        });
        post(router, "channels/my-favorites", r -> {
            User me = me(r, true);
            return Response.json(store.channels.values().stream().filter(c -> c.favoritedBy.contains(me.id))
                    .map(c -> channel(c, me)).collect(Collectors.toList()));
        });
        post(router, "channels/owned", r -> {
            User me = me(r, true);
            return Response.json(channels(r, me, c -> c.userId == me.id));
        });
        post(router, "channels/timeline", r -> {
            User me = me(r, false);
            Channel channel = store.channels.get(aid(r, "channelId"));
            if (channel == null) {
                throw error(400, "NO_SUCH_CHANNEL", "No such channel.");
            }
            return Response.json(notes(r, store.channelPosts(viewerId(me), channel.id), me));
        });

        // drive
        post(router, "drive/files/create", r -> {
            User me = me(r, true);
            Part file = r.files.get("file");
            if (file == null) {
                throw invalidParam("file");
            }
            String name = r.param("name");
            String type = file.contentType == null || file.contentType.equals("application/octet-stream")
                    ? guessType(name == null ? file.filename : name) : file.contentType;
            Media media = store.addMedia(me, name == null ? file.filename : name, type, file.data,
                    r.param("comment"), r.bool("isSensitive", false));
            return Response.json(file(media));
        });
    }

    private static <T> List<T> reversed(List<T> list) {
        Collections.reverse(list);
        return list;
    }

    private List<Object> channels(Request r, User me, java.util.function.Predicate<Channel> filter) {
        List<Channel> found = store.channels.values().stream().filter(filter).collect(Collectors.toList());
        Collections.reverse(found);
        return page(r, found, c -> c.id).stream().map(c -> channel(c, me)).collect(Collectors.toList());
    }

    /** The content type a drive upload sent as application/octet-stream has by its file name. */
    private static String guessType(String name) {
        String type = name == null ? null : java.net.URLConnection.guessContentTypeFromName(name);
        if (type == null && name != null) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".webp")) {
                type = "image/webp";
            } else if (lower.endsWith(".mp4")) {
                type = "video/mp4";
            }
        }
        return type == null ? "application/octet-stream" : type;
    }

    private UserList ownList(Request r, User me) {
        UserList list = store.lists.get(aid(r, "listId"));
        if (list == null || list.userId != me.id) {
            throw error(400, "NO_SUCH_LIST", "No such list.");
        }
        return list;
    }

    private Clip ownClip(Request r, User me) {
        Clip clip = store.clips.get(aid(r, "clipId"));
        if (clip == null || clip.userId != me.id) {
            throw error(400, "NO_SUCH_CLIP", "No such clip.");
        }
        return clip;
    }

    private Clip visibleClip(Request r, User me) {
        Clip clip = store.clips.get(aid(r, "clipId"));
        if (clip == null || !clip.isPublic && (me == null || clip.userId != me.id)) {
            throw error(400, "NO_SUCH_CLIP", "No such clip.");
        }
        return clip;
    }

    /** ":name:" or ":name@.:" for a custom emoji of this server, else the text as given (an emoji). */
    private String normalizeReaction(String reaction) {
        if (reaction == null || reaction.isEmpty()) {
            throw invalidParam("reaction");
        }
        if (reaction.startsWith(":") && reaction.endsWith(":") && reaction.length() > 2) {
            String name = reaction.substring(1, reaction.length() - 1);
            if (name.endsWith("@.")) {
                name = name.substring(0, name.length() - 2);
            }
            if (store.emoji(name) == null) {
                return "❤";
            }
            return ":" + name + ":";
        }
        return reaction;
    }

    private Response showUsers(Request r) {
        User me = me(r, false);
        JsonElement ids = r.json.get("userIds");
        if (ids != null && ids.isJsonArray()) {
            List<Object> found = new ArrayList<>();
            for (JsonElement id : ids.getAsJsonArray()) {
                User u = store.user(Store.parseAid(id.getAsString()));
                if (u != null) {
                    found.add(userDetailed(u, me));
                }
            }
            return Response.json(found);
        }
        User user;
        if (r.param("userId") != null) {
            user = store.user(aid(r, "userId"));
        } else if (r.param("username") != null) {
            user = store.userByName(r.param("username"), r.param("host"));
        } else {
            throw invalidParam("userId");
        }
        if (user == null) {
            throw error(400, "NO_SUCH_USER", "No such user.");
        }
        return Response.json(userDetailed(user, me));
    }

    private Response updateMe(Request r) {
        User me = me(r, true);
        if (r.json.has("name")) {
            me.displayName = r.param("name") == null ? me.username : r.param("name");
        }
        if (r.json.has("description")) {
            me.note = r.param("description") == null ? "" : r.param("description");
        }
        if (r.param("avatarId") != null) {
            me.avatarMediaId = ownImage(r, me, "avatarId");
        }
        if (r.param("bannerId") != null) {
            me.headerMediaId = ownImage(r, me, "bannerId");
        }
        JsonElement fields = r.json.get("fields");
        if (fields != null && fields.isJsonArray()) {
            if (fields.getAsJsonArray().size() > 16) {
                throw invalidParam("fields");
            }
            List<String[]> list = new ArrayList<>();
            for (JsonElement field : fields.getAsJsonArray()) {
                JsonObject f = field.getAsJsonObject();
                String name = f.has("name") && !f.get("name").isJsonNull() ? f.get("name").getAsString() : "";
                String value = f.has("value") && !f.get("value").isJsonNull() ? f.get("value").getAsString() : "";
                if (!name.isEmpty()) {
                    list.add(new String[]{name, value});
                }
            }
            me.fields = list;
        }
        return Response.json(signedIn(me));
    }

    private long ownImage(Request r, User me, String name) {
        Media media = store.media.get(aid(r, name));
        if (media == null || media.userId != me.id) {
            throw error(400, "NO_SUCH_" + (name.equals("avatarId") ? "AVATAR" : "BANNER"), "No such file.");
        }
        if (!media.contentType.startsWith("image/")) {
            throw error(400, name.equals("avatarId") ? "AVATAR_NOT_AN_IMAGE" : "BANNER_NOT_AN_IMAGE", "The file is not an image.");
        }
        return media.id;
    }

    private Response createNote(Request r) {
        User me = me(r, true);
        String text = r.param("text");
        if (text != null && text.length() > 3000) {
            throw error(400, "TOO_LONG", "The text is too long.");
        }
        List<Long> fileIds = new ArrayList<>();
        for (String id : r.params("fileIds")) {
            Long fileId = Store.parseAid(id);
            Media media = fileId == null ? null : store.media.get(fileId);
            if (media == null || media.userId != me.id) {
                throw error(400, "NO_SUCH_FILE", "Some files are not found.");
            }
            fileIds.add(fileId);
        }
        Post reply = null;
        if (r.param("replyId") != null) {
            reply = store.post(aid(r, "replyId"));
            if (reply == null || !store.canSee(reply, me.id)) {
                throw error(400, "NO_SUCH_REPLY_TARGET", "No such reply target.");
            }
            if (reply.reblogOf != null) {
                throw error(400, "CANNOT_REPLY_TO_A_PURE_RENOTE", "You can not reply to a pure Renote.");
            }
        }
        Post renote = null;
        if (r.param("renoteId") != null) {
            renote = store.post(aid(r, "renoteId"));
            if (renote == null || !store.canSee(renote, me.id)) {
                throw error(400, "NO_SUCH_RENOTE_TARGET", "No such renote target.");
            }
            if (renote.reblogOf != null) {
                throw error(400, "CANNOT_RENOTE_TO_A_PURE_RENOTE", "You can not Renote a pure Renote.");
            }
            if (!renote.visibility.equals("public") && !renote.visibility.equals("unlisted") && renote.userId != me.id) {
                throw error(400, "CANNOT_RENOTE_DUE_TO_VISIBILITY", "You can not Renote due to target visibility.");
            }
        }
        Channel channel = null;
        if (r.param("channelId") != null) {
            channel = store.channels.get(aid(r, "channelId"));
            if (channel == null) {
                throw error(400, "NO_SUCH_CHANNEL", "No such channel.");
            }
        }
        boolean hasText = text != null && !text.trim().isEmpty();
        // A poll alone never counts as content here, though the error message names it, because
        // the poll parameter is never read. Misskey accepts a note whose only content is a poll.
        if (!hasText && fileIds.isEmpty() && renote == null) {
            throw error(400, "CONTENT_REQUIRED", "Content required. You need to set text, fileIds, renoteId or poll.");
        }
        boolean pureRenote = renote != null && !hasText && fileIds.isEmpty() && r.param("cw") == null;
        // The poll and visibleUserIds parameters of Misskey's notes/create are not read. A note
        // therefore gets no poll from the request, and a "specified" note gets no recipients from
        // the request.
        Post post = store.createPost(me, hasText ? text : null, r.param("cw"), fromMisskeyVisibility(r.param("visibility")),
                r.bool("localOnly", false), false, reply == null ? null : reply.id,
                pureRenote ? renote.id : null, renote != null && !pureRenote ? renote.id : null,
                fileIds, channel == null ? null : channel.id, null);
        return Response.json(Collections.singletonMap("createdNote", note(post, me)));
    }

    // ---------------------------------------------------------------- app and auth sessions

    private Response createApp(Request r) {
        me(r, false);
        String name = r.param("name");
        String description = r.param("description");
        if (name == null || name.isEmpty()) {
            throw invalidParam("name");
        }
        if (description == null) {
            throw invalidParam("description");
        }
        App app = new App();
        app.id = store.nextId();
        app.name = name;
        app.website = null;
        app.redirectUri = r.param("callbackUrl");
        app.permission = r.params("permission");
        app.clientId = aid(app.id);
        app.secret = Store.randomToken().substring(0, 32);
        store.apps.put(app.clientId, app);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", app.clientId);
        m.put("name", app.name);
        m.put("callbackUrl", app.redirectUri);
        m.put("permission", app.permission);
        m.put("secret", app.secret);
        m.put("isAuthorized", false);
        return Response.json(m);
    }

    private App appBySecret(String secret) {
        for (App app : store.apps.values()) {
            if (app.secret.equals(secret)) {
                return app;
            }
        }
        return null;
    }

    private Response generateSession(Request r) {
        App app = appBySecret(r.param("appSecret"));
        if (app == null) {
            throw error(400, "NO_SUCH_APP", "No such app.");
        }
        AuthSession session = new AuthSession();
        session.token = UUID.randomUUID().toString();
        session.app = app;
        store.authSessions.put(session.token, session);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("token", session.token);
        m.put("url", store.baseUrl + "/auth/" + session.token);
        return Response.json(m);
    }

    private Response userKey(Request r) {
        App app = appBySecret(r.param("appSecret"));
        if (app == null) {
            throw error(400, "NO_SUCH_APP", "No such app.");
        }
        AuthSession session = store.authSessions.get(r.param("token"));
        if (session == null || session.app != app) {
            throw error(400, "NO_SUCH_SESSION", "No such session.");
        }
        if (session.userId == null) {
            throw error(400, "PENDING_SESSION", "This session is not completed yet.");
        }
        store.authSessions.remove(session.token);
        String accessToken = Store.randomToken().substring(0, 32);
        store.tokens.put(accessToken, session.userId);
        store.tokens.put(Store.sha256Hex(accessToken + app.secret), session.userId);
        User user = store.user(session.userId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("accessToken", accessToken);
        m.put("user", userDetailed(user, user));
        return Response.json(m);
    }

    private Response authPage(Request r) {
        AuthSession session = store.authSessions.get(r.param("token"));
        if (session == null) {
            return Pages.error("Authorization failed", "No such session.");
        }
        List<String> usernames = store.users.values().stream().filter(User::isLocal).map(u -> u.username).collect(Collectors.toList());
        return Response.html(Pages.authorize("/auth/" + session.token, session.app.name,
                "use your account (" + String.join(", ", session.app.permission) + ")", usernames, Collections.emptyMap()));
    }

    private Response authorize(Request r) {
        AuthSession session = store.authSessions.get(r.param("token"));
        if (session == null) {
            return Pages.error("Authorization failed", "No such session.");
        }
        if (!"approve".equals(r.param("decision"))) {
            store.authSessions.remove(session.token);
            return Response.html(Pages.message("Denied", "The application was not allowed to use your account."));
        }
        // The approving account is chosen on the page by its username alone, and any local account
        // can be picked. Misskey authorizes the session for the user who is signed in to its web
        // client.
        User user = store.userByName(r.param("username"), null);
        if (user == null) {
            return Pages.error("Authorization failed", "No such account.");
        }
        session.userId = user.id;
        String callback = session.app.redirectUri;
        if (callback == null || callback.isEmpty()) {
            return Response.html(Pages.message("Authorized", "You can go back to the application now."));
        }
        return Response.redirect(callback + (callback.contains("?") ? "&" : "?") + "token=" + session.token);
    }
}
