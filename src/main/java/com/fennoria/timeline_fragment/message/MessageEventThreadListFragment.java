/*
 * Lists DM threads, each the virtual conversation between the account and one other user, and
 * merges load results into the shown list directly. A refresh or a pager row starts a load through
 * MessageEventFragmentUtil, passing this fragment as the callback. onPostExecuteThreadLoadTask
 * turns the thread records into rows with NewDataReflectorForMessageThreadList and shows a count
 * toast. It then tells tp the page is loaded and, for DM_EVENT_THREAD_LIST panes, may store the
 * top data id. Tapping a row opens a DM_EVENT_THREAD screen with request code 300; any return from
 * it sets mReloadDBAfterNextResume, so the next resume reloads the list from the DB once.
 */
package com.fennoria.timeline_fragment.message;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.bridge.CoreBridge;
import com.fennoria.db_api.listdata.DMEventThreadListData;
import com.fennoria.db_api.listdata.DMPagingListData;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.db_api.model.MessageThreadTabRecord;
import com.fennoria.domain.DMPager;
import com.fennoria.domain.PaneType;
import com.fennoria.domain.FennoRiaType;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.message.presenter.ShowDirectMessageThreadListLongClickMenuPresenter;
import com.fennoria.timeline_fragment.message.usecase.DBLoadTaskForMessageEventThreadList;
import com.fennoria.timeline_fragment.message.usecase.MessageEventThreadLoadTask;
import com.fennoria.timeline_fragment.message.usecase.NewDataReflectorForMessageThreadList;
import com.fennoria.timeline_fragment.message.util.MessageEventFragmentUtil;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import java.util.List;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;
import twitter4j.User;

// ユーザダイレクトメッセージのスレッド一覧表示
public final class MessageEventThreadListFragment extends TimelineFragment
        implements MessageEventThreadLoadTaskCallback {

    /**
     * Set on any return for request code 300, whatever the result code, and cleared by
     * doResumeLogic after one DB reload.
     */
    public boolean mReloadDBAfterNextResume = false;

    @Override
    public void resetLastPager() {
    }

    @Override
    public void onRefresh() {
        MyLog.dd("onRefresh [" + mPaneTitle + "]");
        // The fragment is also the callback, so the result comes back to
        // onPostExecuteThreadLoadTask.
        new MessageEventFragmentUtil(this).startLoadTask(this);
    }

    // pager
    @Override
    public void firePager(@NonNull ListData data, int position) {
        MyLog.dd("** ページャ発動, id[" + data.getId() + "]");
        ListData.Type type = data.type;
        // Rows with no type start no paging.
        if (type == null) {
            return;
        }
        switch (type) {
            case DM_PAGER: {
                new MessageEventFragmentUtil(this).startPager(
                        (DMPagingListData) data.castAs(DMPagingListData.class), position, this);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void doStartInitialDBLoadTask() {
        // Skips while a DB load is running or preparing, so overlapping triggers do not start
        // duplicate loads.
        if (getDbLoadTaskState().isRunningOrPreparing()) {
            return;
        }
        // タブ情報をもとに DB 読み込み、ListData へ変換、リスト更新
        new DBLoadTaskForMessageEventThreadList(this, getMPaneInfo()).parallelExecute();
    }

    @Override
    public void doResumeLogic(boolean firstResume) {
        super.doResumeLogic(firstResume);
        // DMイベントスレッドスクリーンからのリターンはDB再読込のみを行う
        if (mReloadDBAfterNextResume) {
            // Reload first, then clear the flag, so each return from the thread screen triggers
            // exactly one reload.
            doStartInitialDBLoadTask();
            mReloadDBAfterNextResume = false;
        }
    }

    @Override
    public void onPostExecuteThreadLoadTask(@Nullable MessageEventThreadLoadTask.Result result, @NonNull FennoRiaInterface tp) {
        if (result != null) {
            // When the messages are absent, the log shows null instead of a size.
            MyLog.dd("inserted[" + result.getInsertedMessageCount() + "], messages[" + (result.getMessages() == null ? null : result.getMessages().size()) + "]");
            // ロードしたデータをListDataへ変換、現在表示中リストへ追加、パブリッシュ
            List<MessageThreadTabRecord> list = result.getThreadList();
            // With no messages there is no cursor, and null is passed on.
            String nextCursor = result.getMessages() == null ? null : result.getMessages().getNextCursor();

            // The last argument is true when fewer messages were inserted than fetched. With 20
            // fetched and 15 inserted it is true; with 20 and 20 it is false; with no messages it
            // is 0 < 0, so false.
            new NewDataReflectorForMessageThreadList(this).reflectNewDataToList(
                    list,
                    nextCursor,
                    null,
                    result.getInsertedMessageCount() < (result.getMessages() == null ? 0 : result.getMessages().size())
            );
        }
        // サマリトースト表示
        if (result != null && result.getInsertedMessageCount() >= 1) {
            Toast.makeText(
                    tp,
                    getString(R.string.loaded_messages, result.getInsertedMessageCount()),
                    Toast.LENGTH_SHORT).show();
        }
        // Called even for a null result, so tp always learns that this load has ended.
        tp.onFennoRiaPageLoaded();

        // Only the thread-list pane type records the top data id.
        if (getMPaneInfo().getType() == PaneType.DM_EVENT_THREAD_LIST) {
            String cursor = null;
            if (result != null) {
                DMPager nextPager = result.getPaging();
                if (nextPager != null) {
                    cursor = nextPager.getCursor();
                }
            }

            // The top id is stored only when the result carries no next cursor, because getPaging
            // or its cursor is null, and the thread list is non-empty.
            if (cursor == null && result != null) {
                List<MessageThreadTabRecord> messageListRecords = result.getThreadList();
                if (messageListRecords != null && !messageListRecords.isEmpty()) {
                    // The first record's did is used as the top id.
                    long lastMessageId = messageListRecords.get(0).did;
                    tp.setDMTopDataId(lastMessageId);
                }
            }
        }
    }

    @Override
    public void onListItemClickLogic(@NonNull ListData data, @NonNull View view, int position) {
        ListData.Type type = data.type;
        if (type != null) {
            switch (type) {
                case DM_EVENT_THREAD_LIST: {
                    FragmentActivity activity = getActivity();
                    // A detached fragment has no activity to start the thread screen from, so the
                    // tap is dropped.
                    if (activity == null) {
                        return;
                    }
                    // If the account is the recipient, the counterpart is the sender; otherwise it
                    // is the recipient. For example, with own id 10, sender 20 and recipient 10
                    // give 20, and sender 10 and recipient 20 also give 20.
                    DirectMessage dm = ((DMEventThreadListData) data).getDM();

                    // 自分と特定人物とのバーチャルなスレッドなので相手のユーザIDを渡す
                    long targetUserId = (dm.getRecipientId() == getTabAccountUserId().getValue()) ?
                            dm.getSenderId() : dm.getRecipientId();
                    // This may return null, in which case SCREEN_NAME is sent as null.
                    User targetUser = getRawDataRepository().loadUser(targetUserId);

                    // 別スレッドへ行って、戻ってきたら DB 読み直すようにする
                    Intent intent = CoreBridge.createFennoRiaIntent(activity, FennoRiaType.DM_EVENT_THREAD, getPaneInfo().getAccountId());
                    intent.putExtra("USER_ID", targetUserId);
                    intent.putExtra("SCREEN_NAME", targetUser == null ? null : targetUser.getScreenName());
                    // Request code 300 is the one onActivityResult checks to schedule the DB
                    // reload.
                    startActivityForResult(intent, 300);
                    return;
                }
                default:
                    break;
            }
        }
        super.onListItemClickLogic(data, view, position);
    }

    // スレッド画面からのリターンで再描画する必要がある
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code counts, so even a cancelled thread screen causes a reload on resume.
        if (requestCode == 300) {
            // DB再読込のみを行う
            mReloadDBAfterNextResume = true;
        }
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
                case DM_EVENT_THREAD_LIST:
                    // The thread-list long-click menu decides whether the long tap is handled.
                    return new ShowDirectMessageThreadListLongClickMenuPresenter(this).show(((DMEventThreadListData) data).getDM());
                default:
                    break;
            }
        }
        return super.onListItemLongClickLogic(data, view, position);
    }

}
