/*
 * Status row that stores the ah value in AppCache.sStatusCache under its id. On a cache miss it
 * falls back to AppCache.loadRawJsonAndSaveToCache.
 */
package com.fennoria.core.data;

import android.content.Context;

import com.fennoria.core.AppCache;

import twitter4a.ah;

/**
 * ステータスデータを保持するクラス。
 *
 */
public class StatusListData extends ListData {

    public StatusListData(long statusId, ah status) {
        super(Type.STATUS, statusId);
        // statusはnullもありえる
        if (status != null) {
            AppCache.sStatusCache.put(id, status);
        }
    }

    /**
     * status must be non-null here because its id is read.
     */
    public StatusListData(ah status) {
        super(Type.STATUS, status.getId());
        AppCache.sStatusCache.put(id, status);
    }

    public ah getStatus(Context context) {
        // Cacheより取得
        ah status = AppCache.sStatusCache.get(id);

        if (status == null) {
            status = AppCache.loadRawJsonAndSaveToCache(context, id);
        }
        return status;
    }

}
