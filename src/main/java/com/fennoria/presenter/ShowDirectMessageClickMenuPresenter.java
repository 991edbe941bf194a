/*
 * Shows the tap menu for a direct message in a timeline, built for the other party of the
 * conversation. Icons and actions are kept in two parallel lists, so the entry at position `which`
 * in the dialog always runs `actions.get(which)`. Shared menu entries (user, URL, media, hashtag)
 * come from `ListItemClickMenuManager`, which also gets the first chance to handle a click. Only
 * actions it declines reach the local switch, and the dialog is then registered on the fragment so
 * the fragment can close it later.
 */
package com.fennoria.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;

import com.b.a.a.a.a_2;
import com.b.a.a.a.c_2;
import com.fennoria.R;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.ui.fragments.MyFragmentImpl;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.DeleteMessageUseCase;
import com.fennoria.usecase.ListUseCase;
import com.fennoria.usecase.ReplyMessageUseCase;
import com.fennoria.usecase.SelectCopyContentUseCase;
import com.fennoria.usecase.ShareMessageUseCase;
import com.fennoria.usecase.ShowColorLabelSettingUseCase;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;
import jp.quasatro.ui.DialogHelper;

import twitter4a.DirectMessage;
import twitter4a.EntitySupport;
import twitter4a.User;

public final class ShowDirectMessageClickMenuPresenter {
    private final TimelineFragment mFragment;
    
    public ShowDirectMessageClickMenuPresenter(TimelineFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Does nothing when the counterpart user is null, so no dialog appears for a message with no
     * resolvable sender or recipient.
     */
    public final void onListItemDMClickLogic(final DirectMessage dm) {
        // The tab account is compared with the sender id: with tab account 100 and sender 100 the
        // message counts as sent, and the recipient becomes `user`; with sender 200 the sender
        // becomes `user`.
        final boolean isSentByMe = mFragment.getTabAccountUserId() == dm.getSenderId();
        final User user = isSentByMe ? dm.getRecipient() : dm.getSender();
        if (user != null) {
            final DialogHelper.Builder dialogBuilder = new DialogHelper.Builder(mFragment.getActivity());
            if (isSentByMe) {
                dialogBuilder.setTitle((CharSequence)mFragment.getString(R.string.message_for,"@" + user.getScreenName()));
            }else {
                dialogBuilder.setTitle((CharSequence)mFragment.getString(R.string.message_from,"@" + user.getScreenName()));
            }
            // `items` and `actions` must grow together in the same order; a click looks up its
            // action by the same index as its icon.
            final ArrayList<IconItem> items = new ArrayList<IconItem>();
            final ArrayList<MenuAction> actions = new ArrayList<MenuAction>();
            final FragmentActivity activity = mFragment.getActivity();

            // Reply is offered only for received messages, so for those it sits at index 0; for
            // sent messages index 0 is whatever `addUserItems` appends first.
            if (!isSentByMe) {
                items.add(IconUtil.createIconItem(activity, R.string.menu_reply, a_2.MAIL,
                        FuncColor.twitterAction));
                actions.add(MenuAction.Reply);
            }

            final ListItemClickMenuManager listItemClickMenuManager = new ListItemClickMenuManager(mFragment);

            Context context = activity;

            // The manager is handed both lists, so the listener depends on it appending to each in
            // step.
            listItemClickMenuManager.addUserItems(context, items, actions, user, dm, null);
            listItemClickMenuManager.addURLMediaItems(activity, items, actions, dm);
            listItemClickMenuManager.addHashtagItems(activity, items, actions, dm);

            items.add(IconUtil.createIconItem(activity, R.string.menu_delete_message,
                    a_2.TRASH, FuncColor.twitterActionDelete));
            actions.add(MenuAction.Delete);

            items.add(IconUtil.createIconItem(activity, R.string.menu_share_message,
                    a_2.SHARE, FuncColor.share));
            actions.add(MenuAction.Share);
            
            // The colour label applies to the counterpart user's id, not to the message.
            items.add(mFragment.createColorLabelItem(user.getId()));
            actions.add(MenuAction.SetColorLabel);

            items.add(IconUtil.createIconItem(activity, R.string.menu_copy,
                    c_2.COPY, FuncColor.config));
            actions.add(MenuAction.Copy);

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface di, int which) {
                    MenuAction action = actions.get(which);
                    MyLog.d("onClick: action[" + action + "], which[" + which + "]");
                    // The current dialog is closed before any action is dispatched, whichever
                    // branch then runs.
                    mFragment.safeCloseCurrentDialog();

                    EntitySupport entitySupport = dm;

                    // `treatMenu` handles the shared entries and returns true when it did; only a
                    // false result falls through to the message-specific cases below, and an
                    // action matched by neither does nothing.
                    if (!listItemClickMenuManager.treatMenu(entitySupport, action, which)) {
                        switch (action) {
                            case AddToList:
                                // Several use cases take the fragment cast to `MyFragmentImpl`, so
                                // `TimelineFragment` must be castable to it or these branches
                                // throw.
                                new ListUseCase((MyFragmentImpl)mFragment).addToList(user);
                                break;
                            case Reply:
                                new ReplyMessageUseCase(mFragment).replyMessage(dm, user);
                                break;
                            case Delete:
                                new DeleteMessageUseCase(mFragment).deleteMessage(dm);
                                break;
                            case Share:
                                new ShareMessageUseCase(mFragment).shareMessage(dm);
                                break;
                            case Copy:
                                new SelectCopyContentUseCase((MyFragmentImpl)mFragment).selectCopyContent(dm, user);
                                break;
                            case SetColorLabel:
                                new ShowColorLabelSettingUseCase(mFragment.getFennoRiaActivity()).showColorLabelSetting(user);
                                break;
                        }
                    }
                }
            };

            // The same listener is given to both the adapter and the builder.
            ListAdapter adapter = IconAlertDialogUtil.createAdapter(activity, items, listener);
            dialogBuilder.setAdapter(adapter, listener);

            final DialogHelper dialog = dialogBuilder.create();
            dialog.show();
            // Registering the dialog lets a later `safeCloseCurrentDialog` call, such as the one
            // in the listener, dismiss it.
            mFragment.setCurrentDialog(dialog);
        }
    }
}
