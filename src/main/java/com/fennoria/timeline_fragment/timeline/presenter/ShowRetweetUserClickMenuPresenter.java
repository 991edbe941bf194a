/*
 * Builds and shows an icon dialog menu for a user paired with a tweet (Status), titled with the
 * user's @screen name. It first takes the shared user entries from ListItemClickMenuManager. It
 * then appends add-to-list, search-around-tweets, open-in-browser and color-label items to the
 * IconAlertDialogBuilder. Finally it shows the dialog and hands it to the fragment as its current
 * dialog.
 */
package com.fennoria.timeline_fragment.timeline.presenter;

import androidx.fragment.app.FragmentActivity;

import c.b.a.a.a.a_2;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.shared_core.util.TwitterUrlUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.icon_api.IconAlertDialog;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;
import com.fennoria.timeline_fragment.timeline.usecase.ListUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.SearchAroundTweetsUseCase;
import com.fennoria.timeline_fragment.util.MenuUtil;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

import twitter4j.Status;
import twitter4j.User;

public final class ShowRetweetUserClickMenuPresenter {

    /**
     * Fragment that supplies the activity, icon provider and host interface; every use case the
     * menu items create is given this same fragment.
     */
    public final TimelineFragment f;

    public ShowRetweetUserClickMenuPresenter(@NotNull TimelineFragment f) {
        this.f = f;
    }

    public final void show(@NotNull User user, @NotNull Status status) {
        FragmentActivity activity = f.getActivity();
        // Without an attached activity there is no context to build the dialog, so the method
        // returns without showing anything.
        if (activity == null) {
            return;
        }
        IconAlertDialogBuilder builder = f.getIconProvider().createIconAlertDialogBuilder(activity);
        builder.setTitle("@" + user.getScreenName());

        // The shared user entries are added before this presenter's own items, and items keep the
        // order of their addMenu calls.
        new ListItemClickMenuManager(f).addUserMenu(builder, user);

        builder.addMenu(R.string.menu_add_list, a_2.ADD_TO_LIST, FuncColor.INSTANCE.getTwitterAction(), () -> {
            // The use case is only created when the item is tapped; each callback returns
            // Unit.INSTANCE to satisfy its Kotlin function type.
            new ListUseCase(f).addToList(user);
            return Unit.INSTANCE;
        });

        // ツイート周辺から検索を追加
        builder.addMenu(R.string.menu_search_around_tweets, a_2.ARROW_COMBO, FuncColor.INSTANCE.getView(), () -> {
            // This is the only place the status argument is used, as the tweet to search around
            // for this user.
            new SearchAroundTweetsUseCase(f).startSearchAroundTweetsTask(user, status);
            return Unit.INSTANCE;
        });


        // Twitterページを表示
        builder.addMenu(R.string.browser_open_browser_button, a_2.GLOBE, FuncColor.INSTANCE.getShare(), () -> {
            FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
            // If no host interface is available at tap time, the tap does nothing instead of
            // opening the browser.
            if (fennoRiaActivity != null) {
                fennoRiaActivity.openExternalBrowser(TwitterUrlUtil.createTwitterUserUrl(user.getScreenName()));
            }
            return Unit.INSTANCE;
        });

        // 色分けする
        MenuUtil.INSTANCE.addColorLabelItem(builder, f.getFennoRiaActivity(), user);

        IconAlertDialog dialog = builder.create();
        dialog.show();
        // The dialog is stored after show so the fragment holds it as its open dialog.
        f.setCurrentDialog(dialog);
    }
}
