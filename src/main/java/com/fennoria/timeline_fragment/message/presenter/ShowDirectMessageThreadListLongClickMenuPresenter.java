/*
 * Builds the long-press menu for an entry in the direct message thread list. show works out the
 * other party from the tab account's user id and loads that user from the fragment's stored data.
 * It returns before building anything when the fragment has no activity or the user is not stored,
 * so every later step can use the user directly. The dialog gets reply, shared user items, URLs
 * and media, hashtags, share, color label and copy entries, followed by scroll-to-top and
 * scroll-to-bottom; it has no delete entry.
 */
package com.fennoria.timeline_fragment.message.presenter;

import androidx.fragment.app.FragmentActivity;

import c.b.a.a.a.a_2;
import c.b.a.a.a.c_2;

import com.fennoria.domain.FuncColor;
import com.fennoria.icon_api.IconAlertDialog;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.timeline_fragment.R;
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

// ダイレクトメッセージリストの項目をロングタップしたときのメニュー表示用クラス
public final class ShowDirectMessageThreadListLongClickMenuPresenter {
    /**
     * The fragment supplies the account id, repository, icon provider, strings and scroll handlers
     * used below.
     */
    public final TimelineFragment mFragment;

    public ShowDirectMessageThreadListLongClickMenuPresenter(TimelineFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Returns true on every path, including both early exits where no dialog is shown.
     */
    public final boolean show(final DirectMessage dm) {
        // 自分が送信したメッセージなら相手は受信者
        final boolean isSentByMe = (mFragment.getTabAccountUserId().getValue() == dm.getSenderId());
        // For example, with tab account 100, a message from 100 to 200 gives 200, while a message
        // from 300 to 100 gives 300.
        final long otherUserId = isSentByMe ? dm.getRecipientId() : dm.getSenderId();

        FragmentActivity activity = mFragment.getActivity();
        if (activity == null) {
            // With no attached activity no dialog can be created.
            return true;
        }
        // select action menu

        // 保存済みのユーザー情報を取得
        User user = mFragment.getRawDataRepository().loadUser(otherUserId);
        if (user == null) {
            // Unlike the tap menu, an unknown user ends the method, so no entry below has to
            // handle a null user.
            return true;
        }
        // Logs the resolved screen name at debug level.
        MyLog.dd("user[" + user.getScreenName() + "]");

        IconAlertDialogBuilder options = mFragment.getIconProvider().createIconAlertDialogBuilder(activity);
        options.setTitle(
                isSentByMe ?
                        mFragment.getString(R.string.message_for, "@" + user.getScreenName()) :
                        mFragment.getString(R.string.message_from, "@" + user.getScreenName()));

        // Send reply
        options.addMenu(R.string.menu_reply, a_2.MAIL, FuncColor.INSTANCE.getTwitterAction(), () -> {
            // Reply is added for sent and received messages alike.
            new ReplyMessageUseCase(mFragment).replyMessage(dm, user);
            return o_2.a;
        });

        // Add generic user items
        ListItemClickMenuManager listItemClickMenuManager = new ListItemClickMenuManager(mFragment);
        // user is non-null here because of the early return above.
        listItemClickMenuManager.addUserItems(options, user, dm, null);
        listItemClickMenuManager.addURLMediaItems(options, dm);
        listItemClickMenuManager.addHashtagItems(options, dm);

        options.addMenu(R.string.menu_share_message, a_2.SHARE, FuncColor.INSTANCE.getShare(), () -> {
            new ShareMessageUseCase(mFragment).shareMessage(dm, user);
            return o_2.a;
        });

        // user-label
        MenuUtil.INSTANCE.addColorLabelItem(options, mFragment.getFennoRiaActivity(), user);

        // copy
        options.addMenu(R.string.menu_copy, c_2.COPY, FuncColor.INSTANCE.getConfig(), () -> {
            SelectCopyContentUseCase userCase = new SelectCopyContentUseCase(mFragment);
            userCase.selectCopyContent(dm, user);
            return o_2.a;
        });

        // The two scroll entries ignore the message and call the fragment's toolbar scroll
        // handlers.
        options.addMenu(R.string.menu_scroll_to_top, a_2.UP, FuncColor.INSTANCE.getView(), () -> {
            mFragment.onClickToolbarScrollToTopButton();
            return o_2.a;
        });
        options.addMenu(R.string.menu_scroll_to_bottom, a_2.DOWN, FuncColor.INSTANCE.getView(), () -> {
            mFragment.onClickToolbarScrollToBottomButton();
            return o_2.a;
        });

        IconAlertDialog dialog = options.create();
        dialog.show();
        // The dialog is registered only after show(), so the fragment's current dialog is the one
        // already on screen.
        mFragment.setCurrentDialog(dialog);
        return true;
    }
}
