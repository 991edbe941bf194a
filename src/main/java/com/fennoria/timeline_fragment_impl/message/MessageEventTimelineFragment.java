/*
 * Shows the direct message events of a DM_EVENT pane and loads more on refresh or from pager rows.
 * Both paths start a MessageEventLoadTask, record it as the current task, and refuse to start
 * while another job runs, showing a toast instead. userMap caches users by id. It is filled by
 * putUserMap and by getOrLoadUser when a repository lookup succeeds. Taps and long taps on events
 * open menu presenters.
 */
package com.fennoria.timeline_fragment_impl.message;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.fennoria.db_api.listdata.DMEventListData;
import com.fennoria.db_api.listdata.DMPagingListData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.domain.DMPager;
import com.fennoria.domain.PaneType;
import com.fennoria.timeline_fragment_api.MessageEventTimelineFragmentInterface;
import com.fennoria.timeline_fragment_impl.R;
import com.fennoria.timeline_fragment_impl.message.presenter.ShowDirectMessageClickMenuPresenter;
import com.fennoria.timeline_fragment_impl.message.usecase.MessageEventLoadTask;
import com.fennoria.timeline_fragment_impl.message.usecase.ShowDirectMessageLongClickMenuPresenter;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;
import com.fennoria.timeline_fragment_impl.timeline.usecase.MakeNewPagerUseCase;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;
import twitter4j.User;

public final class MessageEventTimelineFragment extends TimelineFragment implements MessageEventTimelineFragmentInterface {

    /**
     * Only non-null users are stored, so a null from get always means the user is not cached.
     */
    public final Map<Long, User> userMap = new LinkedHashMap<>();

    private void doLoadDM(Context context) {
        // The pager is built before the running-job check and is thrown away if a job is running.
        DMPager pager = new MakeNewPagerUseCase().makeNewPagerForDMEvent(context, getMPaneInfo());
        if (isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }
        doStartDMLoad(pager);
    }

    private void doStartDMLoad(DMPager paging) {
        MessageEventLoadTask asyncTask = new MessageEventLoadTask(this, paging);
        asyncTask.parallelExecute();
        // The task is recorded right after it starts, so later isCurrentJobRunning checks see it
        // and block a second load.
        setCurrentTask(asyncTask);
    }

    private void startPager(DMPagingListData data, int position) {

        // マルチタスク禁止
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only DM_EVENT panes start a load for a pager row, but the row below is still marked
        // loading for any pane type.
        switch (getMPaneInfo().getType()) {
            case DM_EVENT:
                doStartDMLoad(data.getPaging());
                break;
            default:
                break;
        }
        data.pagerLoading = true;
        // Redraws the row at position so it shows its loading state.
        notifyAdapterItemChanged(position);
    }


    @Override
    public void firePager(ListData data, int position) {
        MyLog.dd("** ページャ発動, id[" + data.getId() + "]");
        ListData.Type type = data.type;
        if (type == null) return;
        switch (type) {
            case DM_PAGER: {
                startPager((DMPagingListData) data.castAs(DMPagingListData.class), position);
            }
            break;
            default:
                break;
        }
    }

    public final void putUserMap(long userId, User user) {
        // Null users are skipped, which keeps the map free of nulls.
        if (user != null) {
            userMap.put(userId, user);
        }
    }

    @Override
    public User getOrLoadUser(Context context, long userId) {
        User user = userMap.get(userId);
        if (user == null) {
            // On a cache miss the repository is asked. A null result is not cached, so the next
            // call for that id asks again.
            user = getRawDataRepository().loadUser(userId);
            if (user != null) {
                userMap.put(userId, user);
            }
        }
        return user;
    }

    @Override
    public void onListItemClickLogic(ListData data, View view, int position) {
        ListData.Type type = data.type;
        if (type != null) {
            switch (type) {
                case DM_EVENT: {
                    DirectMessage dm = ((DMEventListData) data).getDMEvent();
                    new ShowDirectMessageClickMenuPresenter(this).show(dm);
                    return;
                }
                default:
                    break;
            }
        }
        super.onListItemClickLogic(data, view, position);
    }

    @Override
    public boolean onListItemLongClickLogic(ListData data, View view, int position) {
        // During a multi-touch zoom, long clicks are not consumed.
        if (getMMultiTouchZoomingFlag()) {  // マルチタッチ操作中
            return false;
        }
        ListData.Type type = data.type;
        if (type != null) {
            switch (type) {
                case DM_EVENT: {
                    return new ShowDirectMessageLongClickMenuPresenter(this)
                            .show(((DMEventListData) data).getDMEvent());
                }
                default:
                    break;
            }
        }
        return super.onListItemLongClickLogic(data, view, position);
    }

    @Override
    public void onRefresh() {
        MyLog.d("MessageTimelineFragment.onRefresh [" + getMPaneTitle() + "]");

        Context context = getActivity();
        // With no attached activity there is no context for the pager or toast, so the refresh
        // does nothing.
        if (context == null) return;

        // Only DM_EVENT panes load on refresh, and other pane types do nothing.
        switch (getMPaneInfo().getType()) {
            case DM_EVENT:
                doLoadDM(context);
                break;
            default:
                break;
        }
    }
}
