/*
 * Builds and shows an icon menu dialog for a tapped direct message. show compares the tab
 * account's user id with the sender id to tell whether the account sent the message, loads the
 * other party from the raw data repository, and fills the builder with title, reply, user,
 * URL/media, hashtag, delete, share, color label and copy entries. Each selectable entry carries a
 * small inner action object holding the message and user, whose invoke creates a fresh use case
 * bound to the same fragment. The built dialog is shown and then handed to the fragment through
 * setCurrentDialog.
 */
package com.fennoria.timeline_fragment_impl.message.presenter;

import com.fennoria.domain.FuncColor;
import com.fennoria.icon_api.IconAlertDialog;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.timeline_fragment_impl.R;
import com.fennoria.timeline_fragment_impl.message.usecase.DeleteMessageUseCase;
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

public final class ShowDirectMessageClickMenuPresenter {
    public final TimelineFragment mFragment;

    public ShowDirectMessageClickMenuPresenter(TimelineFragment fragment) {
        mFragment = fragment;
    }

    public final void show(DirectMessage dm) {

        // 自分の送信かどうか
        boolean isSentByMe = mFragment.getTabAccountUserId().getValue() == dm.getSenderId();

        // 相手のユーザ情報を取得
        long otherUserId = isSentByMe? dm.getRecipientId() : dm.getSenderId();
        // Example: with tab account id 100, sender 100 and recipient 200, isSentByMe is true and
        // user 200 is loaded; with sender 200, user 200 is loaded as the sender.
        User user = mFragment.getRawDataRepository().loadUser(otherUserId);
        // A missing user is only logged: the menu still opens, but without title, reply, share or
        // color label entries, and null is passed on to addUserItems and CopyAction.
        if (user == null) {
            MyLog.ww("user is null");
        }

        // メニュー表示
        c_2 activity = mFragment.getActivity();
        // Without an attached activity the builder cannot be created, so show returns and no
        // dialog appears.
        if (activity == null) return;
        IconAlertDialogBuilder builder = mFragment.getIconProvider().createIconAlertDialogBuilder(activity);
        if (user != null) {
            // Reply is offered only for received messages; sent ones get only the message_for
            // title.
            if (isSentByMe) {
                builder.setTitle(mFragment.getString(R.string.message_for, "@" + user.getScreenName()));
            } else {
                builder.setTitle(mFragment.getString(R.string.message_from, "@" + user.getScreenName()));
                builder.addMenu(R.string.menu_reply, a.MAIL, FuncColor.INSTANCE.getTwitterAction(), new ReplyAction(dm, user));
            }
        }
        // The manager's user, URL/media and hashtag entries land after the title and reply, so
        // their position in the menu follows this call order.
        ListItemClickMenuManager manager = new ListItemClickMenuManager(mFragment);
        manager.addUserItems(builder, user, dm, null);
        manager.addURLMediaItems(builder, dm);
        manager.addHashtagItems(builder, dm);
        // Delete needs only the message, so it is added even when the user could not be loaded.
        builder.addMenu(R.string.menu_delete_message, a.TRASH, FuncColor.INSTANCE.getTwitterActionDelete(), new DeleteAction(dm));
        if (user != null) {
            builder.addMenu(R.string.menu_share_message, a.SHARE, FuncColor.INSTANCE.getShare(), new ShareAction(dm, user));
        }
        if (user != null) {
            MenuUtil.INSTANCE.addColorLabelItem(builder, mFragment.getFennoRiaActivity(), user);
        }
        // Copy is added in every case, with a user that may be null.
        builder.addMenu(R.string.menu_copy, f.c.a.a.c.c_2.COPY, FuncColor.INSTANCE.getConfig(), new CopyAction(dm, user));
        IconAlertDialog dialog = builder.create();
        dialog.show();
        mFragment.setCurrentDialog(dialog);
    }

    /**
     * Keeps the message and its other party so the reply use case receives them when the entry is
     * chosen; a new ReplyMessageUseCase is created on each invoke.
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

    /**
     * Holds only the message, which is why the delete entry works without a loaded user.
     */
    private class DeleteAction extends k_2 implements k.v.c.a {

        private final DirectMessage dm;

        public DeleteAction(DirectMessage dm) {
            super(0);
            this.dm = dm;
        }

        @Override
        public Object invoke() {
            new DeleteMessageUseCase(mFragment).deleteMessage(dm);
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

    /**
     * Receives the user as loaded, possibly null, and passes it to SelectCopyContentUseCase
     * unchanged.
     */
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
}
