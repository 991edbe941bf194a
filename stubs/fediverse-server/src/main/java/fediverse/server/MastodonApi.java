// Stand-in for a Mastodon server: the REST API (/api/v1, /api/v2) and the OAuth pages the app uses.
package fediverse.server;

import fediverse.server.Http.ApiError;
import fediverse.server.Http.Part;
import fediverse.server.Http.Request;
import fediverse.server.Http.Response;
import fediverse.server.Http.Router;
import fediverse.server.Store.Announcement;
import fediverse.server.Store.App;
import fediverse.server.Store.AuthCode;
import fediverse.server.Store.CustomEmoji;
import fediverse.server.Store.Edge;
import fediverse.server.Store.Media;
import fediverse.server.Store.Notification;
import fediverse.server.Store.Poll;
import fediverse.server.Store.Post;
import fediverse.server.Store.User;
import fediverse.server.Store.UserList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The Mastodon API over the shared store: accounts, statuses, timelines (with Link header paging),
 * notifications, lists, search, media, polls, tags, announcements, instance info, and Fedibird's
 * emoji reactions, personal visibility and quotes. Answers carry X-RateLimit-* headers counted per
 * token in five-minute windows.
 */
final class MastodonApi {

    private static final Pattern LINKABLE = Pattern.compile(
            "(https?://[^\\s<>\"]+)|" + Store.MENTION.pattern() + "|" + Store.HASHTAG.pattern());
    private static final int RATE_LIMIT = 300;
    private static final long RATE_WINDOW = 5 * 60 * 1000L;
    private static final List<String> VISIBILITIES =
            Arrays.asList("public", "unlisted", "private", "direct", "personal", "public_unlisted");

    private final Store store;
    private final Map<String, long[]> rateWindows = new HashMap<>();

    MastodonApi(Store store) {
        this.store = store;
    }

    // ---------------------------------------------------------------- errors, auth, parameters

    static ApiError error(int status, String message) {
        return new ApiError(status, Collections.singletonMap("error", message));
    }

    private static ApiError notFound() {
        return error(404, "Record not found");
    }

    /** The signed-in user, or null when the request has no token and none is required. */
    private User me(Request r, boolean required) {
        String header = r.header("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            if (required) {
                throw error(401, "The access token is invalid");
            }
            return null;
        }
        User user = store.userForToken(header.substring(7).trim());
        if (user == null) {
            throw error(401, "The access token is invalid");
        }
        return user;
    }

    private static Long viewerId(User viewer) {
        return viewer == null ? null : viewer.id;
    }

    private long id(Request r, String name) {
        Long id = Store.parseDecimal(r.param(name));
        if (id == null) {
            throw notFound();
        }
        return id;
    }

    private User account(Request r) {
        User user = store.user(id(r, "id"));
        if (user == null) {
            throw notFound();
        }
        return user;
    }

    /** The status of the path's id, 404 when it is gone or the viewer may not see it. */
    private Post status(Request r, User viewer) {
        Post post = store.post(id(r, "id"));
        if (post == null || !store.canSee(post, viewerId(viewer))) {
            throw notFound();
        }
        return post;
    }

    private UserList ownList(Request r, User me) {
        UserList list = store.lists.get(id(r, "id"));
        if (list == null || list.userId != me.id) {
            throw notFound();
        }
        return list;
    }

    private static int limit(Request r, int fallback, int max) {
        Integer limit = r.integer("limit");
        return limit == null || limit <= 0 ? fallback : Math.min(limit, max);
    }

    /** One page of the newest-first items, with the Link header pointing at the next and previous pages. */
    private <T> Response paged(Request r, List<T> newestFirst, ToLongFunction<T> id, java.util.function.Function<T, Object> render,
                               int fallbackLimit, int maxLimit) {
        int limit = limit(r, fallbackLimit, maxLimit);
        List<T> page = Store.page(newestFirst, id, Store.parseDecimal(r.param("max_id")),
                Store.parseDecimal(r.param("since_id")), Store.parseDecimal(r.param("min_id")), limit);
        List<Object> body = page.stream().map(render).collect(Collectors.toList());
        Response response = Response.json(body);
        if (!page.isEmpty()) {
            StringBuilder base = new StringBuilder(store.baseUrl).append(r.path).append('?');
            r.query.forEach((name, values) -> {
                if (!name.equals("max_id") && !name.equals("min_id") && !name.equals("since_id")) {
                    values.forEach(v -> base.append(encode(name)).append('=').append(encode(v)).append('&'));
                }
            });
            response.header("Link", "<" + base + "max_id=" + id.applyAsLong(page.get(page.size() - 1)) + ">; rel=\"next\", <"
                    + base + "min_id=" + id.applyAsLong(page.get(0)) + ">; rel=\"prev\"");
        }
        return response;
    }

    private static String encode(String text) {
        return java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The rate limit headers for the request's token (or for requests without one). */
    void addRateLimit(Request r, Response response) {
        String header = r.header("Authorization");
        String key = header == null ? "anonymous" : header;
        long now = store.now();
        long[] window = rateWindows.get(key);
        if (window == null || window[0] + RATE_WINDOW <= now) {
            window = new long[]{now - now % RATE_WINDOW, 0};
            rateWindows.put(key, window);
        }
        window[1]++;
        response.header("X-RateLimit-Limit", String.valueOf(RATE_LIMIT));
        response.header("X-RateLimit-Remaining", String.valueOf(Math.max(0, RATE_LIMIT - window[1])));
        response.header("X-RateLimit-Reset", Store.iso(window[0] + RATE_WINDOW));
    }

    // ---------------------------------------------------------------- rendering

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** Plain text as Mastodon's HTML: paragraphs, line breaks, and links for URLs, mentions and tags. */
    String html(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String paragraph : text.trim().split("\n{2,}")) {
            out.append("<p>");
            Matcher m = LINKABLE.matcher(paragraph);
            int last = 0;
            while (m.find()) {
                out.append(escape(paragraph.substring(last, m.start())));
                if (m.group(1) != null) {
                    // The link's text is the whole escaped URL; Mastodon instead wraps the scheme
                    // and the tail of a long URL in "invisible" and "ellipsis" spans so that
                    // clients show it shortened.
                    out.append("<a href=\"").append(escape(m.group(1)))
                            .append("\" rel=\"nofollow noopener noreferrer\" target=\"_blank\">")
                            .append(escape(m.group(1))).append("</a>");
                } else if (m.group(2) != null) {
                    User user = store.userByName(m.group(2), m.group(3));
                    if (user == null) {
                        out.append(escape(m.group()));
                    } else {
                        out.append("<span class=\"h-card\"><a href=\"").append(escape(store.profileUrl(user)))
                                .append("\" class=\"u-url mention\">@<span>").append(escape(user.username))
                                .append("</span></a></span>");
                    }
                } else {
                    out.append("<a href=\"").append(escape(store.tagUrl(m.group(4).toLowerCase(Locale.ROOT))))
                            .append("\" class=\"mention hashtag\" rel=\"tag\">#<span>").append(escape(m.group(4)))
                            .append("</span></a>");
                }
                last = m.end();
            }
            out.append(escape(paragraph.substring(last)));
            out.append("</p>");
        }
        return out.toString().replace("\n", "<br />");
    }

    Map<String, Object> emoji(CustomEmoji emoji) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("shortcode", emoji.shortcode);
        m.put("url", store.emojiUrl(emoji.shortcode));
        m.put("static_url", store.emojiUrl(emoji.shortcode));
        m.put("visible_in_picker", true);
        m.put("category", emoji.category);
        return m;
    }

    private List<Object> emojis(String... texts) {
        return store.emojisIn(texts).stream().map(this::emoji).collect(Collectors.toList());
    }

    Map<String, Object> account(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(u.id));
        m.put("username", u.username);
        m.put("acct", store.acct(u));
        m.put("display_name", u.displayName);
        m.put("locked", u.locked);
        m.put("bot", u.bot);
        // discoverable and group are fixed for every account here, while Mastodon reports each
        // account's own settings.
        m.put("discoverable", true);
        m.put("group", false);
        m.put("created_at", Store.iso(u.createdAt));
        m.put("note", html(u.note));
        m.put("url", store.profileUrl(u));
        m.put("avatar", store.avatarUrl(u));
        m.put("avatar_static", store.avatarUrl(u));
        m.put("header", store.headerUrl(u));
        m.put("header_static", store.headerUrl(u));
        m.put("followers_count", store.followersCount(u.id));
        m.put("following_count", store.followingCount(u.id));
        m.put("statuses_count", store.postsCount(u.id));
        Post last = store.posts.values().stream().filter(p -> p.userId == u.id).findFirst().orElse(null);
        m.put("last_status_at", last == null ? null : Store.iso(last.createdAt).substring(0, 10));
        List<String> texts = new ArrayList<>(Arrays.asList(u.displayName, u.note));
        u.fields.forEach(f -> texts.add(f[1]));
        m.put("emojis", emojis(texts.toArray(new String[0])));
        List<Object> fields = new ArrayList<>();
        for (String[] field : u.fields) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("name", field[0]);
            f.put("value", html(field[1]));
            f.put("verified_at", null);
            fields.add(f);
        }
        m.put("fields", fields);
        return m;
    }

    Map<String, Object> credentialAccount(User u) {
        Map<String, Object> m = account(u);
        Map<String, Object> source = new LinkedHashMap<>();
        source.put("privacy", "public");
        source.put("sensitive", false);
        source.put("language", null);
        source.put("note", u.note);
        List<Object> fields = new ArrayList<>();
        for (String[] field : u.fields) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("name", field[0]);
            f.put("value", field[1]);
            fields.add(f);
        }
        source.put("fields", fields);
        source.put("follow_requests_count", store.followRequests.stream().filter(e -> e.to == u.id).count());
        m.put("source", source);
        return m;
    }

    Map<String, Object> media(Media media) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(media.id));
        String type = media.contentType.startsWith("image/gif") ? "gifv"
                : media.contentType.startsWith("image/") ? "image"
                : media.contentType.startsWith("video/") ? "video"
                : media.contentType.startsWith("audio/") ? "audio" : "unknown";
        m.put("type", type);
        m.put("url", store.mediaUrl(media.id));
        // preview_url points at the uploaded file itself, blurhash is null and no "meta" object is
        // sent. Mastodon serves a scaled preview, computes a blurhash for images and gives their
        // dimensions in meta.
        m.put("preview_url", store.mediaUrl(media.id));
        m.put("remote_url", null);
        m.put("description", media.description);
        m.put("blurhash", null);
        return m;
    }

    private Map<String, Object> poll(Post post, User viewer) {
        Poll poll = post.poll;
        Map<String, Object> m = new LinkedHashMap<>();
        // The poll's id is the id of its post. Mastodon polls have ids of their own, so a client
        // that keeps the poll id and the status id apart still works here, because
        // /api/v1/polls/:id/votes also looks the id up as a status.
        m.put("id", String.valueOf(post.id));
        m.put("expires_at", poll.expiresAt == null ? null : Store.iso(poll.expiresAt));
        m.put("expired", poll.expired(store.now()));
        m.put("multiple", poll.multiple);
        m.put("votes_count", poll.votesCount());
        m.put("voters_count", (long) poll.votes.size());
        List<Integer> mine = viewer == null ? null : poll.votes.get(viewer.id);
        m.put("voted", mine != null);
        m.put("own_votes", mine == null ? Collections.emptyList() : mine);
        List<Object> options = new ArrayList<>();
        for (int k = 0; k < poll.options.size(); k++) {
            Map<String, Object> option = new LinkedHashMap<>();
            option.put("title", poll.options.get(k));
            option.put("votes_count", poll.count(k));
            options.add(option);
        }
        m.put("options", options);
        m.put("emojis", emojis(poll.options.toArray(new String[0])));
        return m;
    }

    /** A stored reaction as Fedibird names it: the emoji itself, or the shortcode of a custom one. */
    private static String reactionName(String reaction) {
        return reaction.startsWith(":") && reaction.endsWith(":") && reaction.length() > 2
                ? reaction.substring(1, reaction.length() - 1) : reaction;
    }

    private Map<String, Object> emojiReaction(String reaction, long count, Boolean me, List<String> accountIds) {
        Map<String, Object> m = new LinkedHashMap<>();
        String name = reactionName(reaction);
        m.put("name", name);
        m.put("count", count);
        if (accountIds != null) {
            m.put("account_ids", accountIds);
        }
        m.put("me", me);
        if (!name.equals(reaction)) {
            m.put("url", store.emojiUrl(name));
            m.put("static_url", store.emojiUrl(name));
        }
        m.put("domain", null);
        return m;
    }

    private List<Object> emojiReactions(Post post, User viewer) {
        List<Object> result = new ArrayList<>();
        store.reactionCounts(post.id).forEach((reaction, count) -> {
            List<String> ids = store.reactions.stream().filter(e -> e.to == post.id && reaction.equals(e.value))
                    .map(e -> String.valueOf(e.from)).collect(Collectors.toList());
            result.add(emojiReaction(reaction, count, viewer != null && ids.contains(String.valueOf(viewer.id)), ids));
        });
        return result;
    }

    Map<String, Object> status(Post post, User viewer) {
        return status(post, viewer, 0);
    }

    private Map<String, Object> status(Post post, User viewer, int depth) {
        User author = store.user(post.userId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(post.id));
        m.put("created_at", Store.iso(post.createdAt));
        Post parent = store.post(post.replyId);
        m.put("in_reply_to_id", post.replyId == null ? null : String.valueOf(post.replyId));
        m.put("in_reply_to_account_id", parent == null ? null : String.valueOf(parent.userId));
        m.put("sensitive", post.sensitive);
        m.put("spoiler_text", post.cw == null ? "" : post.cw);
        m.put("visibility", post.visibility);
        m.put("language", null);
        m.put("uri", (author.isLocal() ? store.baseUrl : "https://" + author.host) + "/users/" + author.username + "/statuses/" + post.id);
        m.put("url", store.profileUrl(author) + "/" + post.id);
        boolean reblog = post.reblogOf != null;
        m.put("replies_count", reblog ? 0 : store.repliesCount(post.id));
        m.put("reblogs_count", reblog ? 0 : store.reblogsCount(post.id));
        m.put("favourites_count", reblog ? 0 : store.favouritesCount(post.id));
        m.put("edited_at", post.editedAt == null ? null : Store.iso(post.editedAt));
        m.put("favourited", viewer != null && store.favourite(viewer.id, post.id) != null);
        m.put("reblogged", viewer != null && store.reblogBy(viewer.id, post.id) != null);
        // muted is always false here. language and card are always null, whereas Mastodon records
        // conversation mutes, detects the language and fetches link preview cards.
        m.put("muted", false);
        m.put("bookmarked", viewer != null && store.bookmark(viewer.id, post.id) != null);
        if (viewer != null && viewer.id == post.userId) {
            m.put("pinned", viewer.pinned.contains(post.id));
        }
        m.put("content", html(post.text));
        Post original = store.post(post.reblogOf);
        m.put("reblog", original == null ? null : status(original, viewer, depth + 1));
        Post quoted = store.post(post.quoteOf);
        m.put("quote", quoted == null || depth > 1 || !store.canSee(quoted, viewerId(viewer)) ? null : status(quoted, viewer, depth + 1));
        if (post.appName != null) {
            Map<String, Object> application = new LinkedHashMap<>();
            application.put("name", post.appName);
            application.put("website", null);
            m.put("application", application);
        } else {
            m.put("application", null);
        }
        m.put("account", account(author));
        m.put("media_attachments", post.mediaIds.stream().map(store.media::get).filter(x -> x != null)
                .map(this::media).collect(Collectors.toList()));
        List<Object> mentions = new ArrayList<>();
        for (long id : post.mentionIds) {
            User u = store.user(id);
            Map<String, Object> mention = new LinkedHashMap<>();
            mention.put("id", String.valueOf(u.id));
            mention.put("username", u.username);
            mention.put("acct", store.acct(u));
            mention.put("url", store.profileUrl(u));
            mentions.add(mention);
        }
        m.put("mentions", mentions);
        m.put("tags", post.tags.stream().map(t -> tag(t, null)).collect(Collectors.toList()));
        m.put("emojis", emojis(post.text, post.cw));
        m.put("card", null);
        m.put("poll", post.poll == null ? null : poll(post, viewer));
        List<Object> reactions = emojiReactions(post, viewer);
        m.put("emoji_reactions", reactions);
        m.put("emoji_reactions_count", store.reactions.stream().filter(e -> e.to == post.id).count());
        return m;
    }

    Map<String, Object> tag(String name, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("url", store.tagUrl(name));
        // The history is always empty here; Mastodon sends a week of daily usage for a tag.
        m.put("history", Collections.emptyList());
        if (viewer != null) {
            m.put("following", viewer.followedTags.contains(name));
        }
        return m;
    }

    private static final Map<String, String> NOTIFICATION_TYPES = new HashMap<>();

    static {
        NOTIFICATION_TYPES.put("mention", "mention");
        NOTIFICATION_TYPES.put("reply", "mention");
        NOTIFICATION_TYPES.put("renote", "reblog");
        NOTIFICATION_TYPES.put("favourite", "favourite");
        NOTIFICATION_TYPES.put("reaction", "emoji_reaction");
        NOTIFICATION_TYPES.put("follow", "follow");
        NOTIFICATION_TYPES.put("followRequest", "follow_request");
        NOTIFICATION_TYPES.put("update", "update");
    }

    /** The notification as Mastodon shows it, null for a kind Mastodon has no name for. */
    private Map<String, Object> notification(Notification n, User viewer) {
        String type = NOTIFICATION_TYPES.get(n.type);
        if (type == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(n.id));
        m.put("type", type);
        m.put("created_at", Store.iso(n.createdAt));
        User actor = store.user(n.actorId);
        m.put("account", actor == null ? null : account(actor));
        Post post = store.post(n.postId);
        if (post != null && post.reblogOf != null && !n.type.equals("reply") && !n.type.equals("mention")) {
            post = store.post(post.reblogOf);
        }
        m.put("status", post == null ? null : status(post, viewer));
        if (n.reaction != null) {
            m.put("emoji_reaction", emojiReaction(n.reaction, store.reactionCounts(n.postId).getOrDefault(n.reaction, 0L), null, null));
        }
        return m;
    }

    private Map<String, Object> relationship(User me, User other) {
        Map<String, Object> m = new LinkedHashMap<>();
        Edge follow = store.followEdge(me.id, other.id);
        m.put("id", String.valueOf(other.id));
        m.put("following", follow != null);
        m.put("showing_reblogs", follow != null && follow.showReblogs);
        // notifying, muting, muting_notifications, domain_blocking, endorsed and note are fixed
        // here. Mastodon stores each of them per pair of accounts.
        m.put("notifying", false);
        m.put("followed_by", store.isFollowing(other.id, me.id));
        m.put("blocking", store.isBlocking(me.id, other.id));
        m.put("blocked_by", store.isBlocking(other.id, me.id));
        m.put("muting", false);
        m.put("muting_notifications", false);
        m.put("requested", store.hasRequested(me.id, other.id));
        m.put("domain_blocking", false);
        m.put("endorsed", false);
        m.put("note", "");
        return m;
    }

    private static Map<String, Object> list(UserList list) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(list.id));
        m.put("title", list.title);
        m.put("replies_policy", list.repliesPolicy);
        // exclusive is always false and cannot be changed by PUT. Mastodon lets a list hide its
        // members' posts from the home timeline.
        m.put("exclusive", false);
        return m;
    }

    private Map<String, Object> instance() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uri", store.domain);
        m.put("title", "Fediverse stand-in");
        m.put("short_description", "A local server answering the Mastodon and Misskey APIs.");
        m.put("description", "A local server answering the Mastodon and Misskey APIs from its own data.");
        m.put("email", "admin@" + store.domain);
        // The version is fixed and all stats are counted from the in-memory store. Mastodon
        // reports its real release and cached totals.
        m.put("version", "4.2.0");
        m.put("urls", Collections.singletonMap("streaming_api", store.baseUrl.replaceFirst("^http", "ws")));
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("user_count", store.users.values().stream().filter(User::isLocal).count());
        stats.put("status_count", store.posts.values().stream().filter(p -> store.user(p.userId).isLocal()).count());
        stats.put("domain_count", store.users.values().stream().map(u -> u.host).filter(h -> h != null).distinct().count());
        m.put("stats", stats);
        m.put("thumbnail", store.baseUrl + "/avatars/0.png");
        m.put("languages", Collections.singletonList("en"));
        m.put("registrations", false);
        m.put("approval_required", false);
        m.put("invites_enabled", false);
        Map<String, Object> configuration = new LinkedHashMap<>();
        Map<String, Object> statuses = new LinkedHashMap<>();
        statuses.put("max_characters", 500);
        statuses.put("max_media_attachments", 4);
        statuses.put("characters_reserved_per_url", 23);
        configuration.put("statuses", statuses);
        configuration.put("accounts", Collections.singletonMap("max_profile_fields", 4));
        configuration.put("emoji_reactions", Collections.singletonMap("max_reactions_per_account", 1));
        m.put("configuration", configuration);
        // The contact is the first user in the store. Mastodon uses the account the admin
        // configured.
        User admin = store.users.values().iterator().next();
        m.put("contact_account", account(admin));
        m.put("rules", Collections.emptyList());
        m.put("feature_quote", true);
        m.put("fedibird_capabilities", Arrays.asList("emoji_reaction", "visibility_personal", "follow_hashtag",
                "kmyblue_visibility_public_unlisted", "enable_wide_emoji"));
        return m;
    }

    private Map<String, Object> announcement(Announcement a, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(a.id));
        m.put("content", html(a.text));
        m.put("starts_at", null);
        m.put("ends_at", null);
        m.put("all_day", false);
        m.put("published_at", Store.iso(a.createdAt));
        m.put("updated_at", Store.iso(a.updatedAt == null ? a.createdAt : a.updatedAt));
        // read is always false here. Mastodon records when the user dismisses an announcement.
        m.put("read", false);
        m.put("mentions", Collections.emptyList());
        m.put("statuses", Collections.emptyList());
        m.put("tags", Collections.emptyList());
        m.put("emojis", emojis(a.text));
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Edge e : store.announcementReactions) {
            if (e.to == a.id) {
                counts.merge(e.value, 1L, Long::sum);
            }
        }
        List<Object> reactions = new ArrayList<>();
        counts.forEach((name, count) -> {
            boolean me = viewer != null && store.announcementReactions.stream()
                    .anyMatch(e -> e.to == a.id && e.from == viewer.id && name.equals(e.value));
            CustomEmoji custom = store.emoji(name);
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("name", name);
            r.put("count", count);
            r.put("me", me);
            if (custom != null) {
                r.put("url", store.emojiUrl(name));
                r.put("static_url", store.emojiUrl(name));
            }
            reactions.add(r);
        });
        m.put("reactions", reactions);
        return m;
    }

    // ---------------------------------------------------------------- routes

    void register(Router router) {
        // apps and OAuth
        router.add("POST", "/api/v1/apps", this::createApp);
        router.add("GET", "/oauth/authorize", this::authorizePage);
        router.add("POST", "/oauth/authorize", this::authorize);
        router.add("POST", "/oauth/token", this::token);

        // instance
        router.add("GET", "/api/v1/instance", r -> Response.json(instance()));
        router.add("GET", "/api/v1/instance/domain_blocks", r -> Response.json(store.blockedDomains.stream().map(d -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("domain", d);
            m.put("digest", Store.sha256Hex(d));
            // Every blocked domain is reported as a suspension with the same comment. Mastodon
            // reports the severity and public comment set for each block.
            m.put("severity", "suspend");
            m.put("comment", "Spam");
            return m;
        }).collect(Collectors.toList())));
        router.add("GET", "/api/v1/custom_emojis", r -> Response.json(store.emojis.stream().map(this::emoji).collect(Collectors.toList())));
        router.add("GET", "/api/v1/announcements", r -> {
            User me = me(r, true);
            List<Object> all = new ArrayList<>();
            store.announcements.values().forEach(a -> all.add(announcement(a, me)));
            return Response.json(all);
        });
        router.add("PUT", "/api/v1/announcements/:id/reactions/:name", r -> {
            User me = me(r, true);
            Announcement a = store.announcements.get(id(r, "id"));
            if (a == null) {
                throw notFound();
            }
            String name = r.param("name");
            if (name.matches("[A-Za-z0-9_]+") && store.emoji(name) == null) {
                throw error(422, "Validation failed: Name is invalid");
            }
            store.reactToAnnouncement(me, a, name);
            return Response.json(Collections.emptyMap());
        });
        router.add("DELETE", "/api/v1/announcements/:id/reactions/:name", r -> {
            User me = me(r, true);
            long id = id(r, "id");
            String name = r.param("name");
            store.announcementReactions.removeIf(e -> e.from == me.id && e.to == id && name.equals(e.value));
            return Response.json(Collections.emptyMap());
        });

        // accounts
        router.add("GET", "/api/v1/accounts/verify_credentials", r -> Response.json(credentialAccount(me(r, true))));
        router.add("PATCH", "/api/v1/accounts/update_credentials", this::updateCredentials);
        router.add("GET", "/api/v1/accounts/relationships", r -> {
            User me = me(r, true);
            List<Object> result = new ArrayList<>();
            for (String id : r.params("id[]")) {
                User other = store.user(Store.parseDecimal(id));
                if (other != null) {
                    result.add(relationship(me, other));
                }
            }
            return Response.json(result);
        });
        router.add("GET", "/api/v1/accounts/search", r -> {
            me(r, false);
            List<User> found = searchAccounts(r.param("q"));
            return Response.json(found.stream().limit(limit(r, 40, 80)).map(this::account).collect(Collectors.toList()));
        });
        router.add("GET", "/api/v1/accounts/lookup", r -> {
            String acct = r.param("acct");
            User user = acct == null ? null : store.userByAcct(acct);
            if (user == null) {
                throw notFound();
            }
            return Response.json(account(user));
        });
        router.add("GET", "/api/v1/accounts/:id", r -> {
            me(r, false);
            return Response.json(account(account(r)));
        });
        router.add("GET", "/api/v1/accounts/:id/followers", r -> {
            me(r, false);
            User user = account(r);
            List<Edge> edges = reversed(store.follows.stream().filter(e -> e.to == user.id).collect(Collectors.toList()));
            return paged(r, edges, e -> e.id, e -> account(store.user(e.from)), 40, 80);
        });
        router.add("GET", "/api/v1/accounts/:id/following", r -> {
            me(r, false);
            User user = account(r);
            List<Edge> edges = reversed(store.follows.stream().filter(e -> e.from == user.id).collect(Collectors.toList()));
            return paged(r, edges, e -> e.id, e -> account(store.user(e.to)), 40, 80);
        });
        router.add("GET", "/api/v1/accounts/:id/statuses", r -> {
            User me = me(r, false);
            User user = account(r);
            List<Post> posts;
            if (r.bool("pinned", false)) {
                posts = user.pinned.stream().map(store::post)
                        .filter(p -> p != null && store.canSee(p, viewerId(me))).collect(Collectors.toList());
                Collections.reverse(posts);
            } else {
                posts = store.userPosts(viewerId(me), user.id, r.bool("only_media", false), r.bool("exclude_replies", false));
            }
            return paged(r, posts, p -> p.id, p -> status(p, me), 20, 40);
        });
        router.add("POST", "/api/v1/accounts/:id/follow", r -> {
            User me = me(r, true);
            User other = account(r);
            if (other.id == me.id || store.blockedBetween(me.id, other.id)) {
                throw error(403, "This action is not allowed");
            }
            String reblogs = r.param("reblogs");
            store.follow(me, other, reblogs == null ? null : Boolean.valueOf(reblogs));
            return Response.json(relationship(me, other));
        });
        router.add("POST", "/api/v1/accounts/:id/unfollow", r -> {
            User me = me(r, true);
            User other = account(r);
            store.unfollow(me, other);
            return Response.json(relationship(me, other));
        });
        router.add("POST", "/api/v1/accounts/:id/block", r -> {
            User me = me(r, true);
            User other = account(r);
            if (other.id == me.id) {
                throw error(403, "This action is not allowed");
            }
            store.block(me, other);
            return Response.json(relationship(me, other));
        });
        router.add("POST", "/api/v1/accounts/:id/unblock", r -> {
            User me = me(r, true);
            User other = account(r);
            store.unblock(me, other);
            return Response.json(relationship(me, other));
        });
        router.add("GET", "/api/v1/accounts/:id/lists", r -> {
            User me = me(r, true);
            User other = account(r);
            return Response.json(store.lists.values().stream().filter(l -> l.userId == me.id && l.members.contains(other.id))
                    .map(MastodonApi::list).collect(Collectors.toList()));
        });
        router.add("GET", "/api/v2/suggestions", r -> {
            User me = me(r, true);
            Set<Long> followees = store.followees(me.id);
            List<Object> result = new ArrayList<>();
            for (User u : store.users.values()) {
                // Every other user the caller neither follows nor has a block with is suggested,
                // unranked, and "limit" is ignored. Mastodon ranks its suggestions and caps their
                // number.
                if (u.id != me.id && !followees.contains(u.id) && !store.blockedBetween(me.id, u.id)) {
                    Map<String, Object> s = new LinkedHashMap<>();
                    s.put("source", "global");
                    s.put("sources", Collections.singletonList("global"));
                    s.put("account", account(u));
                    result.add(s);
                }
            }
            return Response.json(result);
        });
        router.add("GET", "/api/v1/blocks", r -> {
            User me = me(r, true);
            List<Edge> edges = reversed(store.blocks.stream().filter(e -> e.from == me.id).collect(Collectors.toList()));
            return paged(r, edges, e -> e.id, e -> account(store.user(e.to)), 40, 80);
        });
        router.add("GET", "/api/v1/follow_requests", r -> {
            User me = me(r, true);
            List<Edge> edges = reversed(store.followRequests.stream().filter(e -> e.to == me.id).collect(Collectors.toList()));
            return paged(r, edges, e -> e.id, e -> account(store.user(e.from)), 40, 80);
        });
        router.add("POST", "/api/v1/follow_requests/:id/authorize", r -> {
            User me = me(r, true);
            User requester = account(r);
            if (!store.acceptRequest(me, requester)) {
                throw notFound();
            }
            return Response.json(relationship(me, requester));
        });
        router.add("POST", "/api/v1/follow_requests/:id/reject", r -> {
            User me = me(r, true);
            User requester = account(r);
            if (!store.rejectRequest(me, requester)) {
                throw notFound();
            }
            return Response.json(relationship(me, requester));
        });

        // statuses
        router.add("POST", "/api/v1/statuses", this::postStatus);
        router.add("GET", "/api/v1/statuses/:id", r -> {
            User me = me(r, false);
            return Response.json(status(status(r, me), me));
        });
        router.add("PUT", "/api/v1/statuses/:id", this::editStatus);
        router.add("DELETE", "/api/v1/statuses/:id", r -> {
            User me = me(r, true);
            Post post = status(r, me);
            if (post.userId != me.id) {
                throw notFound();
            }
            Map<String, Object> body = status(post, me);
            body.put("text", post.text == null ? "" : post.text);
            store.deletePost(post);
            return Response.json(body);
        });
        router.add("GET", "/api/v1/statuses/:id/context", r -> {
            User me = me(r, false);
            Post post = status(r, me);
            List<Post> ancestors = store.ancestors(post, viewerId(me));
            Collections.reverse(ancestors);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("ancestors", ancestors.stream().map(p -> status(p, me)).collect(Collectors.toList()));
            body.put("descendants", store.descendants(post, viewerId(me)).stream().map(p -> status(p, me)).collect(Collectors.toList()));
            return Response.json(body);
        });
        router.add("GET", "/api/v1/statuses/:id/source", r -> {
            User me = me(r, true);
            Post post = status(r, me);
            if (post.userId != me.id) {
                throw notFound();
            }
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("id", String.valueOf(post.id));
            body.put("text", post.text == null ? "" : post.text);
            body.put("spoiler_text", post.cw == null ? "" : post.cw);
            return Response.json(body);
        });
        router.add("GET", "/api/v1/statuses/:id/reblogged_by", r -> {
            User me = me(r, false);
            Post post = status(r, me);
            List<Post> reblogs = store.visible(viewerId(me), p -> p.reblogOf != null && p.reblogOf == post.id);
            return paged(r, reblogs, p -> p.id, p -> account(store.user(p.userId)), 40, 80);
        });
        router.add("GET", "/api/v1/statuses/:id/favourited_by", r -> {
            User me = me(r, false);
            Post post = status(r, me);
            List<Edge> edges = reversed(store.favourites.stream().filter(e -> e.to == post.id).collect(Collectors.toList()));
            return paged(r, edges, e -> e.id, e -> account(store.user(e.from)), 40, 80);
        });
        router.add("GET", "/api/v1/statuses/:id/emoji_reactioned_by", r -> {
            User me = me(r, false);
            Post post = status(r, me);
            List<Object> result = new ArrayList<>();
            for (Edge e : reversed(store.reactions.stream().filter(x -> x.to == post.id).collect(Collectors.toList()))) {
                Map<String, Object> entry = emojiReaction(e.value, 1, me != null && me.id == e.from, null);
                entry.put("account", account(store.user(e.from)));
                result.add(entry);
            }
            return Response.json(result);
        });
        router.add("PUT", "/api/v1/statuses/:id/emoji_reactions/:name", r -> {
            User me = me(r, true);
            Post post = target(status(r, me));
            String name = r.param("name");
            String reaction = name.matches("[A-Za-z0-9_]+") ? ":" + name + ":" : name;
            if (reaction.startsWith(":") && store.emoji(name) == null) {
                throw error(422, "Validation failed: Name is invalid");
            }
            store.react(me, post, reaction);
            return Response.json(status(post, me));
        });
        router.add("DELETE", "/api/v1/statuses/:id/emoji_reactions/:name", r -> {
            User me = me(r, true);
            Post post = target(status(r, me));
            Edge mine = store.reaction(me.id, post.id);
            if (mine != null && reactionName(mine.value).equals(r.param("name"))) {
                store.unreact(me, post);
            }
            return Response.json(status(post, me));
        });
        router.add("GET", "/api/v1/emoji_reactions", r -> {
            User me = me(r, true);
            List<Edge> edges = reversed(store.reactions.stream().filter(e -> e.from == me.id
                    && store.post(e.to) != null && store.canSee(store.post(e.to), me.id)).collect(Collectors.toList()));
            return paged(r, edges, e -> e.id, e -> status(store.post(e.to), me), 20, 40);
        });
        router.add("POST", "/api/v1/statuses/:id/reblog", r -> {
            User me = me(r, true);
            Post post = target(status(r, me));
            // Only public, unlisted and public_unlisted posts can be boosted here. Mastodon also
            // lets the author boost their own followers-only post.
            if (!post.visibility.equals("public") && !post.visibility.equals("unlisted") && !post.visibility.equals("public_unlisted")) {
                throw error(403, "This action is not allowed");
            }
            Post existing = store.reblogBy(me.id, post.id);
            if (existing == null) {
                String visibility = r.param("visibility");
                existing = store.createPost(me, null, null, visibility == null ? "public" : visibility, false, false,
                        null, post.id, null, null, null, null);
            }
            return Response.json(status(existing, me));
        });
        router.add("POST", "/api/v1/statuses/:id/unreblog", r -> {
            User me = me(r, true);
            Post post = target(status(r, me));
            Post existing = store.reblogBy(me.id, post.id);
            if (existing != null) {
                store.deletePost(existing);
            }
            return Response.json(status(post, me));
        });
        router.add("POST", "/api/v1/statuses/:id/favourite", r -> {
            User me = me(r, true);
            Post post = target(status(r, me));
            store.addFavourite(me, post);
            return Response.json(status(post, me));
        });
        router.add("POST", "/api/v1/statuses/:id/unfavourite", r -> {
            User me = me(r, true);
            Post post = target(status(r, me));
            store.removeFavourite(me, post);
            return Response.json(status(post, me));
        });
        router.add("POST", "/api/v1/statuses/:id/bookmark", r -> {
            User me = me(r, true);
            Post post = target(status(r, me));
            store.addBookmark(me, post);
            return Response.json(status(post, me));
        });
        router.add("POST", "/api/v1/statuses/:id/unbookmark", r -> {
            User me = me(r, true);
            Post post = target(status(r, me));
            store.removeBookmark(me, post);
            return Response.json(status(post, me));
        });
        router.add("POST", "/api/v1/statuses/:id/pin", r -> {
            User me = me(r, true);
            Post post = status(r, me);
            if (post.userId != me.id || post.reblogOf != null
                    || !(post.visibility.equals("public") || post.visibility.equals("unlisted"))) {
                throw error(422, "Validation failed: Status can't be pinned");
            }
            if (!me.pinned.contains(post.id)) {
                // There is no cap on pinned posts here. Mastodon refuses a pin once five posts are
                // already pinned.
                me.pinned.add(post.id);
            }
            return Response.json(status(post, me));
        });
        router.add("POST", "/api/v1/statuses/:id/unpin", r -> {
            User me = me(r, true);
            Post post = status(r, me);
            me.pinned.remove(post.id);
            return Response.json(status(post, me));
        });
        // The :id here is the status id, not a separate poll id (see the poll rendering).
        router.add("POST", "/api/v1/polls/:id/votes", r -> {
            User me = me(r, true);
            Post post = status(r, me);
            if (post.poll == null) {
                throw notFound();
            }
            List<Integer> choices = new ArrayList<>();
            for (String choice : r.params("choices[]")) {
                try {
                    choices.add(Integer.parseInt(choice));
                } catch (NumberFormatException e) {
                    throw error(422, "Validation failed: Votes are invalid");
                }
            }
            if (!store.vote(me, post, choices)) {
                throw error(422, post.poll.expired(store.now()) ? "Validation failed: The poll has already ended"
                        : "Validation failed: Votes are invalid or already cast");
            }
            return Response.json(poll(post, me));
        });

        // timelines
        router.add("GET", "/api/v1/timelines/home", r -> {
            User me = me(r, true);
            return paged(r, store.home(me.id, false), p -> p.id, p -> status(p, me), 20, 40);
        });
        router.add("GET", "/api/v1/timelines/public", r -> {
            User me = me(r, false);
            List<Post> posts = store.publicPosts(viewerId(me), r.bool("local", false), false);
            if (r.bool("only_media", false)) {
                posts.removeIf(p -> p.mediaIds.isEmpty());
            }
            return paged(r, posts, p -> p.id, p -> status(p, me), 20, 40);
        });
        router.add("GET", "/api/v1/timelines/tag/:tag", r -> {
            User me = me(r, false);
            return paged(r, store.tagPosts(viewerId(me), r.param("tag")), p -> p.id, p -> status(p, me), 20, 40);
        });
        router.add("GET", "/api/v1/timelines/list/:id", r -> {
            User me = me(r, true);
            return paged(r, store.listPosts(ownList(r, me)), p -> p.id, p -> status(p, me), 20, 40);
        });
        router.add("GET", "/api/v1/timelines/personal", r -> {
            User me = me(r, true);
            List<Post> posts = store.visible(me.id, p -> p.userId == me.id && p.visibility.equals("personal"));
            return paged(r, posts, p -> p.id, p -> status(p, me), 20, 40);
        });
        router.add("GET", "/api/v1/conversations", this::conversations);
        router.add("GET", "/api/v1/favourites", r -> {
            User me = me(r, true);
            List<Edge> edges = reversed(store.favourites.stream().filter(e -> e.from == me.id
                    && store.post(e.to) != null && store.canSee(store.post(e.to), me.id)).collect(Collectors.toList()));
            return paged(r, edges, e -> e.id, e -> status(store.post(e.to), me), 20, 40);
        });
        router.add("GET", "/api/v1/bookmarks", r -> {
            User me = me(r, true);
            List<Edge> edges = reversed(store.bookmarks.stream().filter(e -> e.from == me.id
                    && store.post(e.to) != null && store.canSee(store.post(e.to), me.id)).collect(Collectors.toList()));
            return paged(r, edges, e -> e.id, e -> status(store.post(e.to), me), 20, 40);
        });

        // notifications
        router.add("GET", "/api/v1/notifications", r -> {
            User me = me(r, true);
            List<String> types = r.params("types[]");
            List<String> excluded = r.params("exclude_types[]");
            List<Notification> list = store.notificationsOf(me.id).stream().filter(n -> {
                String type = NOTIFICATION_TYPES.get(n.type);
                return type != null && (types.isEmpty() || types.contains(type)) && !excluded.contains(type);
            }).collect(Collectors.toList());
            return paged(r, list, n -> n.id, n -> notification(n, me), 40, 80);
        });
        router.add("GET", "/api/v1/notifications/:id", r -> {
            User me = me(r, true);
            long id = id(r, "id");
            for (Notification n : store.notificationsOf(me.id)) {
                if (n.id == id && NOTIFICATION_TYPES.containsKey(n.type)) {
                    return Response.json(notification(n, me));
                }
            }
            throw notFound();
        });

        // lists
        router.add("GET", "/api/v1/lists", r -> {
            User me = me(r, true);
            return Response.json(store.lists.values().stream().filter(l -> l.userId == me.id)
                    .map(MastodonApi::list).collect(Collectors.toList()));
        });
        router.add("GET", "/api/v1/lists/:id", r -> Response.json(list(ownList(r, me(r, true)))));
        router.add("POST", "/api/v1/lists", r -> {
            User me = me(r, true);
            String title = r.param("title");
            if (title == null || title.isEmpty()) {
                throw error(422, "Validation failed: Title can't be blank");
            }
            return Response.json(list(store.createList(me, title, repliesPolicy(r))));
        });
        router.add("PUT", "/api/v1/lists/:id", r -> {
            UserList list = ownList(r, me(r, true));
            String title = r.param("title");
            if (title != null && !title.isEmpty()) {
                list.title = title;
            }
            String policy = repliesPolicy(r);
            if (policy != null) {
                list.repliesPolicy = policy;
            }
            return Response.json(list(list));
        });
        router.add("DELETE", "/api/v1/lists/:id", r -> {
            UserList list = ownList(r, me(r, true));
            store.lists.remove(list.id);
            store.antennas.values().removeIf(a -> list.id == (a.listId == null ? -1 : a.listId));
            return Response.json(Collections.emptyMap());
        });
        router.add("GET", "/api/v1/lists/:id/accounts", r -> {
            UserList list = ownList(r, me(r, true));
            List<User> members = list.members.stream().map(store::user).collect(Collectors.toList());
            Collections.reverse(members);
            return paged(r, members, u -> u.id, this::account, 40, 80);
        });
        router.add("POST", "/api/v1/lists/:id/accounts", r -> {
            User me = me(r, true);
            UserList list = ownList(r, me);
            List<User> adding = new ArrayList<>();
            for (String id : r.params("account_ids[]")) {
                User u = store.user(Store.parseDecimal(id));
                if (u == null) {
                    throw notFound();
                }
                if (!store.isFollowing(me.id, u.id)) {
                    throw error(422, "Validation failed: Account has not been followed");
                }
                adding.add(u);
            }
            adding.forEach(u -> list.members.add(u.id));
            return Response.json(Collections.emptyMap());
        });
        router.add("DELETE", "/api/v1/lists/:id/accounts", r -> {
            UserList list = ownList(r, me(r, true));
            for (String id : r.params("account_ids[]")) {
                Long accountId = Store.parseDecimal(id);
                if (accountId != null) {
                    list.members.remove(accountId);
                }
            }
            return Response.json(Collections.emptyMap());
        });

        // media
        router.add("POST", "/api/v2/media", this::postMedia);
        router.add("POST", "/api/v1/media", this::postMedia);

        // search, tags, trends
        router.add("GET", "/api/v2/search", this::search);
        router.add("GET", "/api/v1/tags/:name", r -> {
            User me = me(r, false);
            return Response.json(tag(r.param("name").toLowerCase(Locale.ROOT), me));
        });
        router.add("POST", "/api/v1/tags/:name/follow", r -> {
            User me = me(r, true);
            String name = r.param("name").toLowerCase(Locale.ROOT);
            me.followedTags.add(name);
            return Response.json(tag(name, me));
        });
        router.add("POST", "/api/v1/tags/:name/unfollow", r -> {
            User me = me(r, true);
            String name = r.param("name").toLowerCase(Locale.ROOT);
            me.followedTags.remove(name);
            return Response.json(tag(name, me));
        });
        router.add("GET", "/api/v1/followed_tags", r -> {
            User me = me(r, true);
            List<String> tags = new ArrayList<>(me.followedTags);
            Collections.reverse(tags);
            return Response.json(tags.stream().map(t -> tag(t, me)).collect(Collectors.toList()));
        });
        router.add("GET", "/api/v1/trends", r -> Response.json(trends(r)));
        router.add("GET", "/api/v1/trends/tags", r -> Response.json(trends(r)));
    }

    private static <T> List<T> reversed(List<T> list) {
        Collections.reverse(list);
        return list;
    }

    /** What a boost stands for: the boosted post; any other post itself. */
    private Post target(Post post) {
        Post original = store.post(post.reblogOf);
        return original == null ? post : original;
    }

    private static String repliesPolicy(Request r) {
        String policy = r.param("replies_policy");
        if (policy == null) {
            return null;
        }
        if (!policy.equals("followed") && !policy.equals("list") && !policy.equals("none")) {
            throw error(422, "Validation failed: Replies policy is not included in the list");
        }
        return policy;
    }

    private List<Object> trends(Request r) {
        User me = me(r, false);
        int limit = limit(r, 10, 20);
        List<Object> result = new ArrayList<>();
        for (Map.Entry<String, Long> entry : store.trendingTags()) {
            if (result.size() >= limit) {
                break;
            }
            Map<String, Object> tag = tag(entry.getKey(), me);
            Map<String, Object> day = new LinkedHashMap<>();
            // Only one history entry, for the current UTC day, is given. Mastodon gives one entry
            // for each of the last seven days.
            day.put("day", String.valueOf(store.now() / 1000 / 86400 * 86400));
            day.put("uses", String.valueOf(store.tagPosts(null, entry.getKey()).size()));
            day.put("accounts", String.valueOf(entry.getValue()));
            tag.put("history", Collections.singletonList(day));
            result.add(tag);
        }
        return result;
    }

    private List<User> searchAccounts(String query) {
        if (query == null || query.trim().isEmpty()) {
            return new ArrayList<>();
        }
        String q = query.trim();
        List<User> found = new ArrayList<>();
        if (q.contains("@") && q.lastIndexOf('@') > 0) {
            User exact = store.userByAcct(q);
            if (exact != null) {
                found.add(exact);
            }
            return found;
        }
        String text = (q.startsWith("@") ? q.substring(1) : q).toLowerCase(Locale.ROOT);
        for (User u : store.users.values()) {
            if (u.username.toLowerCase(Locale.ROOT).startsWith(text) || u.displayName.toLowerCase(Locale.ROOT).contains(text)) {
                found.add(u);
            }
        }
        return found;
    }

    private Response search(Request r) {
        User me = me(r, false);
        String q = r.param("q");
        String type = r.param("type");
        int limit = limit(r, 20, 40);
        Integer offset = r.integer("offset");
        q = q == null ? "" : q.trim();
        Map<String, Object> body = new LinkedHashMap<>();
        List<Object> accounts = new ArrayList<>();
        List<Object> statuses = new ArrayList<>();
        List<Object> hashtags = new ArrayList<>();
        if (!q.isEmpty()) {
            // A URL query only matches local profile URLs and the url or uri of stored posts.
            // Mastodon, with resolve=true, would also fetch an unknown remote account or post by
            // its URL.
            if (q.startsWith("http://") || q.startsWith("https://")) {
                for (User u : store.users.values()) {
                    if (store.profileUrl(u).equals(q)) {
                        accounts.add(account(u));
                    }
                }
                for (Post p : store.posts.values()) {
                    Map<String, Object> s = status(p, me);
                    if ((q.equals(s.get("url")) || q.equals(s.get("uri"))) && store.canSee(p, viewerId(me))) {
                        statuses.add(s);
                    }
                }
            } else {
                if (type == null || type.equals("accounts")) {
                    searchAccounts(q).stream().skip(offset == null ? 0 : offset).limit(limit).forEach(u -> accounts.add(account(u)));
                }
                if (type == null || type.equals("statuses")) {
                    List<Post> posts = q.startsWith("#") ? store.tagPosts(viewerId(me), q.substring(1)) : store.search(viewerId(me), q);
                    Store.page(posts, p -> p.id, Store.parseDecimal(r.param("max_id")), null,
                            Store.parseDecimal(r.param("min_id")), Integer.MAX_VALUE).stream()
                            .skip(offset == null ? 0 : offset).limit(limit).forEach(p -> statuses.add(status(p, me)));
                }
                if (type == null || type.equals("hashtags")) {
                    store.tagsLike(q.startsWith("#") ? q.substring(1) : q).stream().skip(offset == null ? 0 : offset)
                            .limit(limit).forEach(t -> hashtags.add(tag(t, me)));
                }
            }
        }
        body.put("accounts", accounts);
        body.put("statuses", statuses);
        body.put("hashtags", hashtags);
        return Response.json(body);
    }

    private Response conversations(Request r) {
        User me = me(r, true);
        Map<Long, List<Post>> threads = new LinkedHashMap<>();
        for (Post post : store.visible(me.id, p -> p.visibility.equals("direct")
                && (p.userId == me.id || p.mentionIds.contains(me.id)))) {
            Post root = post;
            while (root.replyId != null && store.post(root.replyId) != null && store.post(root.replyId).visibility.equals("direct")) {
                root = store.post(root.replyId);
            }
            threads.computeIfAbsent(root.id, k -> new ArrayList<>()).add(post);
        }
        List<Map.Entry<Long, List<Post>>> entries = new ArrayList<>(threads.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue().get(0).id, a.getValue().get(0).id));
        return paged(r, entries, e -> e.getValue().get(0).id, e -> {
            Set<Long> participants = new LinkedHashSet<>();
            for (Post p : e.getValue()) {
                participants.add(p.userId);
                participants.addAll(p.mentionIds);
            }
            participants.remove(me.id);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", String.valueOf(e.getKey()));
            // unread is always false here. Mastodon marks a conversation unread when a new direct
            // post arrives.
            m.put("unread", false);
            m.put("accounts", participants.stream().map(store::user).map(this::account).collect(Collectors.toList()));
            m.put("last_status", status(e.getValue().get(0), me));
            return m;
        }, 20, 40);
    }

    /** The media ids of the request, each an upload of the user; 422 otherwise. */
    private List<Long> mediaIds(Request r, User me) {
        List<Long> ids = new ArrayList<>();
        for (String text : r.params("media_ids[]")) {
            Long id = Store.parseDecimal(text);
            Media m = id == null ? null : store.media.get(id);
            if (m == null || m.userId != me.id) {
                throw error(422, "Validation failed: Media ids are invalid");
            }
            ids.add(id);
        }
        if (ids.size() > 4) {
            throw error(422, "Validation failed: Media attachments can't be more than 4");
        }
        return ids;
    }

    private Response postStatus(Request r) {
        User me = me(r, true);
        // Keys are kept for as long as the server runs, so a repeated key always returns the first
        // post. Mastodon forgets them after a while.
        String key = r.header("Idempotency-Key");
        if (key != null) {
            Post earlier = store.post(store.idempotency.get(me.id + ":" + key));
            if (earlier != null) {
                return Response.json(status(earlier, me));
            }
        }
        String text = r.param("status");
        List<Long> mediaIds = mediaIds(r, me);
        if ((text == null || text.trim().isEmpty()) && mediaIds.isEmpty()) {
            throw error(422, "Validation failed: Text can't be blank");
        }
        // The limit counts Java chars of the raw text. Mastodon counts every URL as 23 characters,
        // as characters_reserved_per_url in the instance answer says, and counts a remote mention
        // by its local part only.
        if (text != null && text.length() > 500) {
            throw error(422, "Validation failed: Text character limit of 500 exceeded");
        }
        String visibility = r.param("visibility");
        if (visibility != null && !VISIBILITIES.contains(visibility)) {
            throw error(422, "Validation failed: Visibility is not included in the list");
        }
        Long replyId = null;
        String replyText = r.param("in_reply_to_id");
        if (replyText != null && !replyText.isEmpty()) {
            Post parent = store.post(Store.parseDecimal(replyText));
            if (parent == null || !store.canSee(parent, me.id)) {
                throw notFound();
            }
            replyId = target(parent).id;
        }
        Long quoteId = null;
        String quoteText = r.param("quote_id");
        if (quoteText != null && !quoteText.isEmpty()) {
            Post quoted = store.post(Store.parseDecimal(quoteText));
            if (quoted == null || !store.canSee(quoted, me.id)) {
                throw notFound();
            }
            quoteId = target(quoted).id;
        }
        // Every post made through this route is credited to the application name "Web". Mastodon
        // names the application that holds the access token.
        Post post = store.createPost(me, text, r.param("spoiler_text"), visibility, false, r.bool("sensitive", false),
                replyId, null, quoteId, mediaIds, null, "Web");
        if (key != null) {
            store.idempotency.put(me.id + ":" + key, post.id);
        }
        return Response.json(status(post, me));
    }

    private Response editStatus(Request r) {
        User me = me(r, true);
        Post post = status(r, me);
        if (post.userId != me.id || post.reblogOf != null) {
            throw notFound();
        }
        String text = r.param("status");
        List<Long> mediaIds = mediaIds(r, me);
        if ((text == null || text.trim().isEmpty()) && mediaIds.isEmpty()) {
            throw error(422, "Validation failed: Text can't be blank");
        }
        store.editPost(post, text, r.param("spoiler_text"), r.bool("sensitive", false), mediaIds);
        return Response.json(status(post, me));
    }

    private Response postMedia(Request r) {
        User me = me(r, true);
        Part file = r.files.get("file");
        if (file == null) {
            throw error(422, "Validation failed: File can't be blank");
        }
        // The upload is ready at once and the answer is always 200 with its url. Mastodon's
        // /api/v2/media may answer 202 with a null url until the file has been processed.
        Media media = store.addMedia(me, file.filename, file.contentType, file.data, r.param("description"), false);
        return Response.json(media(media));
    }

    private Response updateCredentials(Request r) {
        User me = me(r, true);
        String displayName = r.param("display_name");
        if (displayName != null) {
            me.displayName = displayName;
        }
        String note = r.param("note");
        if (note != null) {
            me.note = note;
        }
        if (r.param("fields_attributes[0][name]") != null) {
            List<String[]> fields = new ArrayList<>();
            for (int k = 0; r.param("fields_attributes[" + k + "][name]") != null; k++) {
                String name = r.param("fields_attributes[" + k + "][name]");
                String value = r.param("fields_attributes[" + k + "][value]");
                if (!name.isEmpty()) {
                    fields.add(new String[]{name, value == null ? "" : value});
                }
            }
            if (fields.size() > 4) {
                throw error(422, "Validation failed: Fields are too many");
            }
            me.fields = fields;
        }
        Part avatar = r.files.get("avatar");
        if (avatar != null) {
            me.avatarMediaId = store.addMedia(me, avatar.filename, avatar.contentType, avatar.data, null, false).id;
        }
        Part header = r.files.get("header");
        if (header != null) {
            me.headerMediaId = store.addMedia(me, header.filename, header.contentType, header.data, null, false).id;
        }
        return Response.json(account(me));
    }

    // ---------------------------------------------------------------- apps and OAuth

    private Response createApp(Request r) {
        String name = r.param("client_name");
        String redirectUris = r.param("redirect_uris");
        if (name == null || name.isEmpty()) {
            throw error(422, "Validation failed: Application name can't be blank");
        }
        if (redirectUris == null || redirectUris.isEmpty()) {
            throw error(422, "Validation failed: Redirect URI can't be blank");
        }
        App app = new App();
        app.id = store.nextId();
        app.name = name;
        app.website = r.param("website");
        app.redirectUri = redirectUris;
        String scopes = r.param("scopes");
        app.scopes = scopes == null || scopes.isEmpty() ? "read" : scopes;
        app.clientId = Store.randomToken();
        app.secret = Store.randomToken();
        store.apps.put(app.clientId, app);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", String.valueOf(app.id));
        m.put("name", app.name);
        m.put("website", app.website);
        m.put("redirect_uri", app.redirectUri);
        m.put("client_id", app.clientId);
        m.put("client_secret", app.secret);
        // vapid_key is empty. Mastodon returns the server's Web Push public key here.
        m.put("vapid_key", "");
        return Response.json(m);
    }

    /** The app of the request's client_id when the redirect_uri is one it registered, else null. */
    private App appFor(Request r) {
        App app = store.apps.get(r.param("client_id"));
        String redirectUri = r.param("redirect_uri");
        if (app == null || redirectUri == null || !Arrays.asList(app.redirectUri.split("\\s+")).contains(redirectUri)) {
            return null;
        }
        return app;
    }

    private Response authorizePage(Request r) {
        App app = appFor(r);
        if (app == null) {
            return Pages.error("Authorization failed", "The client or the redirect URI is not registered.");
        }
        Map<String, String> hidden = new LinkedHashMap<>();
        hidden.put("client_id", r.param("client_id"));
        hidden.put("redirect_uri", r.param("redirect_uri"));
        hidden.put("scope", r.param("scope") == null ? app.scopes : r.param("scope"));
        hidden.put("response_type", "code");
        return Response.html(Pages.authorize("/oauth/authorize", app.name,
                "read and change your account (" + hidden.get("scope") + ")", localUsers(), hidden));
    }

    private List<String> localUsers() {
        return store.users.values().stream().filter(User::isLocal).map(u -> u.username).collect(Collectors.toList());
    }

    private Response authorize(Request r) {
        App app = appFor(r);
        if (app == null) {
            return Pages.error("Authorization failed", "The client or the redirect URI is not registered.");
        }
        String redirectUri = r.param("redirect_uri");
        String separator = redirectUri.contains("?") ? "&" : "?";
        if (!"approve".equals(r.param("decision"))) {
            return Response.redirect(redirectUri + separator + "error=access_denied&error_description="
                    + encode("The resource owner or authorization server denied the request."));
        }
        User user = store.userByName(r.param("username"), null);
        if (user == null) {
            return Pages.error("Authorization failed", "No such account.");
        }
        AuthCode code = new AuthCode();
        code.app = app;
        code.userId = user.id;
        code.redirectUri = redirectUri;
        String value = Store.randomToken();
        store.authCodes.put(value, code);
        if (redirectUri.equals("urn:ietf:wg:oauth:2.0:oob")) {
            return Response.html(Pages.message("Authorization code", "Copy this code to the app: " + value));
        }
        return Response.redirect(redirectUri + separator + "code=" + value);
    }

    private Response token(Request r) {
        App app = store.apps.get(r.param("client_id"));
        if (app == null || !app.secret.equals(r.param("client_secret"))) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", "invalid_client");
            body.put("error_description", "Client authentication failed due to unknown client, no client authentication included, or unsupported authentication method.");
            return Response.json(401, body);
        }
        // Only the authorization_code grant is accepted; Mastodon also issues app tokens for
        // client_credentials.
        if (!"authorization_code".equals(r.param("grant_type"))) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", "unsupported_grant_type");
            body.put("error_description", "The authorization grant type is not supported by the authorization server.");
            return Response.json(400, body);
        }
        AuthCode code = store.authCodes.get(r.param("code"));
        if (code == null || code.app != app || !code.redirectUri.equals(r.param("redirect_uri"))) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", "invalid_grant");
            body.put("error_description", "The provided authorization grant is invalid, expired, revoked, does not match the redirection URI used in the authorization request, or was issued to another client.");
            return Response.json(400, body);
        }
        store.authCodes.remove(r.param("code"));
        String accessToken = Store.randomToken();
        store.tokens.put(accessToken, code.userId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", accessToken);
        body.put("token_type", "Bearer");
        // The scope is only echoed back. No route checks it, while Mastodon refuses calls the
        // token's scopes do not cover.
        body.put("scope", app.scopes);
        body.put("created_at", store.now() / 1000);
        return Response.json(body);
    }
}
