/*
 * Row summarising one DM thread: the other user's id and the message count. Its f value is cached
 * under the thread id, and getDM fetches it through DMListData.getDM.
 */
package com.fennoria.core.data;

import android.content.Context;

import com.fennoria.core.AppCache;

import twitter4a.f;

/**
 * DMデータスレッドの情報を保持するクラス。
 *
 */
public class ThreadListData extends ListData {

    public final long userId;   //!< スレッドの相手
    public final int count;     //!< スレッド内の件数

    public ThreadListData(long threadId, long userId, int count, f dm) {
        super(Type.DM_THREAD_LIST, threadId);
        this.userId = userId;
        this.count = count;
        if (dm != null) {
            AppCache.sDMCache.put(id, dm);
        }
    }

    public f getDM(Context context) {
        // threadId が DM の id となっているのでその DMデータ を返す
        return DMListData.getDM(context, id);
    }

}
