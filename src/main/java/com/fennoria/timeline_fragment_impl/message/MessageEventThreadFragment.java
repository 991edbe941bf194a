/*
 * Timeline fragment for a single direct-message event thread. Its rows are loaded from the
 * database by DBLoadTaskForMessageEventThread. Refreshing starts a load task through
 * MessageEventFragmentUtil, and a non-null result from that task starts another database load.
 * Taps and long presses on thread entries open message menus, a DM_PAGER row starts paging, and
 * the toolbar's new-tweet button starts a reply. A successful result from another activity sets
 * mReloadDBAfterNextResume, so the database reload waits for the next resume instead of running at
 * once.
 */
package com.fennoria.timeline_fragment_impl.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.db_api.listdata.DMEventThreadData;
import com.fennoria.db_api.listdata.DMPagingListData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.timeline_fragment_impl.message.presenter.ShowDirectMessageClickMenuPresenter;
import com.fennoria.timeline_fragment_impl.message.usecase.DBLoadTaskForMessageEventThread;
import com.fennoria.timeline_fragment_impl.message.usecase.MessageEventThreadLoadTask;
import com.fennoria.timeline_fragment_impl.message.usecase.ReplyMessageUseCase;
import com.fennoria.timeline_fragment_impl.message.usecase.ShowDirectMessageLongClickMenuPresenter;
import com.fennoria.timeline_fragment_impl.message.util.MessageEventFragmentUtil;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;

import jp.quasatro.util.MyLog;

public final class MessageEventThreadFragment extends TimelineFragment implements MessageEventThreadLoadTaskCallback {
    /**
     * Set only in onActivityResult. It is cleared once the resume-time reload has been requested,
     * even when that request is skipped because a load is already running or preparing.
     */
    public boolean mReloadDBAfterNextResume;

    @Override
    public boolean doForceReload() {
        return false;
    }

    @Override
    public void doResumeLogic(boolean initial) {
        // The base resume logic runs first, and only then the flagged reload.
        super.doResumeLogic(initial);
        if (mReloadDBAfterNextResume) {
            doStartInitialDBLoadTask();//画面更新
            mReloadDBAfterNextResume = false;
        }
    }

    @Override
    public void doStartInitialDBLoadTask() {
        // Skips the start while a load is running or preparing, so triggers from resume and from
        // load-task results do not start duplicate database loads.
        if (getDbLoadTaskState().isRunningOrPreparing()) {
            return;
        }
        DBLoadTaskForMessageEventThread task = new DBLoadTaskForMessageEventThread(this, getMPaneInfo());
        task.parallelExecute();
    }

    @Override
    public void firePager(ListData data, int listPosition) {
        MyLog.dd("** ページャ発動, id[" + data.getId() + "]");
        // A row with a null type is ignored. Only DM_PAGER rows start the pager, each time through
        // a new MessageEventFragmentUtil.
        if (data.type == null) {
            return;
        }
        switch (data.type) {
            case DM_PAGER: {
                MessageEventFragmentUtil helper = new MessageEventFragmentUtil(this);
                helper.startPager(data.castAs(DMPagingListData.class), listPosition, this);
                break;
            }
            default:
                // do nothing
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 with RESULT_OK moves the reload to doResumeLogic. Any other code, or a
        // result other than RESULT_OK, changes nothing here.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                mReloadDBAfterNextResume = true;//次回復帰時にDBを再読込する
            }
        }
    }

    @Override
    public void onClickToolbarNewTweetButton() {
        // リプライ
        new ReplyMessageUseCase(this).replyMessage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onListItemClickLogic(
            ListData data,
            View view,
            int listPosition) {
        if (data.type == null) {
            super.onListItemClickLogic(data, view, listPosition);
            return;
        }
        switch (data.type) {
            case DM_EVENT_THREAD_DATA: {
                // The cast relies on rows of type DM_EVENT_THREAD_DATA being DMEventThreadData
                // instances.
                new ShowDirectMessageClickMenuPresenter(this).show(((DMEventThreadData) data).getDM());
                break;
            }
            default:
                super.onListItemClickLogic(data, view, listPosition);
                break;
        }
    }

    @Override
    public boolean onListItemLongClickLogic(
            ListData data,
            View view,
            int listPosition) {
        // While multi-touch zooming is active, a long press returns false before any menu is
        // considered.
        if (getMMultiTouchZoomingFlag()) {
            return false;
        }

        if (data.type == null) {
            return super.onListItemLongClickLogic(data, view, listPosition);
        }
        switch (data.type) {
            case DM_EVENT_THREAD_DATA: {
                return new ShowDirectMessageLongClickMenuPresenter(this).show(((DMEventThreadData) data).getDM());
            }
            default:
                return super.onListItemLongClickLogic(data, view, listPosition);
        }
    }

    @Override
    public void onPostExecuteThreadLoadTask(MessageEventThreadLoadTask.Result result, FennoRiaInterface tp) {
        // A null result starts no database load, so the list keeps its current rows.
        if (result != null) {
            // ロード成功→DB再読み込み
            doStartInitialDBLoadTask();
        }
    }

    @Override
    public void onRefresh() {
        MyLog.dd("onRefresh [" + getMPaneTitle() + "]");
        new MessageEventFragmentUtil(this).startLoadTask(this);
    }

    @Override
    public void resetLastPager() {
        // do nothing
    }
}
