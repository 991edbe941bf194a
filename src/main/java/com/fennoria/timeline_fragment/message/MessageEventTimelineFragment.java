/*
 * Shows DM events for a DM_EVENT pane and caches the users taking part. onRefresh builds a fresh
 * pager with MakeNewPagerUseCase, while pager rows reuse their own DMPager. Both paths go through
 * doStartDMLoad, which runs a MessageEventLoadTask and records it as the current task; while that
 * task runs, new loads are refused with a toast. userMap is a per-fragment cache filled by
 * getOrLoadUser and putUserMap, and null users are never stored in it. Taps and long taps on event
 * rows open DM menus.
 */
package com.fennoria.timeline_fragment.message;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.fennoria.db_api.listdata.DMEventListData;
import com.fennoria.db_api.listdata.DMPagingListData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.domain.DMPager;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.message.presenter.ShowDirectMessageClickMenuPresenter;
import com.fennoria.timeline_fragment.message.usecase.MessageEventLoadTask;
import com.fennoria.timeline_fragment.message.usecase.ShowDirectMessageLongClickMenuPresenter;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;
import com.fennoria.timeline_fragment.timeline.usecase.MakeNewPagerUseCase;
import com.fennoria.timeline_fragment_api.MessageEventTimelineFragmentInterface;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;
import twitter4j.User;

public final class MessageEventTimelineFragment extends TimelineFragment implements MessageEventTimelineFragmentInterface {
    // DMイベントリストで参加ユーザ情報辞書として使う
    public final Map<Long, User> userMap = new LinkedHashMap<>();

    @Override
    public void onRefresh() {
        MyLog.d("MessageTimelineFragment.onRefresh [" + mPaneTitle + "]");
        FragmentActivity activity = getActivity();
        if (activity == null) {
            // Without an attached activity there is no context for the pager or toast, so the
            // refresh is skipped.
            return;
        }
        // Only DM_EVENT panes load; other pane types refresh to nothing.
        switch (getMPaneInfo().getType()) {
            case DM_EVENT:
                // DMイベント
                doLoadDM(activity);
                break;
            default:
                break;
        }
    }

    @Override
    public void firePager(@NonNull ListData data, int position) {
        MyLog.dd("** ページャ発動, id[" + data.getId() + "]");
        ListData.Type type = data.type;
        if (type == null) {
            return;
        }
        switch (type) {
            case DM_PAGER: {
                // The row is cast to its pager form so its stored DMPager can continue from where
                // that row left off.
                startPager((DMPagingListData) data.castAs(DMPagingListData.class), position);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onListItemClickLogic(@NonNull ListData data, @NonNull View view, int position) {
        ListData.Type type = data.type;
        if (type != null) {
            switch (type) {
                case DM_EVENT: {
                    DirectMessage dm = ((DMEventListData) data).getDMEvent();
                    // Event rows open the DM click menu and return, skipping base handling.
                    new ShowDirectMessageClickMenuPresenter(this).show(dm);
                    return;
                }
                default:
                    break;
            }
        }
        super.onListItemClickLogic(data, view, position);
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean onListItemLongClickLogic(@NonNull ListData data, @NonNull View view, int position) {
        // マルチタッチズーム中はロングタップを無視する
        if (mMultiTouchZoomingFlag) {
            // Returning false reports the long tap as not handled during zoom.
            return false;
        }
        ListData.Type type = data.type;
        if (type != null) {
            switch (type) {
                case DM_EVENT:
                    return new ShowDirectMessageLongClickMenuPresenter(this).show(((DMEventListData) data).getDMEvent());
                default:
                    break;
            }
        }
        return super.onListItemLongClickLogic(data, view, position);
    }

    @Override
    public User getOrLoadUser(@NonNull Context context, long userId) {
        // A cache hit returns without touching the repository.
        User user = userMap.get(userId);
        if (user == null) {
            // On a miss the repository is asked, and only a non-null user is cached, so an unknown
            // user is looked up again on every call.
            user = getRawDataRepository().loadUser(userId);
            if (user != null) {
                userMap.put(userId, user);
            }
        }
        return user;
    }

    private void doLoadDM(Context context) {
        // ページング情報生成
        DMPager pager = new MakeNewPagerUseCase().makeNewPagerForDMEvent(context, getMPaneInfo());
        if (isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }
        doStartDMLoad(pager);
    }

    private void startPager(DMPagingListData listData, final int position) {
        // A refused page leaves the row's pagerLoading flag unchanged.
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }
        switch (getMPaneInfo().getType()) {
            case DM_EVENT:
                doStartDMLoad(listData.getPaging());
                break;
            default:
                break;
        }

        // Marks the row as loading and redraws only that position, so just the pager row changes.
        listData.pagerLoading = true;
        notifyAdapterItemChanged(position);
    }

    private void doStartDMLoad(@NonNull DMPager pager) {
        MessageEventLoadTask task = new MessageEventLoadTask(this, pager);
        //noinspection unchecked
        task.parallelExecute();
        // Recording the task as current lets isCurrentJobRunning block further loads until it
        // finishes.
        setCurrentTask(task);
    }

    public final void putUserMap(long userId, @Nullable User user) {
        // Null users are ignored, so the cache never maps an id to null.
        if (user != null) {
            userMap.put(userId, user);
        }
    }
}
