package com.fennoria.db_api;

import com.fennoria.domain.ScreenName;
import com.fennoria.domain.TweetWrap;

import s.f_2;

import twitter4j.DirectMessage;
import twitter4j.Status;

/**
 * Process-wide holder of per-platform caches. The constructor is private, so INSTANCE is the only
 * instance, and every field is static.
 */
public final class DBCache {

    public static final DBCache INSTANCE = new DBCache();

    /**
     * These are the numbers passed to each f_2 constructor. All status-type maps share 2000;
     * notification, conversation, favorite and reaction maps use a literal 1000; user maps are
     * kept much smaller.
     */
    private static final int STATUS_CACHE_SIZE = 2000;
    private static final int USER_CACHE_SIZE = 5;
    private static final int USER_SCREEN_NAME_CACHE_SIZE = 10;
    private static final int DM_CACHE_SIZE = 100;
    private static final int MST_USER_CACHE_SIZE = 20;
    private static final int MKY_USER_CACHE_SIZE = 50;

    private static final f_2<Long, twitter4j.Status> sStatusCache = new f_2<>(STATUS_CACHE_SIZE);
    private static final f_2<Long, TweetWrap> sTweetCache = new f_2<>(STATUS_CACHE_SIZE);
    /**
     * Mastodon and Misskey entries are keyed by String ids, Twitter ones by Long or ScreenName.
     */
    private static final f_2<String, mastodon4j.api.entity.Status> sMstStatusCache = new f_2<>(STATUS_CACHE_SIZE);
    private static final f_2<String, mastodon4j.api.entity.Notification> sMstNotificationCache = new f_2<>(1000);
    private static final f_2<String, mastodon4j.api.entity.Conversation> sMstConversationCache = new f_2<>(1000);
    private static final f_2<String, misskey4j.entity.Note> sMkyNoteCache = new f_2<>(STATUS_CACHE_SIZE);
    private static final f_2<String, misskey4j.api.response.i.IFavoritesResponse> sMkyFavoriteCache = new f_2<>(1000);
    private static final f_2<String, misskey4j.entity.Notification> sMkyNotificationCache = new f_2<>(1000);
    private static final f_2<String, misskey4j.api.response.notes.UsersReactionsResponse> sMkyUserReactionCache = new f_2<>(1000);
    private static final f_2<String, misskey4j.entity.User> sMkyUserCacheByUserId = new f_2<>(MKY_USER_CACHE_SIZE);
    /**
     * Twitter users are held twice, by id (size 5) and by ScreenName (size 10). The two are sized
     * independently and nothing here keeps them in step, so a user present in one may be absent
     * from the other.
     */
    private static final f_2<Long, twitter4j.User> sUserCacheByUserId = new f_2<>(USER_CACHE_SIZE);
    private static final f_2<ScreenName, twitter4j.User> sUserCacheByScreenName = new f_2<>(USER_SCREEN_NAME_CACHE_SIZE);
    private static final f_2<String, mastodon4j.api.entity.Account> sMstUserCacheByUserId = new f_2<>(MST_USER_CACHE_SIZE);
    private static final f_2<Long, DirectMessage> sDMEventCache = new f_2<>(DM_CACHE_SIZE);

    private DBCache() {
    }

    /**
     * Each getter returns the shared static object itself, so changes made through it are seen by
     * every caller in the process.
     */
    public f_2<Long, Status> getSStatusCache() {
        return sStatusCache;
    }

    public f_2<Long, TweetWrap> getSTweetCache() {
        return sTweetCache;
    }

    public f_2<ScreenName, twitter4j.User> getSUserCacheByScreenName() {
        return sUserCacheByScreenName;
    }

    public f_2<Long, twitter4j.User> getSUserCacheByUserId() {
        return sUserCacheByUserId;
    }

    public f_2<String, mastodon4j.api.entity.Status> getSMstStatusCache() {
        return sMstStatusCache;
    }

    public f_2<String, mastodon4j.api.entity.Notification> getSMstNotificationCache() {
        return sMstNotificationCache;
    }

    public f_2<String, mastodon4j.api.entity.Conversation> getSMstConversationCache() {
        return sMstConversationCache;
    }

    public f_2<String, misskey4j.entity.Note> getSMkyNoteCache() {
        return sMkyNoteCache;
    }

    public f_2<String, misskey4j.api.response.i.IFavoritesResponse> getSMkyFavoriteCache() {
        return sMkyFavoriteCache;
    }

    public f_2<String, misskey4j.entity.Notification> getSMkyNotificationCache() {
        return sMkyNotificationCache;
    }

    public f_2<String, misskey4j.entity.User> getSMkyUserCacheByUserId() {
        return sMkyUserCacheByUserId;
    }

    public f_2<String, misskey4j.api.response.notes.UsersReactionsResponse> getSMkyUserReactionCache() {
        return sMkyUserReactionCache;
    }

    public f_2<String, mastodon4j.api.entity.Account> getSMstUserCacheByUserId() {
        return sMstUserCacheByUserId;
    }

    public f_2<Long, DirectMessage> getSDMEventCache() {
        return sDMEventCache;
    }

}
