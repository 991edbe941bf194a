// Part of the Twitter stand-in server: the in-memory data (users, tweets, follows, blocks, likes, bookmarks, lists, saved searches, direct messages, media, tokens) and the rules that change it.
package com.fennoria.stubs.twitter;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state of the server. Every request runs while holding this object's monitor, so the methods
 * here need no locking of their own.
 */
final class Store {

    static final class User {
        final long id;
        String screenName;
        String name;
        String description = "";
        String location = "";
        String url = "";
        final long createdAt;
        /** Media id of the profile image or banner, -1 for none. */
        long profileImageMediaId = -1;
        long bannerMediaId = -1;

        User(long id, String screenName, String name, long createdAt) {
            this.id = id;
            this.screenName = screenName;
            this.name = name;
            this.createdAt = createdAt;
        }
    }

    static final class Tweet {
        final long id;
        final long userId;
        /** The whole text, including the reply mentions put in front by the server. */
        final String text;
        /** Code point offset where the text the author typed begins (after the reply mentions). */
        final int displayStart;
        final long createdAt;
        long inReplyToStatusId = -1;
        long inReplyToUserId = -1;
        String inReplyToScreenName;
        long quotedId = -1;
        long retweetOfId = -1;
        long conversationId;
        final List<Long> mediaIds = new ArrayList<>();
        boolean possiblySensitive;
        String source = "";
        boolean deleted;

        Tweet(long id, long userId, String text, int displayStart, long createdAt) {
            this.id = id;
            this.userId = userId;
            this.text = text;
            this.displayStart = displayStart;
            this.createdAt = createdAt;
        }

        boolean isRetweet() {
            return retweetOfId > 0;
        }
    }

    static final class TwList {
        final long id;
        final long ownerId;
        String name;
        String description = "";
        boolean isPrivate;
        final long createdAt;
        final LinkedHashSet<Long> members = new LinkedHashSet<>();
        final LinkedHashSet<Long> subscribers = new LinkedHashSet<>();

        TwList(long id, long ownerId, String name, long createdAt) {
            this.id = id;
            this.ownerId = ownerId;
            this.name = name;
            this.createdAt = createdAt;
        }

        String slug() {
            return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "-");
        }
    }

    static final class SavedSearch {
        final long id;
        final long userId;
        final String query;
        final long createdAt;

        SavedSearch(long id, long userId, String query, long createdAt) {
            this.id = id;
            this.userId = userId;
            this.query = query;
            this.createdAt = createdAt;
        }
    }

    static final class Dm {
        final long id;
        final long senderId;
        final long recipientId;
        final String text;
        final long createdAt;
        final long mediaId;
        /** Users who deleted the message from their own view. */
        final Set<Long> hiddenFor = new HashSet<>();

        Dm(long id, long senderId, long recipientId, String text, long createdAt, long mediaId) {
            this.id = id;
            this.senderId = senderId;
            this.recipientId = recipientId;
            this.text = text;
            this.createdAt = createdAt;
            this.mediaId = mediaId;
        }
    }

    static final class Media {
        final long id;
        final long ownerId;
        final String mimeType;
        final String category;
        final long totalBytes;
        /** APPENDed chunks by segment index, joined into data at FINALIZE. */
        final TreeMap<Integer, byte[]> segments = new TreeMap<>();
        byte[] data;
        int width;
        int height;
        /** -1 until FINALIZE. */
        long finalizedAt = -1;
        boolean needsProcessing;
        String failure;

        Media(long id, long ownerId, String mimeType, String category, long totalBytes) {
            this.id = id;
            this.ownerId = ownerId;
            this.mimeType = mimeType;
            this.category = category;
            this.totalBytes = totalBytes;
        }

        String key() {
            return (isVideo() ? "7_" : isGif() ? "16_" : "3_") + id;
        }

        boolean isVideo() {
            return mimeType != null && mimeType.startsWith("video/");
        }

        boolean isGif() {
            return category != null && category.endsWith("_gif");
        }

        String type() {
            return isVideo() ? "video" : isGif() ? "animated_gif" : "photo";
        }

        String extension() {
            if (mimeType == null) {
                return "bin";
            }
            switch (mimeType) {
                case "image/png": return "png";
                case "image/gif": return "gif";
                case "image/webp": return "webp";
                case "video/mp4": return "mp4";
                default: return mimeType.startsWith("image/") ? "jpg" : "bin";
            }
        }

        /**
         * null before FINALIZE. Media that needs processing (video, animated GIF) spends one second
         * "pending" and one "in_progress" before "succeeded" or "failed".
         */
        String state(long now) {
            if (finalizedAt < 0) {
                return null;
            }
            if (!needsProcessing) {
                return failure != null ? "failed" : "succeeded";
            }
            long elapsed = now - finalizedAt;
            if (elapsed < 1000) {
                return "pending";
            }
            if (elapsed < 2000) {
                return "in_progress";
            }
            return failure != null ? "failed" : "succeeded";
        }

        int progress(long now) {
            String state = state(now);
            if ("pending".equals(state)) {
                return 0;
            }
            if ("in_progress".equals(state)) {
                return (int) Math.min(99, (now - finalizedAt - 1000) / 10);
            }
            return 100;
        }
    }

    static final class RequestToken {
        final String token;
        final String secret;
        final String callback;
        String verifier;
        long userId = -1;

        RequestToken(String token, String secret, String callback) {
            this.token = token;
            this.secret = secret;
            this.callback = callback;
        }
    }

    static final class AccessToken {
        final String token;
        final String secret;
        final long userId;

        AccessToken(String token, String secret, long userId) {
            this.token = token;
            this.secret = secret;
            this.userId = userId;
        }
    }

    static final class AuthCode {
        final long userId;
        final String clientId;
        final String redirectUri;
        final String challenge;
        final String challengeMethod;
        final String scope;

        AuthCode(long userId, String clientId, String redirectUri, String challenge, String challengeMethod, String scope) {
            this.userId = userId;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.challenge = challenge;
            this.challengeMethod = challengeMethod;
            this.scope = scope;
        }
    }

    static final class BearerToken {
        final String accessToken;
        final String refreshToken;
        final long userId;
        final String clientId;
        final String scope;
        final long expiresAt;

        BearerToken(String accessToken, String refreshToken, long userId, String clientId, String scope, long expiresAt) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.userId = userId;
            this.clientId = clientId;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }

    /** A trends place; lat/long are used to find the closest one. */
    static final class Place {
        final int woeid;
        final int parentId;
        final String name;
        final String country;
        final String countryCode;
        final int placeCode;
        final String placeName;
        final double lat;
        final double lng;

        Place(int woeid, int parentId, String name, String country, String countryCode, int placeCode, String placeName, double lat, double lng) {
            this.woeid = woeid;
            this.parentId = parentId;
            this.name = name;
            this.country = country;
            this.countryCode = countryCode;
            this.placeCode = placeCode;
            this.placeName = placeName;
            this.lat = lat;
            this.lng = lng;
        }
    }

    static final long OAUTH2_TOKEN_LIFETIME_MILLIS = 2 * 60 * 60 * 1000L;
    /** The "source" of tweets posted through this server. */
    static final String SOURCE = "<a href=\"https://twitter.com/\" rel=\"nofollow\">Twitter stand-in server</a>";
    private static final long TWEPOCH = 1288834974657L;
    private static final Pattern MENTION = Pattern.compile("(?<![A-Za-z0-9_])@([A-Za-z0-9_]{1,15})");

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Tweet> tweets = new LinkedHashMap<>();
    /** follower id -> followed ids, in the order followed */
    final Map<Long, LinkedHashSet<Long>> following = new HashMap<>();
    /** follower id -> followed ids whose retweets the follower turned off */
    final Map<Long, Set<Long>> noRetweets = new HashMap<>();
    /** follower id -> followed ids with notifications on */
    final Map<Long, Set<Long>> notifications = new HashMap<>();
    final Map<Long, LinkedHashSet<Long>> blocking = new HashMap<>();
    /** user id -> tweet id -> order number of the like (higher is newer) */
    final Map<Long, LinkedHashMap<Long, Long>> likes = new HashMap<>();
    final Map<Long, LinkedHashMap<Long, Long>> bookmarks = new HashMap<>();
    final Map<Long, TwList> lists = new LinkedHashMap<>();
    final Map<Long, SavedSearch> savedSearches = new LinkedHashMap<>();
    final Map<Long, Dm> dms = new LinkedHashMap<>();
    final Map<Long, Media> media = new HashMap<>();
    final Map<String, RequestToken> requestTokens = new HashMap<>();
    final Map<String, AccessToken> accessTokens = new HashMap<>();
    final Map<String, AuthCode> authCodes = new HashMap<>();
    final Map<String, BearerToken> bearerTokens = new HashMap<>();
    final Map<String, BearerToken> refreshTokens = new HashMap<>();
    /** Web sign-in sessions: auth_token cookie -> user id */
    final Map<String, Long> webSessions = new HashMap<>();
    final List<Place> places = new ArrayList<>();

    private long lastId;
    private long actionCounter;
    private final SecureRandom random = new SecureRandom();

    Store() {
        long now = System.currentTimeMillis();
        User alice = addUser(1001, "alice", "Alice", now);
        User bob = addUser(1002, "bob", "Bob", now);
        User carol = addUser(1003, "carol", "Carol", now);
        follow(alice.id, bob.id);
        follow(bob.id, alice.id);
        follow(alice.id, carol.id);
        for (User u : users.values()) {
            accessTokens.put(u.id + "-" + u.screenName, new AccessToken(u.id + "-" + u.screenName, u.screenName + "-secret", u.id));
            // These seeded bearer tokens have expiresAt Long.MAX_VALUE and never expire, unlike
            // Twitter's OAuth 2.0 user tokens, which last two hours as
            // OAUTH2_TOKEN_LIFETIME_MILLIS does.
            BearerToken bearer = new BearerToken(u.screenName + "-bearer", u.screenName + "-refresh", u.id, "", "tweet.read tweet.write users.read bookmark.read bookmark.write like.read offline.access", Long.MAX_VALUE);
            bearerTokens.put(bearer.accessToken, bearer);
            refreshTokens.put(bearer.refreshToken, bearer);
            webSessions.put(u.screenName + "-auth-token", u.id);
        }
        // Only these six trend places exist, whereas Twitter's trends locations cover many more
        // cities and countries.
        places.add(new Place(1, 0, "Worldwide", "", null, 19, "Supername", 0, 0));
        places.add(new Place(23424856, 1, "Japan", "Japan", "JP", 12, "Country", 36.2, 138.25));
        places.add(new Place(1118370, 23424856, "Tokyo", "Japan", "JP", 7, "Town", 35.68, 139.77));
        places.add(new Place(15015370, 23424856, "Osaka", "Japan", "JP", 7, "Town", 34.69, 135.50));
        places.add(new Place(23424977, 1, "United States", "United States", "US", 12, "Country", 39.8, -98.6));
        places.add(new Place(2459115, 23424977, "New York", "United States", "US", 7, "Town", 40.71, -74.01));
    }

    private User addUser(long id, String screenName, String name, long createdAt) {
        User u = new User(id, screenName, name, createdAt);
        users.put(id, u);
        return u;
    }

    /** Ids grow with time like Twitter's: milliseconds since its epoch, shifted, plus a sequence. */
    long nextId() {
        // On Twitter the low 22 bits carry datacenter, worker and sequence numbers, but here they
        // are only a running counter. When several ids are made in one millisecond, the counter
        // pushes lastId past the current time.
        long id = (System.currentTimeMillis() - TWEPOCH) << 22;
        lastId = Math.max(lastId + 1, id);
        return lastId;
    }

    long nextAction() {
        return ++actionCounter;
    }

    String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ---- users

    User user(long id) {
        return users.get(id);
    }

    User userByScreenName(String screenName) {
        if (screenName == null) {
            return null;
        }
        String name = screenName.startsWith("@") ? screenName.substring(1) : screenName;
        for (User u : users.values()) {
            if (u.screenName.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    List<User> searchUsers(String q) {
        String needle = q.toLowerCase(Locale.ROOT).replace("@", "").trim();
        List<User> result = new ArrayList<>();
        for (User u : users.values()) {
            if (u.screenName.toLowerCase(Locale.ROOT).contains(needle)
                    || u.name.toLowerCase(Locale.ROOT).contains(needle)
                    || u.description.toLowerCase(Locale.ROOT).contains(needle)) {
                result.add(u);
            }
        }
        return result;
    }

    // ---- relations

    boolean isFollowing(long source, long target) {
        return following.getOrDefault(source, new LinkedHashSet<>()).contains(target);
    }

    boolean isBlocking(long source, long target) {
        return blocking.getOrDefault(source, new LinkedHashSet<>()).contains(target);
    }

    void follow(long source, long target) {
        if (source == target) {
            throw new ApiException(403, 158, "You can't follow yourself.");
        }
        if (isBlocking(target, source)) {
            throw new ApiException(403, 162, "You have been blocked from following this account at the request of the user.");
        }
        // A follow always takes effect at once, because users here have no protected setting. On
        // Twitter, following a protected account only creates a pending follow request.
        following.computeIfAbsent(source, k -> new LinkedHashSet<>()).add(target);
    }

    void unfollow(long source, long target) {
        LinkedHashSet<Long> set = following.get(source);
        if (set != null) {
            set.remove(target);
        }
        noRetweets.getOrDefault(source, new HashSet<>()).remove(target);
        notifications.getOrDefault(source, new HashSet<>()).remove(target);
    }

    /** Blocking also ends the follows in both directions, as on Twitter. */
    void block(long source, long target) {
        blocking.computeIfAbsent(source, k -> new LinkedHashSet<>()).add(target);
        unfollow(source, target);
        unfollow(target, source);
    }

    void unblock(long source, long target) {
        LinkedHashSet<Long> set = blocking.get(source);
        if (set != null) {
            set.remove(target);
        }
    }

    List<Long> followingIds(long userId) {
        return new ArrayList<>(following.getOrDefault(userId, new LinkedHashSet<>()));
    }

    List<Long> followerIds(long userId) {
        List<Long> result = new ArrayList<>();
        for (Map.Entry<Long, LinkedHashSet<Long>> e : following.entrySet()) {
            if (e.getValue().contains(userId)) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    List<Long> blockingIds(long userId) {
        return new ArrayList<>(blocking.getOrDefault(userId, new LinkedHashSet<>()));
    }

    // ---- tweets

    /** A tweet the viewer may see: not deleted, and its author does not block the viewer. */
    Tweet visibleTweet(long id, User viewer) {
        Tweet t = tweets.get(id);
        if (t == null || t.deleted) {
            return null;
        }
        if (viewer != null && isBlocking(t.userId, viewer.id)) {
            return null;
        }
        return t;
    }

    Tweet requireTweet(long id, User viewer) {
        Tweet t = visibleTweet(id, viewer);
        if (t == null) {
            throw ApiException.noStatus();
        }
        return t;
    }

    /**
     * Posts a tweet. With autoPopulate and a reply target, the server puts "@author @mentioned ..." of
     * the target in front of the text (without the author themself and the excluded ids) and the
     * displayed range starts after them, as Twitter does.
     */
    Tweet post(User author, String text, long inReplyToId, boolean autoPopulate, List<Long> excludeReplyUserIds,
               long quotedId, List<Long> mediaIds, boolean possiblySensitive, String source) {
        if (text == null) {
            text = "";
        }
        if (text.trim().isEmpty() && (mediaIds == null || mediaIds.isEmpty()) && quotedId <= 0) {
            throw new ApiException(400, 170, "Missing required parameter: status.");
        }
        // The limit counts raw code points, so every character counts as one. Twitter weights its
        // count instead: URLs count as 23 characters and many CJK characters count as two.
        if (text.codePointCount(0, text.length()) > 280) {
            throw new ApiException(403, 186, "Tweet needs to be a bit shorter.");
        }
        Tweet replyTo = null;
        if (inReplyToId > 0) {
            replyTo = visibleTweet(inReplyToId, author);
            if (replyTo == null) {
                throw new ApiException(403, 385, "You attempted to reply to a Tweet that is deleted or not visible to you.");
            }
            if (replyTo.isRetweet()) {
                replyTo = tweets.get(replyTo.retweetOfId);
            }
        }
        String prefix = "";
        if (replyTo != null && autoPopulate) {
            LinkedHashSet<Long> mentioned = new LinkedHashSet<>();
            mentioned.add(replyTo.userId);
            mentioned.addAll(mentionedUserIds(replyTo.text));
            mentioned.remove(author.id);
            if (excludeReplyUserIds != null) {
                mentioned.removeAll(excludeReplyUserIds);
            }
            StringBuilder sb = new StringBuilder();
            for (long id : mentioned) {
                sb.append('@').append(users.get(id).screenName).append(' ');
            }
            prefix = sb.toString();
        }
        String fullText = prefix + text;
        for (Tweet t : tweets.values()) {
            if (!t.deleted && !t.isRetweet() && t.userId == author.id && t.text.equals(fullText) && t.mediaIds.isEmpty()
                    && (mediaIds == null || mediaIds.isEmpty()) && !fullText.isEmpty()) {
                throw new ApiException(403, 187, "Status is a duplicate.");
            }
        }
        List<Long> attached = new ArrayList<>();
        if (mediaIds != null) {
            for (long mediaId : mediaIds) {
                Media m = media.get(mediaId);
                if (m == null || m.ownerId != author.id) {
                    throw new ApiException(400, 324, "The validation of media ids failed.");
                }
                String state = m.state(System.currentTimeMillis());
                if (!"succeeded".equals(state)) {
                    throw new ApiException(400, 324, "Media id " + mediaId + " is not ready: " + state);
                }
                attached.add(mediaId);
            }
        }
        if (quotedId > 0 && visibleTweet(quotedId, author) == null) {
            throw new ApiException(403, 385, "You attempted to quote a Tweet that is deleted or not visible to you.");
        }
        Tweet t = new Tweet(nextId(), author.id, fullText, prefix.codePointCount(0, prefix.length()), System.currentTimeMillis());
        if (replyTo != null) {
            t.inReplyToStatusId = replyTo.id;
            t.inReplyToUserId = replyTo.userId;
            t.inReplyToScreenName = users.get(replyTo.userId).screenName;
            t.conversationId = replyTo.conversationId;
        } else {
            t.conversationId = t.id;
        }
        t.quotedId = quotedId;
        t.mediaIds.addAll(attached);
        t.possiblySensitive = possiblySensitive;
        t.source = source == null || source.isEmpty() ? SOURCE : source;
        tweets.put(t.id, t);
        return t;
    }

    /** Ids of the existing users named by @mentions in the text, in order. */
    List<Long> mentionedUserIds(String text) {
        List<Long> result = new ArrayList<>();
        Matcher m = MENTION.matcher(text);
        while (m.find()) {
            User u = userByScreenName(m.group(1));
            if (u != null && !result.contains(u.id)) {
                result.add(u.id);
            }
        }
        return result;
    }

    Tweet delete(User user, long id) {
        Tweet t = tweets.get(id);
        if (t == null || t.deleted) {
            throw ApiException.noStatus();
        }
        if (t.userId != user.id) {
            throw new ApiException(403, 183, "You may not delete another user's status.");
        }
        t.deleted = true;
        for (Tweet other : tweets.values()) {
            if (other.retweetOfId == id) {
                other.deleted = true;
            }
        }
        return t;
    }

    Tweet myRetweetOf(long userId, long originalId) {
        for (Tweet t : tweets.values()) {
            if (!t.deleted && t.userId == userId && t.retweetOfId == originalId) {
                return t;
            }
        }
        return null;
    }

    Tweet retweet(User user, long id) {
        Tweet original = requireTweet(id, user);
        if (original.isRetweet()) {
            original = tweets.get(original.retweetOfId);
        }
        if (myRetweetOf(user.id, original.id) != null) {
            throw new ApiException(403, 327, "You have already retweeted this Tweet.");
        }
        User author = users.get(original.userId);
        Tweet rt = new Tweet(nextId(), user.id, "RT @" + author.screenName + ": " + original.text, 0, System.currentTimeMillis());
        rt.retweetOfId = original.id;
        rt.source = SOURCE;
        rt.conversationId = rt.id;
        tweets.put(rt.id, rt);
        return rt;
    }

    /** Removes the user's retweet of the tweet (given as the original or as the retweet) and returns the original. */
    Tweet unretweet(User user, long id) {
        Tweet t = requireTweet(id, user);
        Tweet original = t.isRetweet() ? tweets.get(t.retweetOfId) : t;
        Tweet rt = myRetweetOf(user.id, original.id);
        if (rt != null) {
            rt.deleted = true;
        }
        return original;
    }

    Tweet like(User user, long id) {
        Tweet t = requireTweet(id, user);
        if (t.isRetweet()) {
            t = tweets.get(t.retweetOfId);
        }
        LinkedHashMap<Long, Long> mine = likes.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
        if (mine.containsKey(t.id)) {
            throw new ApiException(403, 139, "You have already favorited this status.");
        }
        mine.put(t.id, nextAction());
        return t;
    }

    Tweet unlike(User user, long id) {
        Tweet t = requireTweet(id, user);
        if (t.isRetweet()) {
            t = tweets.get(t.retweetOfId);
        }
        LinkedHashMap<Long, Long> mine = likes.get(user.id);
        if (mine == null || mine.remove(t.id) == null) {
            throw ApiException.noStatus();
        }
        return t;
    }

    boolean isLiked(long userId, long tweetId) {
        return likes.getOrDefault(userId, new LinkedHashMap<>()).containsKey(tweetId);
    }

    boolean isBookmarked(long userId, long tweetId) {
        return bookmarks.getOrDefault(userId, new LinkedHashMap<>()).containsKey(tweetId);
    }

    int likeCount(long tweetId) {
        int n = 0;
        for (LinkedHashMap<Long, Long> m : likes.values()) {
            if (m.containsKey(tweetId)) {
                n++;
            }
        }
        return n;
    }

    List<Long> likers(long tweetId) {
        List<long[]> found = new ArrayList<>();
        for (Map.Entry<Long, LinkedHashMap<Long, Long>> e : likes.entrySet()) {
            Long order = e.getValue().get(tweetId);
            if (order != null) {
                found.add(new long[]{e.getKey(), order});
            }
        }
        found.sort(Comparator.comparingLong((long[] a) -> a[1]).reversed());
        List<Long> result = new ArrayList<>();
        for (long[] a : found) {
            result.add(a[0]);
        }
        return result;
    }

    List<Tweet> retweetsOf(long tweetId) {
        List<Tweet> result = new ArrayList<>();
        for (Tweet t : tweets.values()) {
            if (!t.deleted && t.retweetOfId == tweetId) {
                result.add(t);
            }
        }
        result.sort(Comparator.comparingLong((Tweet t) -> t.id).reversed());
        return result;
    }

    int replyCount(long tweetId) {
        int n = 0;
        for (Tweet t : tweets.values()) {
            if (!t.deleted && t.inReplyToStatusId == tweetId) {
                n++;
            }
        }
        return n;
    }

    List<Tweet> quotesOf(long tweetId) {
        List<Tweet> result = new ArrayList<>();
        for (Tweet t : tweets.values()) {
            if (!t.deleted && t.quotedId == tweetId) {
                result.add(t);
            }
        }
        result.sort(Comparator.comparingLong((Tweet t) -> t.id).reversed());
        return result;
    }

    /** Tweets the viewer may see, newest first, that pass the filter. */
    List<Tweet> select(User viewer, java.util.function.Predicate<Tweet> filter) {
        List<Tweet> result = new ArrayList<>();
        for (Tweet t : tweets.values()) {
            if (t.deleted) {
                continue;
            }
            if (viewer != null && (isBlocking(t.userId, viewer.id) || isBlocking(viewer.id, t.userId))) {
                continue;
            }
            if (t.isRetweet()) {
                Tweet original = tweets.get(t.retweetOfId);
                if (original == null || original.deleted) {
                    continue;
                }
                if (viewer != null && (isBlocking(original.userId, viewer.id) || isBlocking(viewer.id, original.userId))) {
                    continue;
                }
            }
            if (filter.test(t)) {
                result.add(t);
            }
        }
        result.sort(Comparator.comparingLong((Tweet t) -> t.id).reversed());
        return result;
    }

    /** The viewer's own tweets and those of the accounts they follow (without turned-off retweets). */
    List<Tweet> homeTimeline(User viewer) {
        Set<Long> followed = following.getOrDefault(viewer.id, new LinkedHashSet<>());
        Set<Long> rtOff = noRetweets.getOrDefault(viewer.id, new HashSet<>());
        return select(viewer, t -> t.userId == viewer.id
                || (followed.contains(t.userId) && !(t.isRetweet() && rtOff.contains(t.userId))));
    }

    /** Tweets by others that mention the viewer or reply to them. */
    List<Tweet> mentionsTimeline(User viewer) {
        return select(viewer, t -> !t.isRetweet() && t.userId != viewer.id
                && (t.inReplyToUserId == viewer.id || mentionedUserIds(t.text).contains(viewer.id)));
    }

    List<Tweet> userTimeline(User viewer, User target, boolean includeRts, boolean excludeReplies) {
        return select(viewer, t -> t.userId == target.id
                && (includeRts || !t.isRetweet())
                && !(excludeReplies && t.inReplyToStatusId > 0));
    }

    List<Tweet> listTimeline(User viewer, TwList list, boolean includeRts) {
        return select(viewer, t -> list.members.contains(t.userId) && (includeRts || !t.isRetweet()));
    }

    /** The viewer's tweets that others retweeted. */
    List<Tweet> retweetsOfMe(User viewer) {
        return select(viewer, t -> t.userId == viewer.id && !t.isRetweet() && !retweetsOf(t.id).isEmpty());
    }

    /** Liked (or bookmarked) tweets, newest action first. */
    List<Tweet> actedTweets(User viewer, Map<Long, LinkedHashMap<Long, Long>> actions, long userId) {
        LinkedHashMap<Long, Long> mine = actions.getOrDefault(userId, new LinkedHashMap<>());
        List<Map.Entry<Long, Long>> entries = new ArrayList<>(mine.entrySet());
        entries.sort(Map.Entry.<Long, Long>comparingByValue().reversed());
        List<Tweet> result = new ArrayList<>();
        for (Map.Entry<Long, Long> e : entries) {
            Tweet t = visibleTweet(e.getKey(), viewer);
            if (t != null) {
                result.add(t);
            }
        }
        return result;
    }

    // ---- lists

    TwList requireList(long id, User viewer) {
        TwList list = lists.get(id);
        if (list == null || (list.isPrivate && (viewer == null || viewer.id != list.ownerId))) {
            throw new ApiException(404, 34, "Sorry, that page does not exist.");
        }
        return list;
    }

    TwList requireOwnList(long id, User viewer) {
        TwList list = requireList(id, viewer);
        if (list.ownerId != viewer.id) {
            throw new ApiException(403, 0, "You do not own this list.");
        }
        return list;
    }

    List<TwList> listsVisibleTo(User viewer, java.util.function.Predicate<TwList> filter) {
        List<TwList> result = new ArrayList<>();
        for (TwList l : lists.values()) {
            if ((!l.isPrivate || (viewer != null && l.ownerId == viewer.id)) && filter.test(l)) {
                result.add(l);
            }
        }
        result.sort(Comparator.comparingLong((TwList l) -> l.id).reversed());
        return result;
    }

    // ---- direct messages

    List<Dm> dmsOf(User viewer) {
        List<Dm> result = new ArrayList<>();
        for (Dm dm : dms.values()) {
            if ((dm.senderId == viewer.id || dm.recipientId == viewer.id) && !dm.hiddenFor.contains(viewer.id)) {
                result.add(dm);
            }
        }
        result.sort(Comparator.comparingLong((Dm d) -> d.id).reversed());
        return result;
    }
}
