/*
 * Builds and starts paging loads for the direct-message event timeline held by a TimelineFragment.
 * Both start methods, startLoadTask and startPager, refuse with a toast while the fragment reports
 * a running job. Otherwise they go through startLoadTaskWithPager, which runs a
 * MessageEventThreadLoadTask in parallel and registers it as the fragment's current task. After a
 * load, resetLastPager rebuilds the trailing "load older" item of the list: it appends a DMPager
 * item carrying a cursor and saves it through the fragment's tab repository so the item gets a
 * record id.
 */
package com.fennoria.timeline_fragment.message.util;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.shared_core.TPConfig;
import com.fennoria.db_api.listdata.DMPagingListData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.db_api.model.TabRecord;
import com.fennoria.domain.DMPager;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.message.MessageEventThreadLoadTaskCallback;
import com.fennoria.timeline_fragment.message.usecase.MessageEventThreadLoadTask;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import java.util.LinkedList;

import jp.quasatro.util.MyLog;

import lombok.val;

public final class MessageEventFragmentUtil {

    public final TimelineFragment f;

    public MessageEventFragmentUtil(TimelineFragment f) {
        this.f = f;
    }

    /**
     * Executes the task before handing it to setCurrentTask; the pager passed in decides which
     * page the task fetches.
     */
    private void startLoadTaskWithPager(DMPager pager, MessageEventThreadLoadTaskCallback callback) {
        val task = new MessageEventThreadLoadTask(f, callback, pager);
        task.parallelExecute();
        f.setCurrentTask(task);
    }

    /**
     * Any trailing spacer and pager are removed first, so repeated calls never stack pager items.
     * The list then ends with no pager when it is empty, when its last item's type is null, or
     * when that type is not one of the two DM types below.
     */
    public void resetLastPager(
        @NonNull final LinkedList<ListData> mStatusList,
        String cursor
    ) {
        val fragmentActivity = f.getActivity();
        if (fragmentActivity == null) return;

        f.removeLastDummySpacerAndPager();

        int tweetGetCount = TPConfig.getTweetGetCount(fragmentActivity);
        if (mStatusList.size() == 0) {
            // 単純ロードページャ追加
            MyLog.dd("単純ロードページャ追加");
        } else {
            ListData last = mStatusList.getLast();
            if (last.type == null) return;
            switch (last.type) {
                case DM_EVENT_THREAD_LIST:
                case DM_EVENT:
                    // DM ページャ
                    val pager = new DMPager(tweetGetCount);
                    pager.setCursor(cursor);
                    MyLog.dd("末尾に過去データロード用ページャ追加, cursor[" + pager.getCursor() + "]");
                    val pagingListData = new DMPagingListData(pager);
                    mStatusList.add(pagingListData);

                    // DB保存
                    long accountId = f.getTabIdOrCreate();
                    // A value of -1 skips saving, so the pager item stays in the list without a
                    // record id.
                    if (accountId != -1L) {
                        long lastDMId = f.getTabRepository().getLastDMId(accountId);
                        MyLog.dd("last did[" + lastDMId + "]");
                        // The saved max id is one below the newest stored DM id, e.g. a last id of
                        // 5000 stores 4999.
                        final long maxId = lastDMId - 1;
                        TabRecord tabRecord = f.getTabRepository().saveDMPager(accountId, maxId, pagingListData);
                        if (tabRecord != null) {
                            pagingListData.setRecordId(tabRecord.rid);
                            MyLog.dd("saved pager[" + tabRecord.rid + "][" + maxId + "][" + accountId + "]");
                        }
                    }
                    break;
                default:
                    break;
            }
        }

    }

    public void startLoadTask(@NonNull MessageEventThreadLoadTaskCallback callback) {
        val fragmentActivity = f.getActivity();
        if (fragmentActivity == null) return;

        if (f.isCurrentJobRunning()) {
            Toast.makeText(fragmentActivity, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // load開始
        int tweetGetCount = TPConfig.getTweetGetCount(fragmentActivity);
        // A fresh DMPager carries only the page size from config and no cursor, unlike the pagers
        // that resetLastPager appends.
        startLoadTaskWithPager(new DMPager(tweetGetCount), callback);
    }

    public void startPager(
        @NonNull DMPagingListData data,
        int position,
        @NonNull MessageEventThreadLoadTaskCallback callback
    ) {
        FragmentActivity activity = f.getActivity();
        if (activity == null) return;

        if (f.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // loading開始にする
        {
            // Reuses the pager kept in the list item, so the load continues from that item's
            // cursor. The item is then flagged as loading and the row at position is redrawn, so
            // position must be that item's adapter position.
            startLoadTaskWithPager(data.getPaging(), callback);

            // load進捗状態開始に修正
            data.pagerLoading = true;
            f.notifyAdapterItemChanged(position);
        }
    }
}
