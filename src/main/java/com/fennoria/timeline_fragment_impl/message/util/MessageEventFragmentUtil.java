/*
 * Drives paging of direct-message event lists for a TimelineFragment. It starts load tasks, either
 * fresh with a default-sized pager or continuing from a pager row the user tapped, and it appends
 * a pager row to the end of the list after a load. Every public method first needs the fragment to
 * have an activity and returns quietly without one. The two load starters also refuse, with a
 * toast, while the fragment reports a job running. Each started task gets the fragment, the
 * callback and a pager, is run in parallel, and is then registered on the fragment with
 * setCurrentTask.
 */
package com.fennoria.timeline_fragment_impl.message.util;

import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.fennoria.db_api.listdata.DMPagingListData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.db_api.model.TabRecord;
import com.fennoria.domain.DMPager;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.timeline_fragment_impl.R;
import com.fennoria.timeline_fragment_impl.message.MessageEventThreadLoadTaskCallback;
import com.fennoria.timeline_fragment_impl.message.usecase.MessageEventThreadLoadTask;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;

import java.util.LinkedList;
import java.util.List;

import jp.quasatro.util.MyLog;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessageEventFragmentUtil {

    @NotNull
    public final TimelineFragment f;

    public MessageEventFragmentUtil(@NotNull TimelineFragment f) {
        Intrinsics.checkParameterIsNotNull(f, "f");

        this.f = f;
    }

    /**
     * Shared by both starters. The task is launched first and only then recorded as the fragment's
     * current task.
     */
    private void startLoadTaskWithPager(DMPager pager, MessageEventThreadLoadTaskCallback callback) {
        MessageEventThreadLoadTask task = new MessageEventThreadLoadTask(f, callback, pager);
        task.parallelExecute();
        f.setCurrentTask(task);
    }

    /**
     * Always removes the old trailing spacer and pager first, so every early return leaves the
     * list with no pager. A new pager carrying the cursor is appended and saved only when the last
     * item is a DM event or a thread-list entry.
     */
    public final void resetLastPager(@NotNull LinkedList<ListData> mStatusList, @Nullable String cursor) {
        Intrinsics.checkParameterIsNotNull(mStatusList, "mStatusList");
        FragmentActivity activity;
        /*NULLABLE*/
        activity = f.getActivity();
        if (activity == null) {
            return;
        }

        // 既存のPager除去
        f.removeLastDummySpacerAndPager();

        // The configured fetch count becomes the page size of the new pager.
        int dispCount = TPConfig.INSTANCE.getTweetGetCount(activity);
        String pagerInsertedMessage;
        ListData.Type lastItem_elementType;
        // An empty list gets no pager row; only the message is logged.
        if (mStatusList.size() == 0) {
            pagerInsertedMessage = "単純ロードページャ追加";
        } else {
            lastItem_elementType = mStatusList.getLast().type;
            // A last item with no type ends the call without logging, and the old pager is already
            // gone.
            if (lastItem_elementType == null) {
                return;
            }
            String lastPageInfo;

            List<ListData> pagerList;
            DMPagingListData pagingListData;
            switch (lastItem_elementType) {
                case DM_EVENT:
                case DM_EVENT_THREAD_LIST:
                    DMPager dmPager = new DMPager(dispCount);
                    dmPager.setCursor(cursor);
                    lastPageInfo = "cursor[" + dmPager.getCursor() + "]";

                    pagerList = mStatusList;
                    pagingListData = new DMPagingListData(dmPager);

                    MyLog.dd("末尾に過去データロード用ページャ追加, " + lastPageInfo);
                    // The pager is added to the list before it is saved. If the save fails or
                    // there is no tab, it stays in the list without a record id.
                    pagerList.add(pagingListData);

                    // ページャをDBに永続化
                    long tabId = f.getTabIdOrCreate();
                    // A tab id of -1 means no tab is available, so the pager is not saved and
                    // nothing is logged.
                    if (tabId != -1) {
                        long maxId = f.getTabRepository().getLastDMId(tabId);
                        MyLog.dd("last did[" + maxId + "]");
                        // The pager is saved one below the tab's last DM id. For example, a last
                        // id of 500 saves it with target 499.
                        long targetId = maxId - 1;
                        final TabRecord lastPagerRecord = f.getTabRepository()
                                .saveDMPager(tabId, targetId, pagingListData);
                        if (lastPagerRecord != null) {
                            // Stores the saved row's id on the pager item so that the in-memory
                            // row refers to its database record.
                            pagingListData.setRecordId(lastPagerRecord.rid);
                            pagerInsertedMessage = "saved pager[" + lastPagerRecord.rid + "][" + targetId + "][" + tabId + "]";
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                default:
                    return;
            }
        }
        // 例「単純ロードページャ追加」や「saved pager[rid][targetId][tabId]」のログを出す
        MyLog.dd(pagerInsertedMessage);
    }

    public final void startLoadTask(@NotNull MessageEventThreadLoadTaskCallback callback) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        FragmentActivity activity;
        /*NULLABLE*/
        activity = f.getActivity();
        if (activity == null) {
            return;
        }

        // すでに読み込み処理中でないかチェック
        if (f.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // A fresh load uses a new pager with no cursor set.
        int dispCount = TPConfig.INSTANCE.getTweetGetCount(activity);
        startLoadTaskWithPager(new DMPager(dispCount), callback);
    }

    public final void startPager(@NotNull DMPagingListData data, int position, @NotNull MessageEventThreadLoadTaskCallback callback) {
        Intrinsics.checkParameterIsNotNull(data, "data");
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        FragmentActivity activity;
        /*NULLABLE*/
        activity = f.getActivity();
        if (activity == null) {
            return;
        }

        // すでに読み込み処理中でないかチェック
        if (f.isCurrentJobRunning()) {
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // Reuses the pager held by the tapped row, so the load carries on from that row's cursor.
        startLoadTaskWithPager(data.getPaging(), callback);

        // The row is flagged as loading and redrawn only after the task has started. A refused
        // start leaves the row unchanged.
        data.pagerLoading = true;
        f.notifyAdapterItemChanged(position);
    }
}
