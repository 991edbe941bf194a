/*
 * Builds and shows the long-press icon menu for a direct message in the thread list. Like the tap
 * menu it finds the other party by comparing the tab account id with the sender id and loads that
 * user from the raw data repository. The whole dialog depends on that user: when it loads, the
 * builder gets the title, reply, manager-supplied user, URL/media and hashtag entries, then share,
 * color label, copy and two scroll entries, with no delete entry. Entry actions are inner classes
 * that either run a new use case on the fragment or call its toolbar scroll-to-top and
 * scroll-to-bottom handlers.
 */
package com.fennoria.timeline_fragment_impl.message.presenter;

import com.fennoria.domain.FuncColor;
import com.fennoria.icon_api.IconAlertDialog;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.timeline_fragment_impl.R;
import com.fennoria.timeline_fragment_impl.message.usecase.ReplyMessageUseCase;
import com.fennoria.timeline_fragment_impl.message.usecase.ShareMessageUseCase;
import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;
import com.fennoria.timeline_fragment_impl.timeline.presenter.ListItemClickMenuManager;
import com.fennoria.timeline_fragment_impl.timeline.usecase.SelectCopyContentUseCase;
import com.fennoria.timeline_fragment_impl.util.MenuUtil;

import d.o.a.c_2;

import f.c.a.a.c.a;

import jp.quasatro.util.MyLog;

import k.o_2;
import k.v.d.k_2;

import twitter4j.DirectMessage;
import twitter4j.User;

public final class ShowDirectMessageThreadListLongClickMenuPresenter {
    public final TimelineFragment mFragment;

    public ShowDirectMessageThreadListLongClickMenuPresenter(TimelineFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Every path returns true, including the early return without an activity and the case where
     * the user cannot be loaded and no dialog is shown.
     */
    public final boolean show(DirectMessage dm) {

        // 自分の送信かどうか
        boolean isSentByMe = mFragment.getTabAccountUserId().getValue() == dm.getSenderId();

        // 相手のユーザ情報を取得
        long otherUserId = isSentByMe? dm.getRecipientId() : dm.getSenderId();

        c_2 activity = mFragment.getActivity();
        // The activity is checked before the user is loaded, so without an activity the repository
        // is not queried.
        if (activity == null) return true;
        // Example: tab account id 100, sender 300, recipient 100 gives isSentByMe false, so user
        // 300 is loaded and the title uses message_from.
        User user = mFragment.getRawDataRepository().loadUser(otherUserId);
        // An unknown user gives no menu at all and no warning; only a loaded user reaches the
        // debug log.
        if (user != null) {
            MyLog.dd("user[" + user.getScreenName() + "]");

            // Iconic化
            IconAlertDialogBuilder builder = mFragment.getIconProvider().createIconAlertDialogBuilder(activity);

            // カスタムタイトル
            if (isSentByMe) {
                builder.setTitle(mFragment.getString(R.string.message_for, "@" + user.getScreenName()));
            } else {
                builder.setTitle(mFragment.getString(R.string.message_from, "@" + user.getScreenName()));
            }

            // Reply
            builder.addMenu(R.string.menu_reply, a.MAIL, FuncColor.INSTANCE.getTwitterAction(), new ReplyAction(dm, user));

            // 通常ユーザメニュー
            ListItemClickMenuManager manager = new ListItemClickMenuManager(mFragment);
            // user is non-null inside this block, so every entry below receives a loaded user.
            manager.addUserItems(builder, user, dm, null);
            manager.addURLMediaItems(builder, dm);
            manager.addHashtagItems(builder, dm);

            // Share
            builder.addMenu(R.string.menu_share_message, a.SHARE, FuncColor.INSTANCE.getShare(), new ShareAction(dm, user));

            // Share and the color label are unconditional here because the enclosing check already
            // ruled out a null user.
            MenuUtil.INSTANCE.addColorLabelItem(builder, mFragment.getFennoRiaActivity(), user);

            // copy
            builder.addMenu(R.string.menu_copy, f.c.a.a.c.c_2.COPY, FuncColor.INSTANCE.getConfig(), new CopyAction(dm, user));

            // 最上部へスクロール
            builder.addMenu(R.string.menu_scroll_to_top, a.UP, FuncColor.INSTANCE.getView(), new ScrollToTopAction());
            // 最下部へスクロール
            builder.addMenu(R.string.menu_scroll_to_bottom, a.DOWN, FuncColor.INSTANCE.getView(), new ScrollToBottomAction());


            IconAlertDialog dialog = builder.create();
            dialog.show();
            // The dialog is passed to setCurrentDialog only after show, the same order as in the
            // tap menu.
            mFragment.setCurrentDialog(dialog);
        }
        return true;
    }

    /**
     * Each action below captures its arguments at menu build time and creates its use case only
     * when the entry is chosen.
     */
    private class ReplyAction extends k_2 implements k.v.c.a {

        private final DirectMessage dm;
        private final User user;

        public ReplyAction(DirectMessage dm, User user) {
            super(0);
            this.dm = dm;
            this.user = user;
        }

        @Override
        public Object invoke() {
            new ReplyMessageUseCase(mFragment).replyMessage(dm, user);
            return o_2.a;
        }
    }

    private class ShareAction extends k_2 implements k.v.c.a {

        private final DirectMessage dm;
        private final User user;

        public ShareAction(DirectMessage dm, User user) {
            super(0);
            this.dm = dm;
            this.user = user;
        }

        @Override
        public Object invoke() {
            new ShareMessageUseCase(mFragment).shareMessage(dm, user);
            return o_2.a;
        }
    }

    private class CopyAction extends k_2 implements k.v.c.a {

        private final DirectMessage dm;
        private final User user;

        public CopyAction(DirectMessage dm, User user) {
            super(0);
            this.dm = dm;
            this.user = user;
        }

        @Override
        public Object invoke() {
            new SelectCopyContentUseCase(mFragment).selectCopyContent(dm, user);
            return o_2.a;
        }
    }

    /**
     * Takes no arguments and keeps no state; it only forwards to the fragment's toolbar handler.
     */
    private class ScrollToTopAction extends k_2 implements k.v.c.a {

        public ScrollToTopAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            mFragment.onClickToolbarScrollToTopButton();
            return o_2.a;
        }
    }

    /**
     * Like ScrollToTopAction, but forwards to the scroll-to-bottom toolbar handler.
     */
    private class ScrollToBottomAction extends k_2 implements k.v.c.a {

        public ScrollToBottomAction() {
            super(0);
        }

        @Override
        public Object invoke() {
            mFragment.onClickToolbarScrollToBottomButton();
            return o_2.a;
        }
    }
}
