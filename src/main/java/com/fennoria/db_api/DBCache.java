/*
 * Holds process-wide LRU caches as static fields, for twitter4j statuses, users and direct
 * messages and for mastodon4j and misskey4j entities. The twitter4j caches are created here with
 * the size constants below. The Mastodon and Misskey ones are taken once, during class
 * initialization, from the getters of FediverseDBCache.INSTANCE. INSTANCE's getters return the
 * same static objects, so code that reaches a cache through the static field or through the getter
 * shares one map and one eviction order. Nothing here clears or resizes the caches.
 */
package com.fennoria.db_api;

import com.fennoria.domain.ScreenName;
import com.fennoria.domain.TweetWrap;
import com.fennoria.domain_fediverse.FediverseDBCache;

import androidx.collection.LruCache;

import twitter4j.DirectMessage;
import twitter4j.Status;

public final class DBCache {

    /**
     * The private constructor prevents any other instance; the getters exist for callers that go
     * through this singleton.
     */
    public static final DBCache INSTANCE = new DBCache();

    /**
     * These are the numbers passed to each LruCache constructor. All status-type maps share 2000;
     * notification, conversation, favorite and reaction maps use a literal 1000; user maps are
     * kept much smaller.
     */
    private static final int STATUS_CACHE_SIZE = 2000;
    /**
     * LruCache counts entries by default, so these limits are entry counts: at most five users by
     * id and ten by screen name. Once a limit is passed, the next put drops the least recently
     * used entry.
     */
    private static final int USER_CACHE_SIZE = 5;
    private static final int USER_SCREEN_NAME_CACHE_SIZE = 10;
    private static final int DM_CACHE_SIZE = 100;
    private static final int MST_USER_CACHE_SIZE = 20;
    private static final int MKY_USER_CACHE_SIZE = 50;

    /**
     * sStatusCache and sTweetCache are separate maps, each with its own 2000-entry limit, so one
     * Long id can be evicted from one map while still present in the other.
     */
    public static final LruCache<Long, twitter4j.Status> sStatusCache = new LruCache<>(STATUS_CACHE_SIZE);
    public static final LruCache<Long, TweetWrap> sTweetCache = new LruCache<>(STATUS_CACHE_SIZE);
    /**
     * Mastodon and Misskey entries are keyed by String ids, Twitter ones by Long or ScreenName.
     * The Mastodon and Misskey caches are FediverseDBCache's (sizes as set there), so rows and
     * renderers reach the same entries through either name.
     */
    public static final LruCache<String, mastodon4j.api.entity.Status> sMstStatusCache = FediverseDBCache.INSTANCE.getSMstStatusCache();
    public static final LruCache<String, mastodon4j.api.entity.Notification> sMstNotificationCache = FediverseDBCache.INSTANCE.getSMstNotificationCache();
    public static final LruCache<String, mastodon4j.api.entity.Conversation> sMstConversationCache = FediverseDBCache.INSTANCE.getSMstConversationCache();
    public static final LruCache<String, misskey4j.entity.Note> sMkyNoteCache = FediverseDBCache.INSTANCE.getSMkyNoteCache();
    public static final LruCache<String, misskey4j.api.response.i.IFavoritesResponse> sMkyFavoriteCache = FediverseDBCache.INSTANCE.getSMkyFavoriteCache();
    public static final LruCache<String, misskey4j.entity.Notification> sMkyNotificationCache = FediverseDBCache.INSTANCE.getSMkyNotificationCache();
    public static final LruCache<String, misskey4j.api.response.notes.UsersReactionsResponse> sMkyUserReactionCache = FediverseDBCache.INSTANCE.getSMkyUserReactionCache();
    public static final LruCache<String, misskey4j.entity.User> sMkyUserCacheByUserId = FediverseDBCache.INSTANCE.getSMkyUserCacheByUserId();
    public static final LruCache<Long, twitter4j.User> sUserCacheByUserId = new LruCache<>(USER_CACHE_SIZE);
    /**
     * Lookups match keys on ScreenName equals and hashCode, so a lookup key must compare equal to
     * the key it was stored under.
     */
    public static final LruCache<ScreenName, twitter4j.User> sUserCacheByScreenName = new LruCache<>(USER_SCREEN_NAME_CACHE_SIZE);
    public static final LruCache<String, mastodon4j.api.entity.Account> sMstUserCacheByUserId = FediverseDBCache.INSTANCE.getSMstUserCacheByUserId();
    /**
     * Keeps up to 100 direct messages keyed by Long; beyond that, the least recently used one is
     * evicted.
     */
    public static final LruCache<Long, DirectMessage> sDMEventCache = new LruCache<>(DM_CACHE_SIZE);

    private DBCache() {
    }

    /**
     * Each getter returns the shared static cache itself, so changes made through it are seen by
     * every other user of the field.
     */
    public LruCache<Long, Status> getSStatusCache() {
        return sStatusCache;
    }

    public LruCache<Long, TweetWrap> getSTweetCache() {
        return sTweetCache;
    }

    public LruCache<ScreenName, twitter4j.User> getSUserCacheByScreenName() {
        return sUserCacheByScreenName;
    }

    public LruCache<Long, twitter4j.User> getSUserCacheByUserId() {
        return sUserCacheByUserId;
    }

    public LruCache<String, mastodon4j.api.entity.Status> getSMstStatusCache() {
        return sMstStatusCache;
    }

    public LruCache<String, mastodon4j.api.entity.Notification> getSMstNotificationCache() {
        return sMstNotificationCache;
    }

    public LruCache<String, mastodon4j.api.entity.Conversation> getSMstConversationCache() {
        return sMstConversationCache;
    }

    public LruCache<String, misskey4j.entity.Note> getSMkyNoteCache() {
        return sMkyNoteCache;
    }

    public LruCache<String, misskey4j.api.response.i.IFavoritesResponse> getSMkyFavoriteCache() {
        return sMkyFavoriteCache;
    }

    public LruCache<String, misskey4j.entity.Notification> getSMkyNotificationCache() {
        return sMkyNotificationCache;
    }

    public LruCache<String, misskey4j.entity.User> getSMkyUserCacheByUserId() {
        return sMkyUserCacheByUserId;
    }

    public LruCache<String, misskey4j.api.response.notes.UsersReactionsResponse> getSMkyUserReactionCache() {
        return sMkyUserReactionCache;
    }

    public LruCache<String, mastodon4j.api.entity.Account> getSMstUserCacheByUserId() {
        return sMstUserCacheByUserId;
    }

    public LruCache<Long, DirectMessage> getSDMEventCache() {
        return sDMEventCache;
    }

}
