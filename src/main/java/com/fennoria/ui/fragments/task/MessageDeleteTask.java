/*
 * Deletes one direct message through the API and removes it from the local database and the open
 * timeline. The background step calls destroyDirectMessageEvent, and deleteDatabaseRecord then
 * removes the message id from the received and sent DM tabs of the fragment's account in one
 * transaction. A resourceNotFound error counts as already deleted: the database rows are removed
 * anyway, and the post-execute step treats it as success with a different toast. On success, the
 * first matching DM or DM thread entry is dropped from fragment.mStatusList. The activity is told
 * the page is loaded once the initial guards pass.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.data.DMListData;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.ThreadData;
import com.fennoria.core.db.MyDatabaseUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.domain.Stats;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.a.h;

import twitter4a.TwitterException;
import twitter4a.at;
import twitter4a.f;

public class MessageDeleteTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, Boolean, TimelineFragment> {
    private final f dm;

    public MessageDeleteTask(TimelineFragment fragment, f dm) {
        super(fragment);
        this.dm = dm;
    }

    /**
     * Resolves both DM tabs with getTabIdOrCreate, because the message may sit in either one, then
     * calls deleteTabRecord with record kind 1 and the message id for each tab.
     */
    private void deleteDatabaseRecord(Context context, TimelineFragment fragment) {
        long startMsec = System.currentTimeMillis();
        // Stats.sDBAccessingCount is raised here, and Stats.incClosedDBAccessCount is called in
        // the finally block once a database was obtained.
        Stats.sDBAccessingCount++;
        SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
        // Without a writable database nothing is deleted locally, and the caller still goes on to
        // report success.
        if (db == null) {
            h.d("no db connection");
            return;
        }

        // setTransactionSuccessful is reached only after both deletes, so if either throws,
        // endTransaction rolls both back.
        SQLiteUtil.beginTransactionNonExclusive(db);
        try {
            // DBから削除
            long tabId_received = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "dm");
            long tabId_sent = MyDatabaseUtil.getTabIdOrCreate(db, fragment.mTabAccountId, "sent_dm");
            MyDatabaseUtil.deleteTabRecord(db, tabId_received, 1, dm.getId());
            MyDatabaseUtil.deleteTabRecord(db, tabId_sent, 1, dm.getId());

            db.setTransactionSuccessful();
            int numCreated = 1;

            h.a("deleteDatabaseRecord: deleted [" + fragment.getPaneInfo().getTabKey() + "] " +
                            "tabid=[" + tabId_received + "," + tabId_sent + "]" +
                            "[" + numCreated + "records] elapsed[{elapsed}ms]",
                    startMsec);
        } finally {
            db.endTransaction();
            Stats.incClosedDBAccessCount();
        }
    }

    @Override
    protected Boolean doInBackgroundWithInstanceFragment(at twitter, TimelineFragment fragment, String... params) {
        // 通信を実行する
        try {
            fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/DestroyDM");
            long startMsec = System.currentTimeMillis();
            twitter.destroyDirectMessageEvent(dm.getId());
            fragment.setLastTwitterRequestProfile("destroyDirectMessage", startMsec);

            // DBから削除
            deleteDatabaseRecord(fragment.getActivity(), fragment);

            return true; // ok

        } catch (TwitterException e) {
            h.b(e);
            // Kept in mTwitterException so the post-execute step can tell an already-deleted
            // message from other failures, even though this path returns null.
            mTwitterException = e;

            // 既に削除ずみだったらOKとみなす
            if (e.resourceNotFound()) {
                // DBから削除
                deleteDatabaseRecord(fragment.getActivity(), fragment);
            }
        }

        return null; // error
    }

    @Override
    protected void onPostExecuteWithContextFragment(Boolean result, Context context, TimelineFragment fragment) {
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;
        if (!fragment.unsetCurrentTask(this)) return;

        // For example, a resourceNotFound error gives result null but alreadyDeleted true, so the
        // success branch runs with the already-deleted toast.
        boolean alreadyDeleted = (mTwitterException != null && mTwitterException.resourceNotFound());

        if (result != null || alreadyDeleted) {
            // 正常

            // 既に削除済みの場合はメッセージを変更する
            Toast.makeText(fragment.getActivity(),
                    alreadyDeleted ? R.string.already_deleted_message : R.string.deleted_message,
                    Toast.LENGTH_SHORT).show();

            // 削除されたＤＭを検索してタイムラインから削除する
            int count = fragment.mStatusList.size();
            for (int i = 0; i < count; i++) {
                ListData listData = fragment.mStatusList.get(i);
                f dm = null;
                // Only DM and DM_THREAD_DATA entries yield a message; any other type leaves dm
                // null and is skipped. The local dm shadows the field, which is why the comparison
                // uses this.dm.
                switch (listData.type) {
                    case DM:
                        dm = ((DMListData) listData).getDM(fragment.getActivity());
                        break;
                    case DM_THREAD_DATA:
                        dm = ((ThreadData) listData).getDM(fragment.getActivity());
                        break;
                }
                if (dm != null && dm.getId() == this.dm.getId()) {
                    // Breaking right after the remove stops at the first match and keeps the loop
                    // within the count read before the removal.
                    fragment.mStatusList.remove(i);
                    break;
                }
            }
            // 一覧の更新
            if (fragment.mAdapter != null) {
                fragment.mAdapter.notifyDataSetChanged();
            }
        } else {
            // 失敗時
            showCommonTwitterErrorMessageToast();
        }

        // タブ準備更新
        FennoRia activity = fragment.getFennoRiaActivity();
        if (activity != null) {
            activity.onFennoRiaPageLoaded();
        }
    }
}
