/*
 * Shows a list of direct message threads and keeps it in step with loads and with the thread
 * screen it opens. A refresh or a pager row hands the load to MessageEventFragmentUtil with this
 * fragment as callback, and the result comes back in onPostExecuteThreadLoadTask. That method
 * merges the threads into the list, shows a toast with the count of new messages and, at the top
 * of the list, stores the first thread's did. Tapping a thread opens the thread screen with
 * request code 300. Returning from it sets mReloadDBAfterNextResume, so the next doResumeLogic
 * reruns the DB load.
 */
package com.fennoria.timeline_fragment_impl.message;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.db_api.listdata.DMEventThreadListData;
import com.fennoria.db_api.listdata.DMPagingListData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.db_api.model.MessageThreadTabRecord;
import com.fennoria.domain.DMPager;
import com.fennoria.domain.PaneType;
import com.fennoria.domain.FennoRiaType;
import com.fennoria.timeline_fragment_impl.R;
import com.fennoria.timeline_fragment_impl.message.presenter.ShowDirectMessageThreadListLongClickMenuPresenter;
import com.fennoria.timeline_fragment_impl.message.usecase.DBLoadTaskForMessageEventThreadList;
import com.fennoria.timeline_fragment_impl.message.usecase.MessageEventThreadLoadTask;
import com.fennoria.timeline_fragment_impl.message.usecase.NewDataReflectorForMessageThreadList;
import com.fennoria.timeline_fragment_impl.message.util.MessageEventFragmentUtil;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;

import java.util.List;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;
import twitter4j.DirectMessageList;
import twitter4j.User;

public final class MessageEventThreadListFragment extends TimelineFragment implements MessageEventThreadLoadTaskCallback {

    /**
     * Set by onActivityResult when request 300 returns, and read and cleared by doResumeLogic, so
     * one return from the thread screen causes one DB reload.
     */
    public boolean mReloadDBAfterNextResume;
    
    @Override
    public void resetLastPager() {

    }

    @Override
    public void doResumeLogic(boolean isManualRefresh) {
        // The base resume logic runs first, and only then is the pending reload checked.
        super.doResumeLogic(isManualRefresh);
        
        // 外部要因で再読込
        if (mReloadDBAfterNextResume) {
            doStartInitialDBLoadTask();
            // The flag is cleared even when doStartInitialDBLoadTask returned early because a load
            // was already running, so that return causes no later reload.
            mReloadDBAfterNextResume = false;
        }
    }

    @Override
    public void doStartInitialDBLoadTask() {
        // Guards against a second DB load while one is running or being prepared, and returns
        // without any notice.
        if (getDbLoadTaskState().isRunningOrPreparing()) {
            return;
        }

        new DBLoadTaskForMessageEventThreadList(this, getMPaneInfo()).parallelExecute();
    }

    @Override
    public void firePager(ListData data, int position) {
        MyLog.dd("** ページャ発動, id[" + data.getId() + "]");
        ListData.Type type = data.type;
        // Rows with no type are ignored.
        if (type == null) return;
        switch (type) {
            case DM_PAGER: {
                MessageEventFragmentUtil fragmentUtil = new MessageEventFragmentUtil(this);
                // Pager rows hand the paging data to the util, with this fragment as callback, so
                // the result arrives in onPostExecuteThreadLoadTask.
                fragmentUtil.startPager((DMPagingListData) data.castAs(DMPagingListData.class), position, this);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // スレッド画面から戻ったら次回 resume 時に再読込
        if (requestCode == 300) {
            // The same request code that onListItemClickLogic uses to open a thread.
            mReloadDBAfterNextResume = true;
        }
    }

    @Override
    public void onListItemClickLogic(ListData data, View view, int position) {
        ListData.Type type = data.type;
        if (type != null) {
            switch (type) {
                case DM_EVENT_THREAD_LIST: {
                    Activity activity = getActivity();
                    if (activity == null) return;

                    // uid, name を解決
                    DirectMessage dm = ((DMEventThreadListData) data).getDM();
                    // The peer is whichever side is not the tab's account: with account 10, a DM
                    // from 20 to 10 gives 20, and a DM from 10 to 20 also gives 20.
                    long peerId = (dm.getRecipientId() == getTabAccountUserId().getValue()) ?
                            dm.getSenderId() : dm.getRecipientId();
                    // When no user is found, threadName stays null and the intent carries a null
                    // SCREEN_NAME.
                    User user = getRawDataRepository().loadUser(peerId);
                    String threadName = null;
                    if (user != null) {
                        threadName = user.getScreenName();
                    }

                    Intent intent = getActivityProvider().createMainActivityIntent(activity, FennoRiaType.DM_EVENT_THREAD, getPaneInfo().getAccountId());
                    intent.putExtra("USER_ID", peerId);
                    intent.putExtra("SCREEN_NAME", threadName);
                    // Request code 300 ties this launch to the reload flag set in
                    // onActivityResult.
                    this.startActivityForResult(intent, 300);
                    // Returning here keeps the base click handling from running for thread rows.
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
        // During a multi-touch zoom, long clicks are not consumed and the base handler is not
        // called.
        if (getMMultiTouchZoomingFlag()) {  // マルチタッチ操作中
            return false;
        }
        ListData.Type type = data.type;
        if (type != null) {
            switch (type) {
                case DM_EVENT_THREAD_LIST: {
                    // Whatever the presenter returns is reported as whether the long click was
                    // handled.
                    return new ShowDirectMessageThreadListLongClickMenuPresenter(this)
                            .show(((DMEventThreadListData) data).getDM());
                }
                default:
                    break;
            }
        }
        return super.onListItemLongClickLogic(data, view, position);
    }

    @Override
    public void onRefresh() {
        MyLog.dd("onRefresh [" + getMPaneTitle() + "]");
        new MessageEventFragmentUtil(this).startLoadTask(this);
    }

    @Override
    public void onPostExecuteThreadLoadTask(MessageEventThreadLoadTask.Result result, FennoRiaInterface tp) {
        // 画面更新
        if (result != null) {
            // messages may be null, and each use below falls back to null or 0.
            DirectMessageList messages = result.getMessages();
            MyLog.dd("inserted[" + result.getInsertedMessageCount() +
                    "], messages[" + (messages != null ? Integer.valueOf(messages.size()) : null) + ']');
            NewDataReflectorForMessageThreadList dataReflector = new NewDataReflectorForMessageThreadList(this);
            // The last argument is true when fewer messages were inserted than fetched: 20 fetched
            // with 5 inserted gives true, and 20 with 20 gives false. With no messages, the size
            // counts as 0.
            dataReflector.reflectNewDataToList(result.getThreadList(),
                    messages != null ? messages.getNextCursor() : null, null,
                    result.getInsertedMessageCount() < (messages != null ? messages.size() : 0));
        }

        // メッセージ表示
        if (result != null && result.getInsertedMessageCount() >= 1) {
            // The toast appears only when at least one message was inserted.
            Toast.makeText(tp, getString(R.string.loaded_messages, result.getInsertedMessageCount()), Toast.LENGTH_SHORT).show();
        }

        // Runs even when result is null, so the host is always told the load finished.
        tp.onFennoRiaPageLoaded();

        // カーソル解析
        if (getMPaneInfo().getType() == PaneType.DM_EVENT_THREAD_LIST) {
            boolean topReached = false;
            DMPager paging = result != null ? result.getPaging() : null;
            // A null result, null paging or null cursor all count as reaching the top.
            if (paging == null || paging.getCursor() == null) {
                topReached = true;
            }

            // トップの did を保存（カーソルなしの場合のみ）
            if (result != null && topReached) {
                List<MessageThreadTabRecord> threadList = result.getThreadList();
                if (threadList != null && !threadList.isEmpty()) {
                    // The first thread's did is stored only at the top and only when the list is
                    // non-empty.
                    tp.setDMTopDataId(threadList.get(0).did);
                }
            }
        }
    }

}
