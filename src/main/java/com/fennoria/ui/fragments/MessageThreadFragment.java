/*
 * Shows the direct-message thread list. The rows are always filled from the local database by
 * DBLoadTaskForMessageThread. Network loads run through MessageThreadLoadTask, and a non-null
 * result from that task triggers another database load. A refresh loads the newest threads. The
 * pager row at the end loads older threads; it marks this by setting its max id to
 * MAX_ID_FOR_GET_OLD_RECORD, which doStartThreadLoad turns into GetOldData. A successful return
 * from request 101 sets a flag that makes the next resume reload from the database.
 */
package com.fennoria.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.PagingListData;
import com.fennoria.core.data.ThreadData;
import com.fennoria.presenter.ShowDirectMessageClickMenuPresenter;
import com.fennoria.presenter.ShowDirectMessageLongClickMenuPresenter;
import com.fennoria.ui.fragments.task.DBLoadTaskForMessageThread;
import com.fennoria.ui.fragments.task.MessageThreadLoadTask;

import jp.quasatro.util.Log;

import twitter4a.Paging;

/**
 * Direct Message List Fragment
 */
public class MessageThreadFragment extends TimelineFragment implements MessageThreadLoadTaskCallback {
    /**
     * This is a marker, not a real id: resetLastPager puts it on the trailing pager, and
     * doStartThreadLoad compares against it to choose between loading older or newer threads.
     */
    private static final long MAX_ID_FOR_GET_OLD_RECORD = 9999;

    // 次回復帰時にDBから再読み込みする場合はtrue
    private boolean mReloadDBAfterNextResume = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        return ret;
    }

    @Override
    protected void doStartInitialDBLoadTask() {
        // A second database load is not started while one is already running, so repeated triggers
        // from refresh, resume or task results collapse into a single load.
        if (mDBLoadTaskRunning) {
            // すでに実行中
        } else {
            DBLoadTaskForMessageThread task = new DBLoadTaskForMessageThread(this, getActivity(), mPaneInfo);
            task.parallelExecute();
        }
    }

    @Override
    public void onRefresh() {
        Log.debug("MessageThreadFragment.onRefresh [" + mPaneTitle + "]");

        Context context = getActivity();
        if (context != null) {
            doLoadThreadList(context);
        }
    }

    /**
     * DMスレッド一覧読み込み開始
     */
    private void doLoadThreadList(Context context) {
        // At most one network job runs at a time; a second request only shows a toast.
        if (isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // 先頭の最新分から読み込む
        doStartThreadLoad(new Paging());
    }

    /**
     * スレッド一覧を部分的に読み込む
     */
    private void doStartThreadLoad(Paging paging) {
        MessageThreadLoadTask task = new MessageThreadLoadTask(this, this, (paging.getMaxId() == MAX_ID_FOR_GET_OLD_RECORD ? ThreadGetType.GetOldData : ThreadGetType.GetNewData));
        task.parallelExecute();
        setCurrentTask(task);
    }

    @Override
    protected boolean doForceReload() {
        // 強制リロードは行わない
        return false;
    }

    @Override
    protected void doResumeLogic(boolean isCurrent) {
        super.doResumeLogic(isCurrent);

        // 再読み込みが要求されていればDBから読み込み直す
        if (mReloadDBAfterNextResume) {
            doStartInitialDBLoadTask();
            // The flag is cleared after the reload is started, so one result triggers exactly one
            // reload.
            mReloadDBAfterNextResume = false;
        }
    }

    @Override
    public void onPostExecuteThreadLoadTask(MessageThreadLoadTask.Result result, FennoRia fennoRia) {
        // A null result, such as a failed load, leaves the displayed rows unchanged.
        if (result != null) {
            // スレッドデータの読み込みが成功すればデータを再読み込み
            doStartInitialDBLoadTask();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 101:
                // Only request 101 with RESULT_OK sets the flag; the reload is deferred until
                // onResume instead of running here.
                if (resultCode == Activity.RESULT_OK) {
                    // 次回のDM一覧表示復帰時にリロードを行う
                    mReloadDBAfterNextResume = true;
                }
                break;
        }
    }

    @Override
    protected void onListItemClickLogic(ListData statusData, View v, int position) {
        // リストの項目をクリック

        switch(statusData.type) {
            case DM_THREAD_DATA:
                // ダイレクトメッセージメニュー表示
                new ShowDirectMessageClickMenuPresenter(this).onListItemDMClickLogic(((ThreadData) statusData).getDM(getActivity()));
                break;

            default:
                super.onListItemClickLogic(statusData, v, position);
                break;
        }
    }

    @Override
    protected boolean onListItemLongClickLogic(ListData statusData, View v, int position) {
        // Long presses are ignored while a multi-touch zoom is in progress.
        if (mMultiTouchZoomingFlag) {
            return false;   // ズーム時には何もしない
        }

        boolean isConsumed = false;

        switch(statusData.type) {
            case DM_THREAD_DATA:
                // DMデータのロングクリックメニューを表示する
                isConsumed = new ShowDirectMessageLongClickMenuPresenter(this).show(((ThreadData) statusData).getDM(getActivity()));
                break;

            default:
                isConsumed = super.onListItemLongClickLogic(statusData, v, position);
                break;
        }

        return isConsumed;
    }

    //region PagerListItem
    @Override
    public void resetLastPager() {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        removeLastDummySpacerAndPager();

        // For an empty list, the pager asks for page 1 of count items. Otherwise it asks for one
        // more item and is tagged with the marker. For example, a count of 20 gives Paging(1, 21)
        // with maxId 9999.
        int paging = TPConfig.getTweetGetCount(context);
        if (mStatusList.size() == 0) {
            mStatusList.add(new PagingListData(new Paging(1, paging)));
        } else {
            Paging pager = new Paging(1, ++paging);
            pager.setMaxId(MAX_ID_FOR_GET_OLD_RECORD);
            mStatusList.add(new PagingListData(pager));
        }
    }

    @Override
    public void startPager(PagingListData statusData, int position) {
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // 次ページ(＝さらに古い)分を読み込む
        doStartThreadLoad(statusData.paging);

        // アイコンの更新のため
        statusData.pagerLoading = true;
        // pagerLoading is set after the task starts, and the row is refreshed so it shows its
        // loading state.
        notifyAdapterItemChanged(position);
    }
    //endregion PagerListItem
}
