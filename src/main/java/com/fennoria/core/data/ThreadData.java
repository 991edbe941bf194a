/*
 * Row for one message inside a DM thread. Its f value is cached under the thread id, and getDM
 * resolves it through DMListData.getDM's cache-then-DB lookup.
 */
package com.fennoria.core.data;

import android.content.Context;

import com.fennoria.core.AppCache;

import twitter4a.f;

/**
 * DMデータスレッド内のDMデータを保持するクラス。
 *
 */
public class ThreadData extends ListData {

    public ThreadData(long threadId, f dm) {
        super(Type.DM_THREAD_DATA, threadId);
        if (dm != null) {
            AppCache.sDMCache.put(id, dm);
        }
    }

    public f getDM(Context context) {
        // dmId からDMオブジェクトを取得
        return DMListData.getDM(context, id);
    }

}
