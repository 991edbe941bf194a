/*
 * Shows a two-item menu for one user, offering block or report spam, and hands the choice to the
 * matching use case along with the same fragment. The icons and actions lists are filled in step,
 * so a clicked position maps to its action. A null user shows nothing.
 */
package com.fennoria.presenter;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.fennoria.R;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.ui.fragments.MyFragmentImpl;
import com.fennoria.usecase.BlockUserUseCase;
import com.fennoria.usecase.ReportSpamUseCase;

import java.util.ArrayList;

import jp.quasatro.ui.DialogHelper;

import twitter4a.User;

public class ShowBlockSpamMenuPresenter {
    private final MyFragmentImpl fragment;

    public ShowBlockSpamMenuPresenter(MyFragmentImpl fragment) {
        this.fragment = fragment;
    }

    public void showUserBlockSpamMenu(final User user) {
        if (user == null) {
            return;
        }

        final FragmentActivity activity = fragment.getActivity();
        // The screen name is used only for the "@name" title; the whole User object is passed on
        // to the use cases.
        final String target = user.getScreenName();

        // メニュー表示
        DialogHelper.Builder builder = new DialogHelper.Builder(activity);

        // タイトル
        builder.setTitle("@" + target);

        // ブロック・報告
        ArrayList<IconItem> icons = new ArrayList<IconItem>();
        // Parallel to icons: each action must be added right after its icon and in the same order,
        // because onClick looks up actions by the clicked index.
        final ArrayList<MenuAction> actions = new ArrayList<MenuAction>();
        icons.add(IconUtil.createIconItem(activity, R.string.menu_block, com.b.a.a.a.a_2.BLOCK, FuncColor.twitterActionDelete));
        actions.add(MenuAction.BlockUser);
        icons.add(IconUtil.createIconItem(activity, R.string.menu_spam, com.b.a.a.a.a_2.WARNING, FuncColor.twitterActionDelete));
        actions.add(MenuAction.ReportSpam);

        builder.setAdapter(IconAlertDialogUtil.createAdapter(activity, icons), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the adapter position, so it indexes actions directly; with two rows it
                // is 0 for block and 1 for spam.
                MenuAction action = actions.get(which);
                switch (action) {
                    case BlockUser:
                        // The menu performs no block or report itself; each use case asks for
                        // confirmation first.
                        new BlockUserUseCase(fragment).confirmBlockUser(user);
                        break;

                    case ReportSpam:
                        new ReportSpamUseCase(fragment).confirmReportSpam(user);
                        break;

                    default:
                        break;
                }
            }
        });
        DialogHelper dialog = builder.create();
        dialog.show();
    }
}
