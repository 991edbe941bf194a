/*
 * Shows a direct-message conversation pane of type DM or SENT_DM and loads its messages with
 * MessageLoadTask. A refresh builds a pager from the current list via MakeNewPagerUseCase, while a
 * pager tap reuses the tapped item's paging. Both go through doStartDMLoad, which registers the
 * task so isCurrentJobRunning refuses overlapping loads. Clicks and long clicks on DM rows are
 * handed to presenter classes, while other rows and other pane types fall back to
 * TimelineFragment. The thread-load callback is implemented with an empty body.
 */
package com.fennoria.ui.fragments;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.data.DMListData;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.PagingListData;
import com.fennoria.presenter.ShowDirectMessageClickMenuPresenter;
import com.fennoria.presenter.ShowDirectMessageLongClickMenuPresenter;
import com.fennoria.ui.fragments.task.MessageLoadTask;
import com.fennoria.ui.fragments.task.MessageThreadLoadTask;
import com.fennoria.usecase.MakeNewPagerUseCase;

import jp.quasatro.util.MyLog;

import twitter4a.DirectMessage;
import twitter4a.Paging;

// DM Conversation 専用の各種処理、MessageLoadTaskを呼ぶ
public class MessageTimelineFragment
        extends TimelineFragment
        implements MessageThreadLoadTaskCallback {

    private void doLoadDM(Context con) {

        // The pager is built before the running-job check, so it is computed even when the load is
        // then refused.
        Paging pager = new MakeNewPagerUseCase().makeNewPager(con, mPaneInfo, mStatusList, getTabAccountUserId());

        if (isCurrentJobRunning()) {
            Toast.makeText(con, R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            doStartDMLoad(pager);
        }
    }

    /**
     * DM読み込みタスク開始
     */
    private void doStartDMLoad(Paging pager) {
        // setCurrentTask after starting lets isCurrentJobRunning in doLoadDM and startPager see
        // this task.
        MessageLoadTask task = new MessageLoadTask(this, pager);
        task.parallelExecute();
        setCurrentTask(task);
    }

    @Override
    protected void onListItemClickLogic(ListData listItem, View view, int position) {
        switch (listItem.type) {

            case DM: {
                DMListData dmListItem = (DMListData) listItem;
                final DirectMessage item = dmListItem.getDM(getActivity());
                new ShowDirectMessageClickMenuPresenter(this).onListItemDMClickLogic(item);
                break;
            }

            default: {
                super.onListItemClickLogic(listItem, view, position);
                break;
            }
        }
    }

    @Override
    protected boolean onListItemLongClickLogic(ListData listItem, View view, int position) {
        // Long taps are ignored while a multi-touch zoom is in progress.
        if (mMultiTouchZoomingFlag) {
            return false;
        }

        boolean handled = false;
        switch (listItem.type) {

            case DM: {
                DMListData dmListItem = (DMListData) listItem;
                final DirectMessage item = dmListItem.getDM(getActivity());
                handled = new ShowDirectMessageLongClickMenuPresenter(this).show(item);
                break;
            }

            default: {
                handled = super.onListItemLongClickLogic(listItem, view, position);
                break;
            }
        }

        return handled;
    }

    @Override
    public void onRefresh() {
        MyLog.d("MessageTimelineFragment.onRefresh [" + mPaneTitle + "]");

        FragmentActivity activity = getActivity();

        if (activity != null) {
            // Only DM and SENT_DM panes load on refresh; any other pane type ignores the refresh.
            switch (mPaneInfo.type) {
                case DM:
                case SENT_DM:
                    doLoadDM(activity);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void startPager(final PagingListData pagingItem, final int position) {
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // DM panes load from the tapped pager and mark its row as loading; other pane types leave
        // paging to TimelineFragment.
        switch (mPaneInfo.type) {
            case DM:
            case SENT_DM:
                doStartDMLoad(pagingItem.paging);
                pagingItem.pagerLoading = true;
                notifyAdapterItemChanged(position);
                break;
            default:
                super.startPager(pagingItem, position);
                break;
        }
    }

    /**
     * Intentionally empty: results from a thread-list load are not used by a conversation pane.
     */
    @Override
    public void onPostExecuteThreadLoadTask(MessageThreadLoadTask.Result result, FennoRia activity) {
    }
}
