/*
 * Pager row for loading tweets around one target status. It carries that status's id and creation
 * time, plus a user id and screen name.
 */
package com.fennoria.core.data;

import java.util.Date;

/**
 * 前後のツイートページ読み込み用データ
 */
public class SearchAroundTweetsPagerListData extends ListData {
    /**
     * Keeps the exact value, whereas getId clamps negative ids to -1.
     */
    public final long targetStatusId;
    public final Date targetStatusCreatedAt;
    public final long userId;
    public final String screenName;

    public SearchAroundTweetsPagerListData(long targetStatusId, Date targetStatusCreatedAt, long userId, String screenName) {
        super(Type.SEARCH_AROUND_TWEETS_PAGER, targetStatusId);// idには対象ステータスIDを設定
        this.targetStatusId = targetStatusId;
        this.targetStatusCreatedAt = targetStatusCreatedAt;
        this.userId = userId;
        this.screenName = screenName;
    }
}
