/*
 * Builds and shows the action menu for a user in a timeline pane, adding items that depend on the
 * pane type. It always offers shared user entries, add to list, open in browser and color
 * labelling. A LIST_MEMBER pane whose list belongs to the tab account also offers removing the
 * user from the list, and a BLOCKS pane also offers unblocking. Each item's use case is created at
 * tap time, and the shown dialog is registered with the fragment.
 */
package com.fennoria.timeline_fragment.timeline.presenter;

import androidx.fragment.app.FragmentActivity;

import c.b.a.a.a.a_2;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.shared_core.util.TwitterUrlUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.PaneInfo;
import com.fennoria.domain.PaneType;
import com.fennoria.icon_api.IconAlertDialog;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;
import com.fennoria.timeline_fragment.timeline.usecase.BlockUserUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.ListUseCase;
import com.fennoria.timeline_fragment.util.MenuUtil;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import twitter4j.User;

public final class ShowUserClickMenuPresenter {

    public final TimelineFragment f;

    public ShowUserClickMenuPresenter(@NotNull TimelineFragment f) {
        this.f = f;
    }

    public final void show(User user) {
        // A null user ends the call quietly, like a detached fragment below, so callers may pass
        // an unresolved user.
        if (user == null) {
            return;
        }
        FragmentActivity activity = f.getActivity();
        if (activity == null) {
            return;
        }
        IconAlertDialogBuilder builder = f.getIconProvider().createIconAlertDialogBuilder(activity);
        builder.setTitle("@" + user.getScreenName());

        // Shared entries come first; later addMenu calls append after them in call order.
        new ListItemClickMenuManager(f).addUserMenu(builder, user);

        builder.addMenu(R.string.menu_add_list, a_2.ADD_TO_LIST, FuncColor.INSTANCE.getTwitterAction(), () -> {
            new ListUseCase(f).addToList(user);
            return Unit.INSTANCE;
        });
        // The pane info is read once and used for both pane-type checks below; the two types are
        // distinct, so at most one of the two extra items is added.
        PaneInfo paneInfo = f.getPaneInfo();
        if (paneInfo.getType() == PaneType.LIST_MEMBER) {
            String listOwnerScreenName = paneInfo.getParam("SCREEN_NAME");
            // Removal is offered when the pane carries no SCREEN_NAME owner or the owner matches
            // the tab account, for example owner "alice" with tab account "alice" shows it and
            // owner "bob" does not.
            if (listOwnerScreenName == null || Intrinsics.areEqual(listOwnerScreenName, f.getTabAccountScreenName())) {
                // ユーザーをリストから削除
                builder.addMenu(R.string.menu_delete_user_from_list, a_2.TRASH, FuncColor.INSTANCE.getTwitterActionDelete(), () -> {
                    // The callback only asks for confirmation; removal happens through ListUseCase
                    // after that.
                    new ListUseCase(f).confirmDestroyFromList(user);
                    return Unit.INSTANCE;
                });
            }
        }

        // In a BLOCKS pane the unblock item sits between the list items and the browser item.
        if (paneInfo.getType() == PaneType.BLOCKS) {
            // ブロックを解除する
            builder.addMenu(R.string.menu_delete_from_block_list, a_2.BLOCK, FuncColor.INSTANCE.getTwitterActionDelete(), () -> {
                new BlockUserUseCase(f).confirmDestroyBlock(user);
                return Unit.INSTANCE;
            });
        }

        // Twitterページを表示
        builder.addMenu(R.string.browser_open_browser_button, a_2.GLOBE, FuncColor.INSTANCE.getShare(), () -> {
            FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
            // The host interface is looked up at tap time and a null result skips the browser
            // open.
            if (fennoRiaActivity != null) {
                fennoRiaActivity.openExternalBrowser(TwitterUrlUtil.createTwitterUserUrl(user.getScreenName()));
            }
            return Unit.INSTANCE;
        });

        // 色分けする
        MenuUtil.INSTANCE.addColorLabelItem(builder, f.getFennoRiaActivity(), user);

        // Created, shown and then stored on the fragment as its current dialog.
        IconAlertDialog dialog = builder.create();
        dialog.show();
        f.setCurrentDialog(dialog);
    }
}
