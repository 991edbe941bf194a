/*
 * Shows the list of direct-message threads for an account pane and refills it from the network or
 * from the local database. A refresh or a pager tap starts a MessageThreadLoadTask, whose result
 * returns through onPostExecuteThreadLoadTask. That method rebuilds the whole list with
 * reflectNewDataToList, and resetLastPager then appends a fresh trailing pager. resetLastPager
 * marks an older-data pager with a sentinel max id, and doStartThreadLoad reads that same value
 * back, so the two must agree. Tapping a thread opens a conversation screen with request code 300;
 * returning from it sets a flag that makes the next resume reload the threads from the database.
 */
package com.fennoria.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.iconfont.typeface.android.icons.EditIcon;
import com.iconfont.typeface.android.icons.GeneralIcon;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.domain.MenuAction;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.PagingListData;
import com.fennoria.core.data.ThreadListData;
import com.fennoria.core.db.MessageThreadItem;
import com.fennoria.core.ui.RecyclerViewUtil;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.PaneType;
import com.fennoria.presenter.ListItemClickMenuManager;
import com.fennoria.ui.fragments.task.DBLoadTaskForMessageThreadList;
import com.fennoria.ui.fragments.task.ForceReloadTaskForMessageThreadList;
import com.fennoria.ui.fragments.task.MessageThreadLoadTask;
import com.fennoria.usecase.ListUseCase;
import com.fennoria.usecase.ReplyMessageUseCase;
import com.fennoria.usecase.SelectCopyContentUseCase;
import com.fennoria.usecase.ShareMessageUseCase;
import com.fennoria.usecase.ShowColorLabelSettingUseCase;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.ui.DialogHelper;
import jp.quasatro.util.MyLog;

import twitter4a.DirectMessage;
import twitter4a.Paging;
import twitter4a.User;

// ThreadList専用の各種処理、ThreadLoadTaskを呼ぶ
public class MessageThreadListFragment
        extends TimelineFragment
        implements MessageThreadLoadTaskCallback {

    /**
     * Sentinel max id stamped on the trailing pager by resetLastPager and compared in
     * doStartThreadLoad to pick GetOldData; it marks the pager's purpose rather than pointing at a
     * real message.
     */
    static private final long MAX_ID_FOR_GET_OLD_RECORD = 9999;

    /**
     * Set by onActivityResult for request 300 and cleared by doResumeLogic right after it starts
     * the DB load, so each return from the conversation screen causes exactly one reload.
     */
    private boolean mReloadDBAfterNextResume = false;

    /**
     * Refresh path: shows a toast and does nothing while another job is running, otherwise loads
     * with a default Paging whose max id is not the sentinel, which gives GetNewData.
     */
    private void doLoadThreadList(Context con) {
        if (isCurrentJobRunning()) {
            Toast.makeText(con, R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            Paging pager = new Paging();
            doStartThreadLoad(pager);
        }
    }

    private void doStartThreadLoad(Paging pager) {

        // MaxIdがMAX_ID_FOR_GET_OLD_RECORDのページャは古いデータの取得とみなす
        ThreadGetType getType = ThreadGetType.GetNewData;
        if (pager.getMaxId() == MAX_ID_FOR_GET_OLD_RECORD) {
            getType = ThreadGetType.GetOldData;
        }

        // Registering the task with setCurrentTask lets later isCurrentJobRunning checks in
        // doLoadThreadList and startPager see it and refuse overlapping loads.
        MessageThreadLoadTask task = new MessageThreadLoadTask(this, this, getType);
        task.parallelExecute();
        setCurrentTask(task);
    }

    /**
     * Builds and shows the long-tap menu for one thread and returns true, or returns false with no
     * dialog when the other party's User is null. items and actions are always appended in pairs,
     * so the index the dialog reports selects the matching MenuAction.
     */
    private boolean onListItemDMThreadLongClickLogic(final DirectMessage dm) {

        // True when the tab account is the sender, e.g. account 10 and sender 10, so the other
        // party is the recipient and the title uses message_for.
        boolean dmToMe = getTabAccountUserId() == dm.getSenderId();
        final User dmSender = dmToMe ? dm.getRecipient() : dm.getSender();
        if (dmSender == null) {
            return false;
        }

        // show dialog
        DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
        if (dmToMe) {
            builder.setTitle(getString(R.string.message_for, "@" + dmSender.getScreenName()));
        } else {
            builder.setTitle(getString(R.string.message_from, "@" + dmSender.getScreenName()));
        }

        final ArrayList<IconItem> items = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();
        FragmentActivity activity = getActivity();
        assert activity != null;

        items.add(IconUtil.createIconItem(activity, R.string.menu_reply, GeneralIcon.MAIL, FuncColor.twitterAction));
        actions.add(MenuAction.Reply);

        // The manager appends user, URL/media and hashtag entries to both lists, and its treatMenu
        // gets the first chance at each click.
        final ListItemClickMenuManager m = new ListItemClickMenuManager(this);
        m.addUserItems(activity, items, actions, dmSender, dm, null);

        m.addURLMediaItems(activity, items, actions, dm);
        m.addHashtagItems(activity, items, actions, dm);

        items.add(IconUtil.createIconItem(activity, R.string.menu_share_message, GeneralIcon.SHARE, FuncColor.share));
        actions.add(MenuAction.Share);

        items.add(createColorLabelItem(dmSender.getId()));
        actions.add(MenuAction.SetColorLabel);

        items.add(IconUtil.createIconItem(activity, R.string.menu_copy, EditIcon.COPY, FuncColor.config));
        actions.add(MenuAction.Copy);

        items.add(IconUtil.createIconItem(activity, R.string.menu_scroll_to_top, GeneralIcon.UP, FuncColor.view));
        actions.add(MenuAction.MOVE_TO_TOP);
        items.add(IconUtil.createIconItem(activity, R.string.menu_scroll_to_bottom, GeneralIcon.DOWN, FuncColor.view));
        actions.add(MenuAction.MOVE_TO_BOTTOM);

        // callback
        final User user = dmSender;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The clicked index maps straight into actions because of the paired appends
                // above; the current dialog is closed before any action runs.
                MenuAction action = actions.get(item);

                safeCloseCurrentDialog();

                // The switch runs only when treatMenu returns false; an action with no case here
                // does nothing.
                if (!m.treatMenu(dm, action, item)) {
                    switch (action) {
                        case Reply:
                            new ReplyMessageUseCase(MessageThreadListFragment.this).replyMessage(dm, user);
                            break;

                        case AddToList:
                            new ListUseCase(MessageThreadListFragment.this).addToList(user);
                            break;

                        case Share:
                            new ShareMessageUseCase(MessageThreadListFragment.this).shareMessage(dm);
                            break;

                        case SetColorLabel:
                            new ShowColorLabelSettingUseCase(getFennoRiaActivity()).showColorLabelSetting(user);
                            break;

                        case Copy:
                            new SelectCopyContentUseCase(MessageThreadListFragment.this).selectCopyContent(dm, user);
                            break;

                        case MOVE_TO_TOP:
                            onClickToolbarScrollToTopButton();
                            break;

                        case MOVE_TO_BOTTOM:
                            onClickToolbarScrollToBottomButton();
                            break;
                    }
                }
            }
        };
        builder.setAdapter(IconAlertDialogUtil.createAdapter(getActivity(), items, listener), listener);

        DialogHelper dlg = builder.create();
        dlg.show();

        // Stored so that safeCloseCurrentDialog in the click listener can dismiss this dialog.
        setCurrentDialog(dlg);

        return true;
    }

    @Override
    protected boolean doForceReload() {
        // Unlike doStartThreadLoad, this task is not passed to setCurrentTask, and the method
        // always reports the reload as started.
        ForceReloadTaskForMessageThreadList task = new ForceReloadTaskForMessageThreadList(this, getActivity());
        task.parallelExecute();
        return true;
    }

    @Override
    protected void doResumeLogic(boolean initial) {
        super.doResumeLogic(initial);

        // 会話画面から戻ってきた場合はDBからdm一覧を再読み込みする
        if (mReloadDBAfterNextResume) {
            // The DB load starts before the flag is cleared, and it only runs when the flag was
            // set by a return from the conversation screen.
            doStartInitialDBLoadTask();
            mReloadDBAfterNextResume = false;
        }
    }

    @Override
    protected void doStartInitialDBLoadTask() {

        // A DB load already in progress makes this a silent no-op, so repeated resumes don't start
        // duplicate loads.
        if (mDBLoadTaskRunning) {
            return;
        }

        DBLoadTaskForMessageThreadList task = new DBLoadTaskForMessageThreadList(this, getActivity(), mPaneInfo);
        task.parallelExecute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Matches the request code passed to startActivityForResult in onListItemClickLogic.
            case 300:
                // 会話画面から戻ってきたことを記録
                mReloadDBAfterNextResume = true;
                break;
        }
    }

    @Override
    protected void onListItemClickLogic(ListData listItem, View view, int position) {
        switch (listItem.type) {
            case DM_THREAD_LIST: {
                ThreadListData dmListItem = (ThreadListData) listItem;
                final DirectMessage item = dmListItem.getDM(getActivity());


                // A thread whose DM was received opens with its sender; one whose DM was sent
                // opens with its recipient.
                boolean dmToMe = item.getRecipientId() == getTabAccountUserId();
                User user = dmToMe ? item.getSender() : item.getRecipient();

                // Opens the conversation for the other party with request code 300, so
                // onActivityResult can schedule a database reload on return.
                Intent intent = FennoRia.createIntent(getActivity(), 16, mPaneInfo.getAccountId());
                intent.putExtra("USER_ID", user.getId());
                intent.putExtra("SCREEN_NAME", user.getScreenName());

                startActivityForResult(intent, 300);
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

        // Long taps are ignored during a multi-touch zoom, so neither the menu nor the base
        // handling runs.
        if (mMultiTouchZoomingFlag) {
            return false;
        }

        boolean handled = false;
        switch (listItem.type) {
            case DM_THREAD_LIST: {
                ThreadListData dmListItem = (ThreadListData) listItem;
                final DirectMessage item = dmListItem.getDM(getActivity());
                handled = onListItemDMThreadLongClickLogic(item);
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
    public void onPostExecuteThreadLoadTask(MessageThreadLoadTask.Result result, FennoRia activity) {
        if (result != null) {
            // True when either direction was a first fetch (max id -1) or returned more than one
            // message; e.g. received with max id 500 and 1 message plus sent with max id 300 and 1
            // message gives false, so no new pager is added.
            boolean resetPager =
                    result.pagingRecv.getMaxId() == -1 || result.recvMessages.size() > 1 ||
                            result.pagingSent.getMaxId() == -1 || result.sentMessages.size() > 1;

            // スレッドが1件もない場合はresetPagerもしない
            if (result.threadList.size() == 0) {
                resetPager = false;
            }

            // スレッドリストに反映
            reflectNewDataToList(result.threadList, resetPager, null);
        }

        // 件数を表示
        if (result != null) {
            // A direction counts only if it fetched at least 2 messages and was not a first fetch;
            // e.g. received 20 with max id 500 and sent 1 gives r=20, s=0, and a toast for 20.
            int r = (result.recvMessages.size() < 2 || result.pagingRecv.getMaxId() == -1) ? 0 : result.recvMessages.size();
            int s = (result.sentMessages.size() < 2 || result.pagingSent.getMaxId() == -1) ? 0 : result.sentMessages.size();
            int c = r + s;
            if (c > 0) {
                Toast.makeText(activity, getString(R.string.loaded_messages, c), Toast.LENGTH_SHORT).show();
            }
        }

        // Called even when result is null, so the activity is always told that the load finished.
        activity.onFennoRiaPageLoaded();

        if (mPaneInfo.type == PaneType.DM_THREAD_LIST) {
            // 最新の受信DMのIDを記録する
            if (result != null && result.pagingRecv.getMaxId() == -1 && result.recvMessages.size() > 0) {
                activity.setDMTopDataId(result.recvMessages.get(0).getId());
            }
        }
        TPUtil.dispatchGATracker();
    }

    @Override
    public void onRefresh() {
        MyLog.d("MessageThreadListFragment.onRefresh [" + mPaneTitle + "]");

        FragmentActivity activity = getActivity();
        if (activity != null) {
            doLoadThreadList(activity);
        }
    }

    /**
     * Replaces the whole list with one ThreadListData per thread item. dmObjectList is an optional
     * lookup keyed by the item's did; when it is null, or has no entry for an item, that entry
     * gets a null DM.
     */
    public void reflectNewDataToList(
            List<MessageThreadItem> threadList,
            boolean resetPager,
            HashMap<Long, DirectMessage> dmObjectList) {
        // Nothing is cleared or added when there is no adapter yet.
        if (mAdapter == null) {
            MyLog.w("reflectNewDataToList: mAdapter is null");
            return;
        }

        // Null means the load failed, so the list is left as it was; an empty list still goes
        // through and clears the list.
        if (threadList == null) {
            // エラー時はフットバーを停止する
            setAllPagerObjectsNotLoading(ListData.Type.PAGER);
            return;
        }

        // get current scroll pos
        RecyclerViewUtil.ScrollInfo scrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView);

        MyLog.d("restoreScrollPos, get[" + scrollInfo.pos + "][" + scrollInfo.y + "]");

        // 元データをクリア
        mStatusList.clear();
        // The loaded-id set is rebuilt together with the list and keeps it in step with the thread
        // ids.
        mLoadedIdSet.clear();

        // 再設定
        long startTime = System.currentTimeMillis();
        for (MessageThreadItem threadItem : threadList) {
            DirectMessage dm = dmObjectList != null ? dmObjectList.get(threadItem.did) : null;
            ThreadListData data = new ThreadListData(
                    threadItem.did, threadItem.dmUserId, threadItem.count, dm);
            data.readStatus = ListData.ReadStatus.Read; // デフォルトは既読
            mStatusList.add(data);
            mLoadedIdSet.add(threadItem.did);
        }
        MyLog.dWithElapsedTime("TwitterObjectFactory: {elapsed}ms [" + threadList.size() + "objects]", startTime);

        // The pager goes in before the dummy spacer, so the spacer stays the final row.
        if (resetPager) {
            MyLog.d("reflectNewDataToList: ページャ再生成");
            // 最後に unloadedページャ を追加する
            resetLastPager();
        }

        // ダミースペーサー追加
        addDummySpacer();

        // notify updates
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // restore scroll pos
        long start = System.currentTimeMillis();
        RecyclerViewUtil.restoreScrollPos(getActivity(), mRecyclerView, scrollInfo);
        MyLog.dWithElapsedTime("reflectNewDataToList, restored scroll pos elapsed[{elapsed}ms]", start);
    }

    @Override
    public void resetLastPager() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Removes any existing trailing spacer and pager first, so repeated calls don't stack
        // pagers.
        removeLastDummySpacerAndPager();

        // 最後に unloadedページャ を追加する
        int count = TPConfig.getTweetGetCount(activity);
        if (mStatusList.size() == 0) {
            mStatusList.add(new PagingListData(new Paging(1, count)));
        } else {
            Paging paging = new Paging(1, count + 1);
            paging.setMaxId(MAX_ID_FOR_GET_OLD_RECORD); // 古いデータ取得用のページャとして印を付ける
            mStatusList.add(new PagingListData(paging));
        }
    }

    @Override
    public void startPager(final PagingListData pagingItem, final int position) {
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        doStartThreadLoad(pagingItem.paging);

        pagingItem.pagerLoading = true;
        notifyAdapterItemChanged(position);
    }
}
