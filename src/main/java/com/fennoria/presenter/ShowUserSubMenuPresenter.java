/*
 * Builds a per-user action dialog for a timeline fragment, titled with the @screen name. Two
 * parallel lists are filled together: icon rows for display and MenuAction values for dispatch.
 * The tapped position therefore finds the right action whichever optional rows were added. The
 * follow, add-to-list and unfollow rows depend on whether the ScreenNameUser carries a User object
 * and on the cached follow ids for the tab account. Each tap goes to a use case or to
 * ShowUserTimelinePresenter, then closes the fragment's current dialog.
 */
package com.fennoria.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;

import com.b.a.a.a.a_2;
import com.b.a.a.a.b_2;
import com.fennoria.R;
import com.fennoria.ScreenNameUser;
import com.fennoria.FennoRia;
import com.fennoria.core.AppCache;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.util.FavLikeSelector;
import com.fennoria.core.util.FriendFollowerIds;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.ComposeMessageUseCase;
import com.fennoria.usecase.ComposeTweetUseCase;
import com.fennoria.usecase.FollowUnfollowUseCase;
import com.fennoria.usecase.ListUseCase;
import com.fennoria.usecase.MuteUserUseCase;

import java.util.ArrayList;

import jp.quasatro.ui.DialogHelper;

public class ShowUserSubMenuPresenter {
    private final TimelineFragment timelineFragment;

    public ShowUserSubMenuPresenter(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public void showUserSubMenu(final ScreenNameUser snu) {
        final Context context = timelineFragment.getActivity();
        DialogHelper.Builder builder = new DialogHelper.Builder(context);

        builder.setTitle("@" + snu.screenName);
        // Each items.add must be paired with an actions.add in the same order; an unpaired row
        // would shift every later tap onto the wrong action.
        final ArrayList<IconItem> items = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();

        // Follow state comes from the AppCache ids for the tab's account, not from a fresh API
        // call.
        final FriendFollowerIds ids = AppCache.getFriendFollowerIds(timelineFragment.mTabAccountId);
        // followed is false whenever the User object is missing.
        final boolean followed = snu.user != null && ids.isFollowing(snu.user.getId());

        // Follow is offered only when the User is known and not followed. With a User the menu has
        // 11 rows (9 fixed, add-to-list, and follow or unfollow). Without one it has the 9 fixed
        // rows.
        if (!followed && snu.user != null) {
            items.add(IconUtil.createIconItem(context, R.string.follow_confirm_title, b_2.TWITTER, FuncColor.twitterAction));
            actions.add(MenuAction.FOLLOW);
        }

        items.add(IconUtil.createIconItem(context, R.string.menu_user_send_message, a_2.MAIL, FuncColor.twitterAction));
        actions.add(MenuAction.SEND_MESSAGE);

        items.add(IconUtil.createIconItem(context, R.string.menu_user_reply_to, a_2.REPLY, FuncColor.twitterAction));
        actions.add(MenuAction.SEND_TWEET);

        items.add(IconUtil.createIconItem(context, R.string.menu_user_show_timeline, a_2.USER, FuncColor.view));
        actions.add(MenuAction.SHOW_TIMELINE);

        items.add(IconUtil.createIconItem(context, R.string.menu_show_image_timeline, a_2.PICTURE, FuncColor.view));
        actions.add(MenuAction.SHOW_IMAGE_ONLY);

        // The label, icon and colour for the favourites row all come from FavLikeSelector.
        items.add(IconUtil.createIconItem(context, FavLikeSelector.favOrLike(R.string.menu_user_show_favorite_favorite),
                FavLikeSelector.getLikeIcon(), FavLikeSelector.getLikeIconColor(FuncColor.view, true)));
        actions.add(MenuAction.SHOW_FAVORITES);

        items.add(IconUtil.createIconItem(context, R.string.menu_user_show_list, a_2.NUMBERED_LIST, FuncColor.view));
        actions.add(MenuAction.SHOW_LISTS);

        // Add-to-list needs the User object, since its action passes snu.user.
        if (snu.user != null) {
            items.add(IconUtil.createIconItem(context, R.string.menu_add_list, a_2.ADD_TO_LIST, FuncColor.twitterAction));
            actions.add(MenuAction.AddToList);
        }

        items.add(IconUtil.createIconItem(context, R.string.menu_user_reply_search, a_2.SEARCH, FuncColor.view));
        actions.add(MenuAction.SEARCH_REPLIES);

        items.add(IconUtil.createIconItem(context, R.string.menu_user_show_quoted_tweets, a_2.COMMENT, FuncColor.view));
        actions.add(MenuAction.SHOW_QUOTED_TWEETS);

        // Unfollow is listed only when the User is known and the cached ids report following it.
        if (snu.user != null && ids.isFollowing(snu.user.getId())) {
            items.add(IconUtil.createIconItem(context, R.string.unfollow_confirm_title, b_2.TWITTER, FuncColor.twitterActionDelete));
            actions.add(MenuAction.UNFOLLOW);
        }

        items.add(IconUtil.createIconItem(context, R.string.menu_user_mute, a_2.MUTE, FuncColor.twitterActionDelete));
        actions.add(MenuAction.Mute);


        // アダプタ作成
        ListAdapter adapter = IconAlertDialogUtil.createAdapter(context, items);
        builder.setItems(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The action is looked up by position in the parallel actions list, not by the
                // row's label.
                MenuAction menuAction = actions.get(which);
                switch (menuAction) {
                    case SEND_MESSAGE:
                        new ComposeMessageUseCase(timelineFragment).sendMessage(snu.screenName, snu.userId);
                        break;

                    case SEND_TWEET:
                        new ComposeTweetUseCase(timelineFragment).sendTweet(snu.screenName);
                        break;

                    case SHOW_TIMELINE:
                        new ShowUserTimelinePresenter(timelineFragment).showUserTimeline(snu);
                        break;

                    case SHOW_IMAGE_ONLY:
                        new ShowUserTimelinePresenter(timelineFragment).showUserTimelineImageOnly(snu);
                        break;

                    case SHOW_FAVORITES:
                        new ShowUserTimelinePresenter(timelineFragment).showUserFavorites(snu);
                        break;

                    case SHOW_QUOTED_TWEETS:
                        new ShowUserTimelinePresenter(timelineFragment).showUserQuotedTweets(snu);
                        break;

                    case SHOW_LISTS:
                        new ShowUserTimelinePresenter(timelineFragment).showUserLists(snu);
                        break;

                    case AddToList:
                        new ListUseCase(timelineFragment).addToList(snu.user);
                        break;

                    // The reply search opens screen type 9 with the query "@" plus the screen
                    // name, e.g. "alice" becomes "@alice", for the pane's account id.
                    case SEARCH_REPLIES: {
                        String query = "@" + snu.screenName;
                        Intent intent = FennoRia.createIntent(context, 9, timelineFragment.mPaneInfo.getAccountId());
                        intent.putExtra("TARGET_DATA", query);
                        timelineFragment.startActivity(intent);
                        break;
                    }

                    case Mute:
                        new MuteUserUseCase(timelineFragment).confirmUserMute(snu.screenName);
                        break;

                    // Follow and unfollow share one confirm dialog; the MenuAction passed tells it
                    // which one to perform.
                    case FOLLOW:
                    case UNFOLLOW:
                        new FollowUnfollowUseCase(timelineFragment).showFollowOrUnfollowConfirmDialog(menuAction, snu.screenName);
                        break;
                }
                // Runs after every branch, so the menu closes whichever action was chosen.
                timelineFragment.safeCloseCurrentDialog();
            }
        });

        builder.create().show();
    }

}
