/*
 * Shows the long-press menu for a direct message, with scrolling shortcuts and, in debug builds, a
 * debug entry. The `boolean` result tells the caller whether a menu was shown. Icons and actions
 * are kept as parallel lists, and the click index selects the action.
 */
package com.fennoria.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;

import com.b.a.a.a.a_2;
import com.fennoria.R;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.ui.fragments.TimelineFragment;

import java.util.ArrayList;

import jp.quasatro.util.DebugSettings;
import jp.quasatro.ui.DialogHelper;

import twitter4a.DirectMessage;
import twitter4a.User;

public final class ShowDirectMessageLongClickMenuPresenter {
    private final TimelineFragment mFragment;

    public ShowDirectMessageLongClickMenuPresenter(TimelineFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Returns false without showing anything when the counterpart user is null, and true once the
     * dialog is shown.
     */
    public final boolean show(final DirectMessage dm) {
        // The same sent-or-received test as the tap menu picks the recipient for sent messages and
        // the sender otherwise; it only affects the title here.
        final boolean isSentByMe = mFragment.getTabAccountUserId() == dm.getSenderId();
        final User user = isSentByMe ? dm.getRecipient() : dm.getSender();
        if (user == null) {
            return false;
        }

        final DialogHelper.Builder dialogBuilder = new DialogHelper.Builder(mFragment.getActivity());
        if (isSentByMe) {
            dialogBuilder.setTitle((CharSequence) mFragment.getString(R.string.message_for, "@" + user.getScreenName()));
        } else {
            dialogBuilder.setTitle((CharSequence) mFragment.getString(R.string.message_from, "@" + user.getScreenName()));
        }
        final ArrayList<IconItem> items = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();
        final FragmentActivity activity = mFragment.getActivity();
        // The two scroll entries always occupy indices 0 and 1, because the optional debug entry
        // is appended after them.
        items.add(IconUtil.createIconItem(activity, R.string.menu_scroll_to_top, a_2.UP, FuncColor.view));
        actions.add(MenuAction.MOVE_TO_TOP);
        items.add(IconUtil.createIconItem(activity, R.string.menu_scroll_to_bottom, a_2.DOWN, FuncColor.view));
        actions.add(MenuAction.MOVE_TO_BOTTOM);

        // The debug entry, labelled with the message id, exists only when `DebugSettings.DEBUG` is
        // set; in other builds the list has just two items.
        if (DebugSettings.DEBUG) {
            items.add(IconUtil.createIconItem(activity,
                    mFragment.getString(R.string.menu_debug) + ":" + dm.getId(), a_2.INFO, FuncColor.twiccaDebug));
            actions.add(MenuAction.Debug);
        }

        Context mFragmentContext = mFragment.getActivity();
        ListAdapter adapter = IconAlertDialogUtil.createAdapter(mFragmentContext, items);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface di, int which) {
                // Index `which` maps through `actions`, so the switch stays correct even if the
                // debug entry is absent.
                MenuAction action = actions.get(which);
                switch (action) {
                    case MOVE_TO_TOP:
                        mFragment.onClickToolbarScrollToTopButton();
                        break;
                    case MOVE_TO_BOTTOM:
                        mFragment.onClickToolbarScrollToBottomButton();
                        break;
                    case Debug:
                        new ShowTweetDebugMenuPresenter(mFragment).showDebugMenuForDM(dm);
                        break;
                }
            }
        };
        dialogBuilder.setAdapter(adapter, listener);

        dialogBuilder.create().show();

        return true;
    }
}
