/*
 * Builds and shows the action menu for a tapped direct message. show works out the other party
 * from the tab account's user id, loads that user from the fragment's stored data, and fills an
 * icon dialog builder with entries for reply, shared user items, URLs and media, hashtags, delete,
 * share, color label and copy. Entries that need the user are added only when the user was found,
 * so a missing user still gets a shorter dialog.
 */
package com.fennoria.timeline_fragment.message.presenter;

import androidx.fragment.app.FragmentActivity;

import c.b.a.a.a.a_2;
import c.b.a.a.a.c_2;

import com.fennoria.domain.FuncColor;
import com.fennoria.icon_api.IconAlertDialog;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.message.usecase.DeleteMessageUseCase;
import com.fennoria.timeline_fragment.message.usecase.ReplyMessageUseCase;
import com.fennoria.timeline_fragment.message.usecase.ShareMessageUseCase;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;
import com.fennoria.timeline_fragment.timeline.presenter.ListItemClickMenuManager;
import com.fennoria.timeline_fragment.timeline.usecase.SelectCopyContentUseCase;
import com.fennoria.timeline_fragment.util.MenuUtil;

import i.o_2;

import jp.quasatro.util.MyLog;

import twitter4j.DirectMessage;
import twitter4j.User;

// ダイレクトメッセージをクリックしたときのメニュー表示用クラス
public final class ShowDirectMessageClickMenuPresenter {

    /**
     * The fragment supplies the account id, repository, icon provider, strings and activity, and
     * is passed on to each use case the menu starts.
     */
    public final TimelineFragment mFragment;

    public ShowDirectMessageClickMenuPresenter(TimelineFragment fragment) {
        mFragment = fragment;
    }

    public final void show(final DirectMessage dm) {
        // 自分が送信したメッセージなら相手は受信者
        final boolean isSentByMe = (mFragment.getTabAccountUserId().getValue() == dm.getSenderId());
        // For example, with tab account 100, a message from 100 to 200 gives 200, while a message
        // from 300 to 100 gives 300.
        final long otherUserId = isSentByMe ? dm.getRecipientId() : dm.getSenderId();

        // select action menu

        // 保存済みのユーザー情報を取得
        User user = mFragment.getRawDataRepository().loadUser(otherUserId);
        // A missing user is only logged, and the method goes on to build a reduced menu instead of
        // returning.
        if (user == null) MyLog.ww("user is null");

        FragmentActivity activity = mFragment.getActivity();
        // With no attached activity the builder cannot be created, so no menu is shown.
        if (activity == null) {
            return;
        }
        IconAlertDialogBuilder options = mFragment.getIconProvider().createIconAlertDialogBuilder(activity);
        // The title, reply, share and color label entries all read the user, so they are skipped
        // when it is null.
        if (user != null) {
            options.setTitle(
                    isSentByMe ?
                            mFragment.getString(R.string.message_for, "@" + user.getScreenName()) :
                            mFragment.getString(R.string.message_from, "@" + user.getScreenName()));

            // Send reply
            if (!isSentByMe) {
                // Reply is offered only for received messages.
                options.addMenu(R.string.menu_reply, a_2.MAIL, FuncColor.INSTANCE.getTwitterAction(), () -> {
                    new ReplyMessageUseCase(mFragment).replyMessage(dm, user);
                    return o_2.a;
                });
            }
        }

        // Add generic user items
        ListItemClickMenuManager listItemClickMenuManager = new ListItemClickMenuManager(mFragment);
        // These entries are added whether or not the user was found, so user may be null here.
        listItemClickMenuManager.addUserItems(options, user, dm, null);
        listItemClickMenuManager.addURLMediaItems(options, dm);
        listItemClickMenuManager.addHashtagItems(options, dm);

        // Delete message
        options.addMenu(R.string.menu_delete_message, a_2.TRASH, FuncColor.INSTANCE.getTwitterActionDelete(), () -> {
            // Delete does not depend on the user, so it appears whenever the dialog is built.
            new DeleteMessageUseCase(mFragment).deleteMessage(dm);
            return o_2.a;
        });

        if (user != null) {
            options.addMenu(R.string.menu_share_message, a_2.SHARE, FuncColor.INSTANCE.getShare(), () -> {
                new ShareMessageUseCase(mFragment).shareMessage(dm, user);
                return o_2.a;
            });
        }

        // user-label
        if (user != null) {
            MenuUtil.INSTANCE.addColorLabelItem(options, mFragment.getFennoRiaActivity(), user);
        }

        // copy
        options.addMenu(R.string.menu_copy, c_2.COPY, FuncColor.INSTANCE.getConfig(), () -> {
            SelectCopyContentUseCase userCase = new SelectCopyContentUseCase(mFragment);
            // The copy entry is added without a user check, so user may be null in this call.
            userCase.selectCopyContent(dm, user);
            return o_2.a;
        });

        IconAlertDialog dialog = options.create();
        dialog.show();
        // The dialog is registered only after show(), so the fragment's current dialog is the one
        // already on screen.
        mFragment.setCurrentDialog(dialog);
    }
}
