// Stand-in for a Mastodon/Misskey server: its in-memory data and the rules both APIs share.
package fediverse.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Accounts, posts and their relations, kept in memory. Both APIs read and change the same data:
 * a Mastodon status is a Misskey note, a Mastodon bookmark a Misskey favorite, a Fedibird emoji
 * reaction a Misskey reaction. Ids are numbers made like Misskey's aid (milliseconds since 2000
 * times 36^2 plus a counter), shown as decimal by the Mastodon API and as 10 base-36 digits by the
 * Misskey API, so both orders agree with time.
 */
final class Store {

    private static final long EPOCH_2000 = Instant.parse("2000-01-01T00:00:00Z").toEpochMilli();
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    static final Pattern MENTION = Pattern.compile(
            "(?<![\\w/@])@([A-Za-z0-9_]+)(?:@([A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*(?::\\d+)?))?");
    static final Pattern HASHTAG = Pattern.compile("(?<![\\w/#&])#([\\p{L}\\p{N}_]+)");
    static final Pattern EMOJI = Pattern.compile(":([A-Za-z0-9_]+):");

    /** http://127.0.0.1:port, the address every URL the server hands out starts with. */
    final String baseUrl;
    /** host:port of baseUrl, the server's own domain in acct names and instance info. */
    final String domain;

    private long lastId;

    final Map<Long, User> users = new LinkedHashMap<>();
    /** Newest first. */
    final TreeMap<Long, Post> posts = new TreeMap<>(Comparator.reverseOrder());
    final List<Edge> follows = new ArrayList<>();
    final List<Edge> followRequests = new ArrayList<>();
    final List<Edge> blocks = new ArrayList<>();
    final List<Edge> favourites = new ArrayList<>();
    final List<Edge> bookmarks = new ArrayList<>();
    /** from user to post, value the reaction (an emoji, or ":shortcode:" for a custom one). */
    final List<Edge> reactions = new ArrayList<>();
    /** from clip to post. */
    final List<Edge> clipNotes = new ArrayList<>();
    /** from user to announcement, value the reaction name. */
    final List<Edge> announcementReactions = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<Long, UserList> lists = new LinkedHashMap<>();
    final Map<Long, Clip> clips = new LinkedHashMap<>();
    final Map<Long, Antenna> antennas = new LinkedHashMap<>();
    final Map<Long, Channel> channels = new LinkedHashMap<>();
    final Map<Long, Announcement> announcements = new LinkedHashMap<>();
    final Map<Long, Media> media = new LinkedHashMap<>();
    final List<CustomEmoji> emojis = new ArrayList<>();
    final Set<String> blockedDomains = new LinkedHashSet<>();
    /** Registered apps by client id. */
    final Map<String, App> apps = new LinkedHashMap<>();
    /** Access tokens (Mastodon bearer tokens and Misskey "i" values) to user ids. */
    final Map<String, Long> tokens = new HashMap<>();
    /** Mastodon authorization codes not yet exchanged. */
    final Map<String, AuthCode> authCodes = new HashMap<>();
    /** Misskey auth sessions by token. */
    final Map<String, AuthSession> authSessions = new HashMap<>();
    /** "userId:Idempotency-Key" to the status it made. */
    final Map<String, Long> idempotency = new HashMap<>();

    static final class User {
        long id;
        String username;
        String host;
        String displayName;
        String note = "";
        List<String[]> fields = new ArrayList<>();
        boolean locked;
        boolean bot;
        long createdAt;
        Long avatarMediaId;
        Long headerMediaId;
        final List<Long> pinned = new ArrayList<>();
        final Set<String> followedTags = new LinkedHashSet<>();
        long lastActiveAt;

        boolean isLocal() {
            return host == null;
        }
    }

    static final class Post {
        long id;
        long userId;
        String text;
        String cw;
        /** Mastodon's names: public, unlisted, private, direct, personal, public_unlisted. */
        String visibility = "public";
        boolean localOnly;
        boolean sensitive;
        Long replyId;
        Long reblogOf;
        Long quoteOf;
        List<Long> mediaIds = new ArrayList<>();
        Poll poll;
        Long channelId;
        long createdAt;
        Long editedAt;
        List<Long> mentionIds = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        String appName;

        boolean isPureReblog() {
            return reblogOf != null;
        }
    }

    static final class Poll {
        List<String> options = new ArrayList<>();
        boolean multiple;
        Long expiresAt;
        /** Per voter, the chosen option indexes in voting order. */
        final Map<Long, List<Integer>> votes = new LinkedHashMap<>();

        boolean expired(long now) {
            return expiresAt != null && expiresAt <= now;
        }

        long count(int option) {
            return votes.values().stream().filter(v -> v.contains(option)).count();
        }

        long votesCount() {
            return votes.values().stream().mapToLong(List::size).sum();
        }
    }

    static final class Edge {
        long id;
        long from;
        long to;
        long createdAt;
        boolean showReblogs = true;
        String value;
    }

    static final class Notification {
        long id;
        long userId;
        /** mention, reply, quote, renote, favourite, reaction, follow, followRequest, followRequestAccepted, update */
        String type;
        Long actorId;
        Long postId;
        String reaction;
        long createdAt;
    }

    static final class UserList {
        long id;
        long userId;
        String title;
        String repliesPolicy = "list";
        long createdAt;
        final Set<Long> members = new LinkedHashSet<>();
    }

    static final class Clip {
        long id;
        long userId;
        String name;
        String description;
        boolean isPublic;
        long createdAt;
    }

    static final class Antenna {
        long id;
        long userId;
        String name;
        /** home, all, list, users */
        String src = "all";
        Long listId;
        List<String> users = new ArrayList<>();
        List<List<String>> keywords = new ArrayList<>();
        List<List<String>> excludeKeywords = new ArrayList<>();
        long createdAt;
    }

    static final class Channel {
        long id;
        long userId;
        String name;
        String description;
        String color;
        long createdAt;
        final Set<Long> followers = new LinkedHashSet<>();
        final Set<Long> favoritedBy = new LinkedHashSet<>();
    }

    static final class Announcement {
        long id;
        String title;
        String text;
        long createdAt;
        Long updatedAt;
    }

    static final class Media {
        long id;
        long userId;
        String name;
        String contentType;
        byte[] data;
        String description;
        boolean sensitive;
        long createdAt;
    }

    static final class CustomEmoji {
        final String shortcode;
        final String category;

        CustomEmoji(String shortcode, String category) {
            this.shortcode = shortcode;
            this.category = category;
        }
    }

    static final class App {
        long id;
        String name;
        String website;
        String redirectUri;
        String scopes;
        String clientId;
        String secret;
        List<String> permission = new ArrayList<>();
    }

    static final class AuthCode {
        App app;
        long userId;
        String redirectUri;
    }

    static final class AuthSession {
        String token;
        App app;
        Long userId;
    }

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
        this.domain = baseUrl.replaceFirst("^https?://", "");
        seed();
    }

    // ---------------------------------------------------------------- ids, times, tokens

    long now() {
        return System.currentTimeMillis();
    }

    /** A new id, greater than every earlier one and made from the current time like an aid. */
    long nextId() {
        // Misskey's aid gives the same digits (the time part times 36^2 plus a two-digit counter),
        // but there the counter starts at a random value and wraps. Here the id is always at least
        // one more than the last, so ids made in the same millisecond keep their order. For
        // example, 5 ms after 2000 gives 6480, and the next id in that millisecond is 6481.
        // Mastodon builds its own ids differently, with the milliseconds shifted left by 16 bits,
        // so these decimal ids are far smaller than a real Mastodon server's.
        long fromTime = (now() - EPOCH_2000) * 1296;
        lastId = Math.max(lastId + 1, fromTime);
        return lastId;
    }

    static String aid(long id) {
        String text = Long.toString(id, 36);
        StringBuilder padded = new StringBuilder();
        for (int k = text.length(); k < 10; k++) {
            padded.append('0');
        }
        return padded.append(text).toString();
    }

    static Long parseAid(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(text, 36);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Long parseDecimal(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String iso(long millis) {
        return ISO.format(Instant.ofEpochMilli(millis));
    }

    static String randomToken() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user a token belongs to, null for an unknown token; marks the user active. */
    User userForToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        User user = id == null ? null : users.get(id);
        if (user != null) {
            user.lastActiveAt = now();
        }
        return user;
    }

    // ---------------------------------------------------------------- lookups

    User user(Long id) {
        return id == null ? null : users.get(id);
    }

    Post post(Long id) {
        return id == null ? null : posts.get(id);
    }

    /** A user by name, host null or this server's domain for a local one. */
    User userByName(String username, String host) {
        String h = host == null || host.isEmpty() || host.equalsIgnoreCase(domain) ? null : host;
        for (User user : users.values()) {
            if (user.username.equalsIgnoreCase(username)
                    && (h == null ? user.host == null : h.equalsIgnoreCase(user.host))) {
                return user;
            }
        }
        return null;
    }

    /** "name", "@name", "name@host" or "@name@host". */
    User userByAcct(String acct) {
        String text = acct.startsWith("@") ? acct.substring(1) : acct;
        int at = text.indexOf('@');
        // An account on another host is found only if it is already stored; a real Mastodon or
        // Misskey server can look up an unknown remote account through WebFinger, which nothing
        // here does.
        return at < 0 ? userByName(text, null) : userByName(text.substring(0, at), text.substring(at + 1));
    }

    String acct(User user) {
        return user.isLocal() ? user.username : user.username + "@" + user.host;
    }

    String profileUrl(User user) {
        return user.isLocal() ? baseUrl + "/@" + user.username : "https://" + user.host + "/@" + user.username;
    }

    String avatarUrl(User user) {
        return user.avatarMediaId != null ? mediaUrl(user.avatarMediaId) : baseUrl + "/avatars/" + user.id + ".png";
    }

    String headerUrl(User user) {
        return user.headerMediaId != null ? mediaUrl(user.headerMediaId) : baseUrl + "/headers/" + user.id + ".png";
    }

    String mediaUrl(long mediaId) {
        return baseUrl + "/media/" + mediaId;
    }

    String emojiUrl(String shortcode) {
        return baseUrl + "/emoji/" + shortcode + ".png";
    }

    String tagUrl(String tag) {
        return baseUrl + "/tags/" + tag;
    }

    CustomEmoji emoji(String shortcode) {
        for (CustomEmoji emoji : emojis) {
            if (emoji.shortcode.equals(shortcode)) {
                return emoji;
            }
        }
        return null;
    }

    /** The custom emojis named in the texts, once each. */
    List<CustomEmoji> emojisIn(String... texts) {
        Set<String> names = new LinkedHashSet<>();
        for (String text : texts) {
            if (text != null) {
                Matcher m = EMOJI.matcher(text);
                while (m.find()) {
                    names.add(m.group(1));
                }
            }
        }
        List<CustomEmoji> found = new ArrayList<>();
        for (String name : names) {
            CustomEmoji emoji = emoji(name);
            if (emoji != null) {
                found.add(emoji);
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- relations

    private static Edge find(List<Edge> edges, long from, long to) {
        for (Edge edge : edges) {
            if (edge.from == from && edge.to == to) {
                return edge;
            }
        }
        return null;
    }

    Edge followEdge(long follower, long followee) {
        return find(follows, follower, followee);
    }

    boolean isFollowing(long follower, long followee) {
        return followEdge(follower, followee) != null;
    }

    boolean hasRequested(long requester, long target) {
        return find(followRequests, requester, target) != null;
    }

    boolean isBlocking(long blocker, long blockee) {
        return find(blocks, blocker, blockee) != null;
    }

    /** Either of the two blocks the other. */
    boolean blockedBetween(long a, long b) {
        return isBlocking(a, b) || isBlocking(b, a);
    }

    Set<Long> followees(long userId) {
        return follows.stream().filter(e -> e.from == userId).map(e -> e.to).collect(Collectors.toSet());
    }

    long followersCount(long userId) {
        return follows.stream().filter(e -> e.to == userId).count();
    }

    long followingCount(long userId) {
        return follows.stream().filter(e -> e.from == userId).count();
    }

    long postsCount(long userId) {
        return posts.values().stream().filter(p -> p.userId == userId).count();
    }

    Edge favourite(long userId, long postId) {
        return find(favourites, userId, postId);
    }

    Edge bookmark(long userId, long postId) {
        return find(bookmarks, userId, postId);
    }

    Edge reaction(long userId, long postId) {
        return find(reactions, userId, postId);
    }

    /** The pure reblog the user made of the post, or null. */
    Post reblogBy(long userId, long postId) {
        for (Post post : posts.values()) {
            if (post.userId == userId && post.reblogOf != null && post.reblogOf == postId) {
                return post;
            }
        }
        return null;
    }

    long repliesCount(long postId) {
        return posts.values().stream().filter(p -> p.replyId != null && p.replyId == postId).count();
    }

    long reblogsCount(long postId) {
        return posts.values().stream().filter(p -> p.reblogOf != null && p.reblogOf == postId).count();
    }

    long favouritesCount(long postId) {
        return favourites.stream().filter(e -> e.to == postId).count();
    }

    /** Reaction to its count, in the order each was first used. */
    Map<String, Long> reactionCounts(long postId) {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (Edge edge : reactions) {
            if (edge.to == postId) {
                counts.merge(edge.value, 1L, Long::sum);
            }
        }
        return counts;
    }

    // ---------------------------------------------------------------- visibility and timelines

    /** Whether the viewer (null: nobody signed in) may see the post. */
    boolean canSee(Post post, Long viewer) {
        if (viewer != null && viewer == post.userId) {
            return true;
        }
        if (viewer != null && blockedBetween(viewer, post.userId)) {
            return false;
        }
        if (post.reblogOf != null) {
            Post original = post(post.reblogOf);
            if (original == null || !canSee(original, viewer)) {
                return false;
            }
        }
        switch (post.visibility) {
            case "private":
                return viewer != null && (isFollowing(viewer, post.userId) || post.mentionIds.contains(viewer));
            case "direct":
            case "personal":
                return viewer != null && post.mentionIds.contains(viewer);
            default:
                return true;
        }
    }

    boolean isPublicLike(Post post) {
        return post.visibility.equals("public") || post.visibility.equals("public_unlisted");
    }

    List<Post> visible(Long viewer, Predicate<Post> filter) {
        List<Post> result = new ArrayList<>();
        for (Post post : posts.values()) {
            if (filter.test(post) && canSee(post, viewer)) {
                result.add(post);
            }
        }
        return result;
    }

    /**
     * The home timeline: the viewer's posts and those of the accounts they follow (their boosts
     * only where shown), replies only to the viewer or to followed accounts, public posts with a
     * followed tag; with channels, the notes of followed channels too.
     */
    List<Post> home(long viewer, boolean withChannels) {
        Set<Long> followees = followees(viewer);
        User me = user(viewer);
        return visible(viewer, post -> {
            if (post.channelId != null) {
                Channel channel = channels.get(post.channelId);
                return withChannels && channel != null && channel.followers.contains(viewer);
            }
            if (post.userId == viewer) {
                return true;
            }
            if (followees.contains(post.userId)) {
                if (post.reblogOf != null && !followEdge(viewer, post.userId).showReblogs) {
                    return false;
                }
                if (post.replyId != null) {
                    Post parent = post(post.replyId);
                    return parent == null || parent.userId == viewer || parent.userId == post.userId
                            || followees.contains(parent.userId);
                }
                return true;
            }
            if ((post.visibility.equals("direct") || post.visibility.equals("personal")) && post.mentionIds.contains(viewer)) {
                return true;
            }
            return post.reblogOf == null && isPublicLike(post) && post.tags.stream().anyMatch(me.followedTags::contains);
        });
    }

    /** Public posts (no boosts, no channel notes), only those of local accounts when localOnly. */
    List<Post> publicPosts(Long viewer, boolean local, boolean withReblogs) {
        return visible(viewer, post -> post.channelId == null
                && (withReblogs || post.reblogOf == null)
                && (post.visibility.equals("public") || local && post.visibility.equals("public_unlisted"))
                && (!local || user(post.userId).isLocal()));
    }

    List<Post> tagPosts(Long viewer, String tag) {
        String t = tag.toLowerCase(Locale.ROOT);
        return visible(viewer, post -> post.reblogOf == null && isPublicLike(post) && post.tags.contains(t));
    }

    /** The posts of the list's members, with replies as the list's policy says. */
    List<Post> listPosts(UserList list) {
        Set<Long> followees = followees(list.userId);
        return visible(list.userId, post -> {
            if (!list.members.contains(post.userId) || post.channelId != null) {
                return false;
            }
            if (post.replyId == null) {
                return true;
            }
            Post parent = post(post.replyId);
            if (parent == null || parent.userId == post.userId) {
                return true;
            }
            switch (list.repliesPolicy) {
                case "followed":
                    return followees.contains(parent.userId) || parent.userId == list.userId;
                case "list":
                    return list.members.contains(parent.userId);
                default:
                    return false;
            }
        });
    }

    List<Post> userPosts(Long viewer, long userId, boolean onlyMedia, boolean excludeReplies) {
        return visible(viewer, post -> post.userId == userId
                && (!onlyMedia || !post.mediaIds.isEmpty())
                && (!excludeReplies || post.replyId == null));
    }

    /** Posts that mention the user or reply to one of their posts. */
    List<Post> mentionsOf(long userId) {
        return visible(userId, post -> post.userId != userId && (post.mentionIds.contains(userId)
                || post.replyId != null && post(post.replyId) != null && post(post.replyId).userId == userId));
    }

    List<Post> search(Long viewer, String query) {
        String q = query.toLowerCase(Locale.ROOT);
        return visible(viewer, post -> post.reblogOf == null && post.text != null
                && post.text.toLowerCase(Locale.ROOT).contains(q));
    }

    List<Post> channelPosts(Long viewer, long channelId) {
        return visible(viewer, post -> post.channelId != null && post.channelId == channelId);
    }

    List<Post> antennaPosts(Antenna antenna) {
        Set<Long> followees = followees(antenna.userId);
        UserList list = antenna.listId == null ? null : lists.get(antenna.listId);
        return visible(antenna.userId, post -> {
            if (post.reblogOf != null || post.channelId != null) {
                return false;
            }
            switch (antenna.src) {
                case "home":
                    if (post.userId != antenna.userId && !followees.contains(post.userId)) {
                        return false;
                    }
                    break;
                case "list":
                    if (list == null || !list.members.contains(post.userId)) {
                        return false;
                    }
                    break;
                case "users":
                    if (antenna.users.stream().noneMatch(name -> {
                        User u = userByAcct(name);
                        return u != null && u.id == post.userId;
                    })) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
            String text = ((post.cw == null ? "" : post.cw + " ") + (post.text == null ? "" : post.text)).toLowerCase(Locale.ROOT);
            boolean included = antenna.keywords.stream().allMatch(List::isEmpty)
                    || antenna.keywords.stream().anyMatch(group -> !group.isEmpty()
                    && group.stream().allMatch(w -> text.contains(w.toLowerCase(Locale.ROOT))));
            boolean excluded = antenna.excludeKeywords.stream().anyMatch(group -> !group.isEmpty()
                    && group.stream().allMatch(w -> text.contains(w.toLowerCase(Locale.ROOT))));
            return included && !excluded;
        });
    }

    /** The replies to the post, each followed by its own replies (depth first, oldest first). */
    List<Post> descendants(Post root, Long viewer) {
        List<Post> result = new ArrayList<>();
        List<Post> children = new ArrayList<>(visible(viewer, p -> p.replyId != null && p.replyId == root.id));
        Collections.reverse(children);
        for (Post child : children) {
            result.add(child);
            result.addAll(descendants(child, viewer));
        }
        return result;
    }

    /** The posts the post replies to, nearest first. */
    List<Post> ancestors(Post post, Long viewer) {
        List<Post> result = new ArrayList<>();
        Post parent = post(post.replyId);
        while (parent != null && canSee(parent, viewer)) {
            result.add(parent);
            parent = post(parent.replyId);
        }
        return result;
    }

    /** Tags used in public posts of the last week, most used (by distinct accounts) first. */
    List<Map.Entry<String, Long>> trendingTags() {
        long since = now() - 7L * 24 * 3600 * 1000;
        Map<String, Set<Long>> usersByTag = new LinkedHashMap<>();
        for (Post post : posts.values()) {
            if (post.createdAt >= since && isPublicLike(post) && post.reblogOf == null) {
                for (String tag : post.tags) {
                    usersByTag.computeIfAbsent(tag, k -> new LinkedHashSet<>()).add(post.userId);
                }
            }
        }
        List<Map.Entry<String, Long>> result = new ArrayList<>();
        usersByTag.forEach((tag, who) -> result.add(Map.entry(tag, (long) who.size())));
        result.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        return result;
    }

    /** Every tag used in a visible post whose name starts with the text. */
    List<String> tagsLike(String text) {
        String t = text.toLowerCase(Locale.ROOT);
        Set<String> found = new LinkedHashSet<>();
        for (Post post : posts.values()) {
            for (String tag : post.tags) {
                if (tag.startsWith(t)) {
                    found.add(tag);
                }
            }
        }
        return new ArrayList<>(found);
    }

    // ---------------------------------------------------------------- paging

    /**
     * One page of a newest-first list, Mastodon style: max_id and since_id bound it, min_id takes
     * the page just after min_id; the page is newest first.
     */
    static <T> List<T> page(List<T> newestFirst, ToLongFunction<T> id, Long maxId, Long sinceId, Long minId, int limit) {
        List<T> inRange = newestFirst.stream()
                .filter(item -> maxId == null || id.applyAsLong(item) < maxId)
                .filter(item -> sinceId == null || id.applyAsLong(item) > sinceId)
                .filter(item -> minId == null || id.applyAsLong(item) > minId)
                .collect(Collectors.toList());
        if (minId != null && inRange.size() > limit) {
            return new ArrayList<>(inRange.subList(inRange.size() - limit, inRange.size()));
        }
        return new ArrayList<>(inRange.subList(0, Math.min(limit, inRange.size())));
    }

    /**
     * One page of a newest-first list, Misskey style: with sinceId alone the page is the oldest
     * items after it, oldest first; otherwise newest first below untilId.
     */
    static <T> List<T> pageMisskey(List<T> newestFirst, ToLongFunction<T> id, Long sinceId, Long untilId, int limit) {
        List<T> inRange = newestFirst.stream()
                .filter(item -> untilId == null || id.applyAsLong(item) < untilId)
                .filter(item -> sinceId == null || id.applyAsLong(item) > sinceId)
                .collect(Collectors.toList());
        if (sinceId != null && untilId == null) {
            Collections.reverse(inRange);
        }
        return new ArrayList<>(inRange.subList(0, Math.min(limit, inRange.size())));
    }

    // ---------------------------------------------------------------- changes

    private Edge edge(List<Edge> edges, long from, long to) {
        Edge edge = new Edge();
        edge.id = nextId();
        edge.from = from;
        edge.to = to;
        edge.createdAt = now();
        edges.add(edge);
        return edge;
    }

    /** Notifies the user of what the actor did, unless they are the same or one blocks the other. */
    void notify(long userId, String type, Long actorId, Long postId, String reaction) {
        if (actorId != null && (actorId == userId || blockedBetween(userId, actorId))) {
            return;
        }
        User recipient = user(userId);
        // An account on another host gets no notification and nothing else. A real server would
        // deliver the activity to that account's server over ActivityPub instead.
        if (recipient == null || !recipient.isLocal()) {
            return;
        }
        Notification n = new Notification();
        n.id = nextId();
        n.userId = userId;
        n.type = type;
        n.actorId = actorId;
        n.postId = postId;
        n.reaction = reaction;
        n.createdAt = now();
        notifications.add(n);
    }

    List<Notification> notificationsOf(long userId) {
        List<Notification> result = new ArrayList<>();
        for (int k = notifications.size() - 1; k >= 0; k--) {
            Notification n = notifications.get(k);
            if (n.userId == userId && (n.actorId == null || !isBlocking(userId, n.actorId))
                    && (n.postId == null || post(n.postId) != null)) {
                result.add(n);
            }
        }
        return result;
    }

    User createUser(String username, String host, String displayName, String note, boolean locked) {
        User user = new User();
        user.id = nextId();
        user.username = username;
        user.host = host;
        user.displayName = displayName;
        user.note = note;
        user.locked = locked;
        user.createdAt = now();
        users.put(user.id, user);
        return user;
    }

    /** Parses mentions and tags of the text into the post. */
    private void parseText(Post post) {
        post.mentionIds = new ArrayList<>();
        post.tags = new ArrayList<>();
        String text = post.text == null ? "" : post.text;
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            // A mention of an account that is not stored is simply left out. A real server would
            // try to resolve a remote name before it decides the mention goes nowhere.
            User mentioned = userByName(m.group(1), m.group(2));
            if (mentioned != null && !post.mentionIds.contains(mentioned.id)) {
                post.mentionIds.add(mentioned.id);
            }
        }
        Matcher t = HASHTAG.matcher(text);
        while (t.find()) {
            String tag = t.group(1).toLowerCase(Locale.ROOT);
            if (!post.tags.contains(tag)) {
                post.tags.add(tag);
            }
        }
    }

    /**
     * Makes a post and notifies those it concerns: the author of the post it replies to, boosts or
     * quotes, and the accounts it mentions.
     */
    Post createPost(User author, String text, String cw, String visibility, boolean localOnly, boolean sensitive,
                    Long replyId, Long reblogOf, Long quoteOf, List<Long> mediaIds, Long channelId, String appName) {
        Post post = new Post();
        post.id = nextId();
        post.userId = author.id;
        post.text = text;
        post.cw = cw == null || cw.isEmpty() ? null : cw;
        post.visibility = visibility == null ? "public" : visibility;
        post.localOnly = localOnly;
        post.sensitive = sensitive || post.cw != null;
        post.replyId = replyId;
        post.reblogOf = reblogOf;
        post.quoteOf = quoteOf;
        post.mediaIds = mediaIds == null ? new ArrayList<>() : new ArrayList<>(mediaIds);
        post.channelId = channelId;
        post.createdAt = now();
        post.appName = appName;
        parseText(post);
        posts.put(post.id, post);

        Set<Long> notified = new LinkedHashSet<>();
        if (reblogOf != null) {
            notify(post(reblogOf).userId, "renote", author.id, post.id, null);
            return post;
        }
        if (replyId != null && post(replyId) != null) {
            long to = post(replyId).userId;
            notify(to, "reply", author.id, post.id, null);
            notified.add(to);
        }
        if (quoteOf != null && post(quoteOf) != null && notified.add(post(quoteOf).userId)) {
            notify(post(quoteOf).userId, "quote", author.id, post.id, null);
        }
        for (long mentioned : post.mentionIds) {
            if (notified.add(mentioned)) {
                notify(mentioned, "mention", author.id, post.id, null);
            }
        }
        return post;
    }

    void editPost(Post post, String text, String cw, boolean sensitive, List<Long> mediaIds) {
        post.text = text;
        post.cw = cw == null || cw.isEmpty() ? null : cw;
        post.sensitive = sensitive || post.cw != null;
        post.mediaIds = new ArrayList<>(mediaIds);
        post.editedAt = now();
        parseText(post);
        for (Post p : new ArrayList<>(posts.values())) {
            if (p.reblogOf != null && p.reblogOf == post.id) {
                notify(p.userId, "update", post.userId, post.id, null);
            }
        }
    }

    /** Removes the post with its boosts, and every relation and notification about them. */
    void deletePost(Post post) {
        List<Long> gone = new ArrayList<>();
        gone.add(post.id);
        for (Post p : posts.values()) {
            if (p.reblogOf != null && p.reblogOf == post.id) {
                gone.add(p.id);
            }
        }
        for (long id : gone) {
            posts.remove(id);
            favourites.removeIf(e -> e.to == id);
            bookmarks.removeIf(e -> e.to == id);
            reactions.removeIf(e -> e.to == id);
            clipNotes.removeIf(e -> e.to == id);
            notifications.removeIf(n -> n.postId != null && n.postId == id);
            users.values().forEach(u -> u.pinned.remove(id));
        }
    }

    boolean addFavourite(User user, Post post) {
        if (favourite(user.id, post.id) != null) {
            return false;
        }
        edge(favourites, user.id, post.id);
        notify(post.userId, "favourite", user.id, post.id, null);
        return true;
    }

    boolean removeFavourite(User user, Post post) {
        return favourites.removeIf(e -> e.from == user.id && e.to == post.id);
    }

    boolean addBookmark(User user, Post post) {
        if (bookmark(user.id, post.id) != null) {
            return false;
        }
        edge(bookmarks, user.id, post.id);
        return true;
    }

    boolean removeBookmark(User user, Post post) {
        return bookmarks.removeIf(e -> e.from == user.id && e.to == post.id);
    }

    /** Sets the user's one reaction to the post (replacing an earlier one). */
    void react(User user, Post post, String reaction) {
        reactions.removeIf(e -> e.from == user.id && e.to == post.id);
        edge(reactions, user.id, post.id).value = reaction;
        notify(post.userId, "reaction", user.id, post.id, reaction);
    }

    boolean unreact(User user, Post post) {
        return reactions.removeIf(e -> e.from == user.id && e.to == post.id);
    }

    /**
     * Follows the account, or asks to where it is locked. Returns false when the follow was only
     * requested.
     */
    boolean follow(User follower, User followee, Boolean showReblogs) {
        Edge existing = followEdge(follower.id, followee.id);
        if (existing != null) {
            if (showReblogs != null) {
                existing.showReblogs = showReblogs;
            }
            return true;
        }
        if (followee.locked) {
            if (!hasRequested(follower.id, followee.id)) {
                edge(followRequests, follower.id, followee.id).showReblogs = showReblogs == null || showReblogs;
                notify(followee.id, "followRequest", follower.id, null, null);
            }
            return false;
        }
        // A follow of an account on another host takes effect at once, as in the seed's follow of
        // dave. Mastodon keeps such a follow pending until the remote server sends an Accept.
        edge(follows, follower.id, followee.id).showReblogs = showReblogs == null || showReblogs;
        notify(followee.id, "follow", follower.id, null, null);
        return true;
    }

    boolean unfollow(User follower, User followee) {
        boolean requested = followRequests.removeIf(e -> e.from == follower.id && e.to == followee.id);
        return follows.removeIf(e -> e.from == follower.id && e.to == followee.id) || requested;
    }

    /** Accepts the requester's follow request; false when there was none. */
    boolean acceptRequest(User target, User requester) {
        Edge request = find(followRequests, requester.id, target.id);
        if (request == null) {
            return false;
        }
        followRequests.remove(request);
        edge(follows, requester.id, target.id).showReblogs = request.showReblogs;
        notify(requester.id, "followRequestAccepted", target.id, null, null);
        return true;
    }

    boolean rejectRequest(User target, User requester) {
        return followRequests.removeIf(e -> e.from == requester.id && e.to == target.id);
    }

    /** Blocks the account, ending the follows and requests between the two. */
    void block(User blocker, User blockee) {
        follows.removeIf(e -> e.from == blocker.id && e.to == blockee.id || e.from == blockee.id && e.to == blocker.id);
        followRequests.removeIf(e -> e.from == blocker.id && e.to == blockee.id || e.from == blockee.id && e.to == blocker.id);
        lists.values().stream().filter(l -> l.userId == blocker.id).forEach(l -> l.members.remove(blockee.id));
        if (!isBlocking(blocker.id, blockee.id)) {
            edge(blocks, blocker.id, blockee.id);
        }
    }

    boolean unblock(User blocker, User blockee) {
        return blocks.removeIf(e -> e.from == blocker.id && e.to == blockee.id);
    }

    Media addMedia(User owner, String name, String contentType, byte[] data, String description, boolean sensitive) {
        Media m = new Media();
        m.id = nextId();
        m.userId = owner.id;
        m.name = name;
        m.contentType = contentType == null ? "application/octet-stream" : contentType;
        // The bytes are kept exactly as uploaded. Mastodon and Misskey both process an upload
        // (thumbnails, sizes and similar metadata); none of that happens here, and the content
        // type is taken on trust with no check.
        m.data = data;
        m.description = description;
        m.sensitive = sensitive;
        m.createdAt = now();
        media.put(m.id, m);
        return m;
    }

    UserList createList(User owner, String title, String repliesPolicy) {
        UserList list = new UserList();
        list.id = nextId();
        list.userId = owner.id;
        list.title = title;
        if (repliesPolicy != null) {
            list.repliesPolicy = repliesPolicy;
        }
        list.createdAt = now();
        lists.put(list.id, list);
        return list;
    }

    Clip createClip(User owner, String name, String description, boolean isPublic) {
        Clip clip = new Clip();
        clip.id = nextId();
        clip.userId = owner.id;
        clip.name = name;
        clip.description = description;
        clip.isPublic = isPublic;
        clip.createdAt = now();
        clips.put(clip.id, clip);
        return clip;
    }

    boolean clipNote(Clip clip, Post post) {
        if (find(clipNotes, clip.id, post.id) != null) {
            return false;
        }
        edge(clipNotes, clip.id, post.id);
        return true;
    }

    boolean unclipNote(Clip clip, Post post) {
        return clipNotes.removeIf(e -> e.from == clip.id && e.to == post.id);
    }

    List<Post> clipPosts(Clip clip, Long viewer) {
        Set<Long> ids = clipNotes.stream().filter(e -> e.from == clip.id).map(e -> e.to).collect(Collectors.toSet());
        return visible(viewer, post -> ids.contains(post.id));
    }

    /** Gives the voter's choices; false when the poll is over, already voted or a choice is out of range. */
    boolean vote(User voter, Post post, List<Integer> choices) {
        Poll poll = post.poll;
        if (poll == null || poll.expired(now()) || choices.isEmpty()) {
            return false;
        }
        for (int choice : choices) {
            if (choice < 0 || choice >= poll.options.size()) {
                return false;
            }
        }
        List<Integer> mine = poll.votes.get(voter.id);
        if (mine != null && (!poll.multiple || choices.stream().anyMatch(mine::contains))) {
            return false;
        }
        if (!poll.multiple && choices.size() > 1) {
            return false;
        }
        poll.votes.computeIfAbsent(voter.id, k -> new ArrayList<>()).addAll(choices);
        return true;
    }

    void reactToAnnouncement(User user, Announcement announcement, String name) {
        announcementReactions.removeIf(e -> e.from == user.id && e.to == announcement.id && name.equals(e.value));
        edge(announcementReactions, user.id, announcement.id).value = name;
    }

    // ---------------------------------------------------------------- seed data

    /**
     * Four accounts (alice, bob, carol, who is locked, and dave from another server), a few posts
     * with a reply, a poll, a boost, a favourite and a reaction, a list, a clip, an antenna, a
     * channel and an announcement. alice, bob and carol can be used at once with the access tokens
     * "token-alice", "token-bob" and "token-carol" (as Mastodon bearer tokens or as Misskey "i").
     */
    private void seed() {
        emojis.add(new CustomEmoji("blobcat", "blobs"));
        emojis.add(new CustomEmoji("blobheart", "blobs"));
        emojis.add(new CustomEmoji("party", "fun"));
        blockedDomains.add("spam.example");

        User alice = createUser("alice", null, "Alice", "Hi, I'm Alice.", false);
        alice.fields.add(new String[]{"Location", "Wonderland"});
        User bob = createUser("bob", null, "Bob :blobcat:", "Bob here. #introduction", false);
        User carol = createUser("carol", null, "Carol", "Only people I know.", true);
        User dave = createUser("dave", "remote.example", "Dave", "Posting from another server.", false);
        for (User user : Arrays.asList(alice, bob, carol)) {
            // These fixed tokens exist as soon as the store is built. On a real Mastodon or
            // Misskey server, an access token comes only out of an authorization flow or a user's
            // own settings.
            tokens.put("token-" + user.username, user.id);
        }

        follow(alice, bob, null);
        follow(bob, alice, null);
        follow(alice, dave, null);
        follow(dave, alice, null);
        follow(bob, carol, null);

        createPost(dave, "Greetings from remote.example! #fediverse", null, "public", false, false, null, null, null, null, null, null);
        Post bobHello = createPost(bob, "Hello everyone, this is Bob :blobcat: #introduction", null, "public", false, false,
                null, null, null, null, null, "Web");
        Post aliceFirst = createPost(alice, "My first post here. #introduction #fediverse", null, "public", false, false,
                null, null, null, null, null, "Web");
        createPost(bob, "@alice welcome!", null, "public", false, false, aliceFirst.id, null, null, null, null, "Web");
        Post poll = createPost(bob, "Which timeline do you read most?", null, "public", false, false, null, null, null, null, null, "Web");
        poll.poll = new Poll();
        poll.poll.options.addAll(Arrays.asList("Home", "Local", "Federated"));
        poll.poll.expiresAt = now() + 24L * 3600 * 1000;
        createPost(carol, "Followers-only note from Carol", null, "private", false, false, null, null, null, null, null, "Web");

        Channel general = new Channel();
        general.id = nextId();
        general.userId = bob.id;
        general.name = "General";
        general.description = "Talk about anything.";
        general.color = "#86b300";
        general.createdAt = now();
        general.followers.add(alice.id);
        general.favoritedBy.add(alice.id);
        channels.put(general.id, general);
        createPost(bob, "Channel chat starts here", null, "public", false, false, null, null, null, null, general.id, "Web");

        addFavourite(bob, aliceFirst);
        createPost(dave, null, null, "public", false, false, null, aliceFirst.id, null, null, null, null);
        react(bob, aliceFirst, "🎉");
        addBookmark(alice, bobHello);

        UserList friends = createList(alice, "Friends", "list");
        friends.members.add(bob.id);
        Clip saved = createClip(alice, "Saved", "Notes to keep", true);
        clipNote(saved, bobHello);

        Antenna antenna = new Antenna();
        antenna.id = nextId();
        antenna.userId = alice.id;
        antenna.name = "Fediverse";
        antenna.keywords.add(new ArrayList<>(Collections.singletonList("fediverse")));
        antenna.createdAt = now();
        antennas.put(antenna.id, antenna);

        Announcement welcome = new Announcement();
        welcome.id = nextId();
        welcome.title = "Welcome";
        welcome.text = "Welcome to this server. Be nice to each other.";
        welcome.createdAt = now();
        announcements.put(welcome.id, welcome);
        reactToAnnouncement(bob, welcome, "👍");
    }
}
