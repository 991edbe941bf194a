/*
 * Lists users for follow, follower, block, list-member, list-subscriber and color-label-member
 * panes. onRefresh starts the first page: a FriendLoadTask at cursor -1, or a
 * ColorLabelMemberLoadTask at offset 0. reflectNewUserDataToList and
 * reflectNewUserDataToListForColorLabel merge each page of users in the same way. They take off
 * the trailing spacer and pager, append users not yet in mLoadedIdSet, add a CursorListData pager
 * when more data remains, put the spacer back and restore the scroll position. Tapping a pager
 * goes through firePager to startNextCursor, which sends its cursor to the matching task.
 */
package com.fennoria.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.MyToolbarListener;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.domain.MenuAction;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.data.CursorListData;
import com.fennoria.core.data.ListData;
import com.fennoria.core.data.RetweetUserListData;
import com.fennoria.core.data.UserListData;
import com.fennoria.core.ui.RecyclerViewUtil;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.presenter.ShowBlockSpamMenuPresenter;
import com.fennoria.ui.fragments.task.ColorLabelMemberLoadTask;
import com.fennoria.ui.fragments.task.FriendLoadTask;
import com.fennoria.usecase.MuteUserUseCase;

import java.util.ArrayList;

import jp.quasatro.util.DebugSettings;
import jp.quasatro.util.Logger;
import jp.quasatro.ui.DialogHelper;

import com.iconfont.IconType;

import twitter4a.PagableResponseList;
import twitter4a.ResponseList;
import twitter4a.User;

public class FriendTimelineFragment
        extends TimelineFragment
        implements SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    /**
     * 重複チェック処理付きの ユーザ リスト追加
     *
     * @param list    追加対象リスト
     * @param tail 末尾（pager項目）のインデックス
     * @return 重複カウント
     */
    private int _appendToStatusList(ResponseList<User> list, int tail) {
        int dupCount = 0;

        if (list.size() > 0) {
            // 項目を追加する
            for (User user : list) {
                if (mLoadedIdSet.contains(user.getId())) {
                    Logger.i("重複:" + user.getName());
                    dupCount++;
                    continue;
                }
                final UserListData userListData = new UserListData(user);
                mStatusList.add(tail, userListData);
                mLoadedIdSet.add(user.getId());
                tail++;
            }
        }

        return dupCount;
    }

    private boolean onListItemUserLongClickLogic(final User user, View view, final int position) {
        String userScreenName = (user == null) ? "" : user.getScreenName();

        DialogHelper.Builder builder = new DialogHelper.Builder(getActivity());
        if (user != null) {
            builder.setTitle("@" + userScreenName);
        }

        // iconItems and actions are filled in step, so the dialog's clicked index maps directly to
        // actions.get(which).
        ArrayList iconItems = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();

        final FragmentActivity activity = getActivity();

        iconItems.add(IconUtil.createIconItem(activity, R.string.menu_scroll_to_top, IconType.UP, FuncColor.view));
        actions.add(MenuAction.MOVE_TO_TOP);

        iconItems.add(IconUtil.createIconItem(activity, R.string.menu_scroll_to_bottom, IconType.DOWN, FuncColor.view));
        actions.add(MenuAction.MOVE_TO_BOTTOM);

        iconItems.add(IconUtil.createIconItem(activity, R.string.menu_mute, IconType.MUTE, FuncColor.twitterActionDelete));
        actions.add(MenuAction.Mute);

        // The block and spam submenu needs a user, so it is offered only when one is present.
        if (user != null) {
            iconItems.add(IconUtil.createIconItem(activity, R.string.menu_misc_block_mute, IconType.THREE_DOTS, FuncColor.twitterActionDelete));
            actions.add(MenuAction.OtherMenu);
        }

        if (DebugSettings.enabled) {
            iconItems.add(IconUtil.createIconItem(activity, getString(R.string.menu_debug) + ":userId[" + (user == null ? null : user.getId()) + "]", IconType.INFO, FuncColor.twiccaDebug));
            actions.add(MenuAction.Debug);
        }

        final String userScreenName2 = userScreenName;
        builder.setAdapter(IconAlertDialogUtil.createAdapter(getActivity(), iconItems), new DialogInterface.OnClickListener() {
            @Override
			public void onClick(DialogInterface dialog, int which) {
                final MenuAction menuAction = actions.get(which);
                switch (menuAction) {
                    case MOVE_TO_TOP:
                        onClickToolbarScrollToTopButton();
                        break;

                    case MOVE_TO_BOTTOM:
                        onClickToolbarScrollToBottomButton();
                        break;

                    case Mute:
                        new MuteUserUseCase(FriendTimelineFragment.this).confirmUserMute(userScreenName2);
                        break;

                    case OtherMenu:
                        new ShowBlockSpamMenuPresenter(FriendTimelineFragment.this).showUserBlockSpamMenu(user);
                        break;

                    default:
                        break;
                }
            }
        });

        builder.create().show();
        return true;
    }

    /**
     * Only one load job may run at a time. The pager row is then marked as loading and only that
     * row is redrawn.
     */
    private void startNextCursor(CursorListData pagerListData, int position) {
        // 処理がかぶらないようにする
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        switch (mPaneInfo.type) {

            case COLOR_LABEL_MEMBER: {
                // メンバー
                ColorLabelMemberLoadTask task = new ColorLabelMemberLoadTask(this, (int) pagerListData.cursor);
                task.parallelExecute();
                setCurrentTask(task);
                break;
            }

            default:
                // カーソルベース取得
                FriendLoadTask task = new FriendLoadTask(this, pagerListData.cursor);
                task.parallelExecute();
                setCurrentTask(task);
                break;
        }

        // リストをリフレッシュする（ボタンを消す）
        pagerListData.pagerLoading = true;
        notifyAdapterItemChanged(position);
    }

    @Override
    protected void firePager(ListData firePagerListData, int position) {
        // The pagers this class adds are all CursorListData, which this cast relies on.
        startNextCursor((CursorListData) firePagerListData, position);
    }

    // -----------------------------------------------------------------------------------------
    // ライフサイクル
    //

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d("FriendTimelineFragment.onActivityCreated [" + mPaneTitle + "], mStatusList[" + getStatusListSize() + "]");

        super.onActivityCreated(savedInstanceState);

        // 最新ツイート付きのユーザリストではフローティングボタンを出す
        if (PaneInfo.isUserListTypeWithLatestTweet(mPaneInfo.type)) {
            if (getView() != null) {
                final ImageButton switchButton = (ImageButton) getView().findViewById(R.id.floating_command_button);
                switchButton.setVisibility(View.VISIBLE);
                switchButton.setImageDrawable(IconUtil.createIconicFontDrawable(getActivity(), IconType.SWITCH, 32, 0xff1ab0d6));
                switchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
					public void onClick(View v) {
                        // フラグ反転して更新
                        TPConfig.showProfileOnUserListTimeline = !TPConfig.showProfileOnUserListTimeline;
                        TPConfig.save(getActivity());

                        // 全タブを更新する
                        getFennoRiaActivity().updateAllTabs();
                    }
                });
            }
        }
        // User-search panes are not loaded on creation; every other pane reloads after a 500 ms
        // delay.
        switch (mPaneInfo.type) {
            case SEARCH_USER:
                break;

            default:
                // 500ms 遅延してロードタスクスタートする
                mHandler.postDelayed(new Runnable() {
                    @Override
					public void run() {
                        doReload();
                    }
                }, 500);
                break;
        }

        Logger.w("startupseq[{elapsed}ms] FriendTimelineFragment.onActivityCreated done [" + mPositionInViewPager + "][" + mPaneTitle + "]", App.sStartedAt);
    }

    @Override
    protected boolean onListItemLongClickLogic(ListData listData, View view, int position) {
        // Returning false during a pinch zoom leaves the long press unhandled.
        if (mMultiTouchZoomingFlag) {
            // ピンチイン中は処理をパスする
            return false;
        }

        Logger.d("FriendTimelineFragment.onListItemLongClickLogic: [" + listData.type + "][" + listData.getId() + "][" + listData.getRecordId() + "]");

        switch (listData.type) {
            case USER: {
                // Both plain user rows and retweet-user rows open the same user menu.
                final UserListData userListData = (UserListData) listData;
                return onListItemUserLongClickLogic(userListData.user, view, position);
            }

            case RT_USER: {
                final RetweetUserListData retweetUserListData = (RetweetUserListData) listData;
                return onListItemUserLongClickLogic(retweetUserListData.user, view, position);
            }

            default:
                return super.onListItemLongClickLogic(listData, view, position);
        }
    }

    // -----------------------------------------------------------------------------------------
    // スワイプダウンでの更新時
    //

    /**
     * スワイプダウン時
     */
    @Override
    public void onRefresh() {
        Logger.d("FriendTimelineFragment.onRefresh [" + mPaneTitle + "]");

        if (getActivity() == null) {
            return;
        }

        switch (mPaneInfo.type) {
            case FOLLOW:
            case FOLLOWER:
            case BLOCKS:
            case LIST_MEMBER:
            case LIST_SUBSCRIBERS: {// メンバー
                // 非同期タスクスタート
                FriendLoadTask task = new FriendLoadTask(this, -1L);
                task.parallelExecute();
                setCurrentTask(task);
                break;
            }

            case COLOR_LABEL_MEMBER: {
                // カーソル無しリスト：非同期タスクスタート
                final int cursor = 0;// 先頭位置

                ColorLabelMemberLoadTask task = new ColorLabelMemberLoadTask(this, cursor);
                task.parallelExecute();
                setCurrentTask(task);
                break;
            }
        }
    }

    /**
     * Synchronized, so two pages cannot be merged into the list at the same time. A null page
     * means the load failed; pager rows are then reset to not loading so that they can be tapped
     * again.
     */
    public synchronized void reflectNewUserDataToList(PagableResponseList<User> list, long requestCursor) {
        if (mAdapter == null) {
            Logger.e("mAdapter is null");
            return;
        }
        if (list == null) {
            setAllPagerObjectsNotLoading(ListData.Type.CURSOR);
            return;
        }

        // 現在のスクロール位置を保存しておく
        final RecyclerViewUtil.ScrollInfo scrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView);

        // append の準備処理
        long start = System.currentTimeMillis();
        // The old spacer and pager are removed first, so that new users go right after the last
        // user and a single new pager follows them.
        removeLastDummySpacerAndPager();
        Logger.t("remove last pager: elapsed[{elapsed}ms]", start);

        // コレクションに追加する
        int dup_count = _appendToStatusList(list, mStatusList.size());

        Logger.t("loaded: new[" + list.size() + "] size[" + mStatusList.size() + "][" + dup_count + "] elapsed[{elapsed}ms]", start);

        // pagerの追加判定
        if (list.hasNext()) {
            final CursorListData cursorListData = new CursorListData(list.getNextCursor());
            mStatusList.add(cursorListData);
        }
        Logger.t("paging updated: elapsed[{elapsed}ms]", start);

        // 最後にスペーサーを追加
        addDummySpacer();

        // 更新
        if (mAdapter != null) mAdapter.notifyDataSetChanged();

        // スクロール位置を復元
        RecyclerViewUtil.restoreScrollPos(getActivity(), mRecyclerView, scrollInfo);
        Logger.t("restored scroll pos elapsed[{elapsed}ms]", start);
    }

    public void reflectNewUserDataToListForColorLabel
            (ResponseList<User> list, int requestStart, int usersCount, int requestSize) {

        if (mAdapter == null) {
            Logger.e("mAdapter is null");
            return;
        }
        if (list == null) {
            setAllPagerObjectsNotLoading(ListData.Type.CURSOR);
            return;
        }

        // 現在のスクロール位置を保存しておく
        final RecyclerViewUtil.ScrollInfo scrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView);

        // append の準備処理
        long start = System.currentTimeMillis();
        removeLastDummySpacerAndPager();
        Logger.t("remove last pager: elapsed[{elapsed}ms]", start);

        // コレクションに追加する
        int dup_count = _appendToStatusList(list, mStatusList.size());

        Logger.t("loaded: new[" + list.size() + "] size[" + mStatusList.size() + "][" + dup_count + "] elapsed[{elapsed}ms]", start);

        // pagerの追加判定
        Logger.i("update paging: allUserCount[" + usersCount + "] startIndex[" + requestStart + "] mRequestSize[" + requestSize + "]");
        // Example: with 250 users, a request at start 0 with size 100 gives 250 > 100, so a pager
        // at 100 is added. Start 100 gives 250 > 200, so a pager at 200 is added. Start 200 gives
        // 250 > 300, which is false, so no pager is added.
        if (usersCount > requestStart + requestSize) {
            final CursorListData cursorListData = new CursorListData(requestStart + requestSize);
            mStatusList.add(cursorListData);
        }
        Logger.t("paging updated: elapsed[{elapsed}ms]", start);

        // 最後にスペーサーを追加
        addDummySpacer();

        // 更新
        if (mAdapter != null) mAdapter.notifyDataSetChanged();

        // スクロール位置を復元
        RecyclerViewUtil.restoreScrollPos(getActivity(), mRecyclerView, scrollInfo);
        Logger.t("restored scroll pos elapsed[{elapsed}ms]", start);
    }
}
