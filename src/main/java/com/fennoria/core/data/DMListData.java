/*
 * Wraps a DM id and keeps the f value in AppCache.sDMCache under that id. getDM reads the cache
 * first, then falls back to the raw JSON stored with row_type 1, parses it and puts the result
 * back in the cache so later calls hit the cache.
 */
package com.fennoria.core.data;

import android.content.Context;

import com.fennoria.core.AppCache;
import com.fennoria.db.RawDataUtil;

import jp.quasatro.a.h;

import twitter4a.TwitterObjectFactory;
import twitter4a.f;

/**
 * DMデータを保持するクラス。
 */
public class DMListData extends ListData {

    public DMListData(long dmId, f dm) {
        super(Type.DM, dmId);
        // dmはnullもありえる
        if (dm != null) {
            AppCache.sDMCache.put(id, dm);
        }
    }

    /**
     * Unlike the other constructor, dm must be non-null here because its id is read before
     * anything else.
     */
    public DMListData(f dm) {
        super(Type.DM, dm.getId());
        AppCache.sDMCache.put(id, dm);
    }

    public static f getDM(Context context, long dmId) {
        // Cacheより取得
        f dm = AppCache.sDMCache.get(dmId);

        if (dm == null) {
            // 無ければDBより取得

            // DB より JSON を読み込む (1 = DM の row_type)
            String json = RawDataUtil.loadRawJson(context, 1, dmId);
            if (json != null) {
                // JSON を DM データに変換
                try {
                    dm = TwitterObjectFactory.createDirectMessage(json);
                    h.a("DMListData.getDM: from db[" + dmId + "]");
                    AppCache.sDMCache.put(dmId, dm);
                    // Returns straight after caching, so the not-found call below runs only when
                    // no JSON was stored or parsing threw.
                    return dm;
                } catch (Exception e) {
                    h.b(e);
                }
            }
            h.c("dm not found...[" + dmId + "]");
        }
        // Null when neither the cache nor the DB yields a value.
        return dm;
    }

    public f getDM(Context context) {
        return getDM(context, id);
    }

}
