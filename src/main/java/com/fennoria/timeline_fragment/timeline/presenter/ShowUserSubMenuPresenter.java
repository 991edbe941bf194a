/*
 * Builds a submenu of actions for a ScreenNameUser, where the full User object may be missing.
 * Follow, unfollow and add-to-list need that object and are added only when it is present. Follow
 * or unfollow is chosen from the cached friend/follower ids of the tab account. The other items
 * need only the screen name or user id: message, reply, user/image/favorite/list/quoted timelines,
 * @-mention search and mute. Every item starts its action and then calls
 * f.safeCloseCurrentDialog(); the dialog is shown without being stored on the fragment.
 */
package com.fennoria.timeline_fragment.timeline.presenter;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import c.b.a.a.a.a_2;
import c.b.a.a.a.b_2;

import com.fennoria.core.AppCache;
import com.fennoria.domain.MenuAction;
import com.fennoria.core.bridge.CoreBridge;
import com.fennoria.core.util.FavLikeSelector;
import com.fennoria.core.util.FriendFollowerIds;
import com.fennoria.domain.FuncColor;
import com.fennoria.domain.ScreenNameUser;
import com.fennoria.domain.FennoRiaType;
import com.fennoria.icon_api.IconAlertDialogBuilder;
import com.fennoria.timeline_fragment.R;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;
import com.fennoria.timeline_fragment.timeline.usecase.ComposeMessageUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.ComposeTweetUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.FollowUnfollowUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.ListUseCase;
import com.fennoria.timeline_fragment.timeline.usecase.MuteUserUseCase;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

import twitter4j.User;

public final class ShowUserSubMenuPresenter {

    /**
     * Fragment passed to every use case and presenter that the items create.
     */
    public final TimelineFragment f;

    public ShowUserSubMenuPresenter(@NotNull TimelineFragment f) {
        this.f = f;
    }

    public final void showUserSubMenu(@NotNull ScreenNameUser snu) {
        FragmentActivity activity = f.getActivity();
        // A detached fragment has no activity to build the dialog from, so no menu appears.
        if (activity == null) {
            return;
        }
        IconAlertDialogBuilder builder = f.getIconProvider().createIconAlertDialogBuilder(activity);
        builder.setTitle("@" + snu.getScreenName());

        // フォロー関係
        FriendFollowerIds ids = AppCache.getFriendFollowerIds(f.mTabAccountId);
        // Follow state comes from the friend/follower ids cached for this tab's account; the same
        // ids also decide the unfollow item further down.
        User user = snu.getUser();
        // Follow is offered only for a known user not in the following set; with the matching
        // check below, a user that is present gets exactly one of follow or unfollow, e.g. an
        // already-followed user gets only unfollow near the end of the menu.
        if (user != null && !ids.isFollowing(user.getId())) {
            builder.addMenu(R.string.follow_confirm_title, b_2.TWITTER, FuncColor.INSTANCE.getTwitterAction(), () -> {
                // The callback opens a confirmation dialog rather than following directly.
                new FollowUnfollowUseCase(f).showFollowOrUnfollowConfirmDialog(MenuAction.FOLLOW, snu.getScreenName());
                f.safeCloseCurrentDialog();
                return Unit.INSTANCE;
            });
        }

        // メッセージ送信
        builder.addMenu(R.string.menu_user_send_message, a_2.MAIL, FuncColor.INSTANCE.getTwitterAction(), () -> {
            // Messaging needs only the screen name and user id, so it is offered even without a
            // User object.
            new ComposeMessageUseCase(f).sendMessage(snu.getScreenName(), snu.getUserId());
            f.safeCloseCurrentDialog();
            return Unit.INSTANCE;
        });

        // 返信
        builder.addMenu(R.string.menu_user_reply_to, a_2.REPLY, FuncColor.INSTANCE.getTwitterAction(), () -> {
            new ComposeTweetUseCase(f).sendTweet(snu.getScreenName(), 101);
            f.safeCloseCurrentDialog();
            return Unit.INSTANCE;
        });

        // ユーザータイムライン
        builder.addMenu(R.string.menu_user_show_timeline, a_2.USER, FuncColor.INSTANCE.getView(), () -> {
            // The four timeline items below share ShowUserTimelinePresenter and differ only in
            // which view of the user they open.
            new ShowUserTimelinePresenter(f).showUserTimeline(snu);
            f.safeCloseCurrentDialog();
            return Unit.INSTANCE;
        });

        // イメージタイムライン
        builder.addMenu(R.string.menu_show_image_timeline, a_2.PICTURE, FuncColor.INSTANCE.getView(), () -> {
            new ShowUserTimelinePresenter(f).showUserTimelineImageOnly(snu);
            f.safeCloseCurrentDialog();
            return Unit.INSTANCE;
        });

        // ファボ
        builder.addMenu(FavLikeSelector.favOrLike(R.string.menu_user_show_favorite_favorite), FavLikeSelector.INSTANCE.getLikeIcon(), FavLikeSelector.INSTANCE.getLikeIconColor(FuncColor.INSTANCE.getView(), true), () -> {
            // Label, icon and color come from FavLikeSelector, so this item follows its fav/like
            // choice instead of fixed resources.
            new ShowUserTimelinePresenter(f).showUserFavorites(snu);
            f.safeCloseCurrentDialog();
            return Unit.INSTANCE;
        });

        // リストから見る
        builder.addMenu(R.string.menu_user_show_list, a_2.NUMBERED_LIST, FuncColor.INSTANCE.getView(), () -> {
            new ShowUserTimelinePresenter(f).showUserLists(snu);
            f.safeCloseCurrentDialog();
            return Unit.INSTANCE;
        });

        // Twitterリストに追加
        if (snu.getUser() != null) {
            // The guard checks the User at build time, and the callback reads snu.getUser() again
            // when tapped.
            builder.addMenu(R.string.menu_add_list, a_2.ADD_TO_LIST, FuncColor.INSTANCE.getTwitterAction(), () -> {
                new ListUseCase(f).addToList(snu.getUser());
                f.safeCloseCurrentDialog();
                return Unit.INSTANCE;
            });
        }

        // ツイート検索
        builder.addMenu(R.string.menu_user_reply_search, a_2.SEARCH, FuncColor.INSTANCE.getView(), () -> {
            // For screen name alice the keyword is "@alice", passed to the search screen as the
            // TARGET_DATA extra.
            String userKeyword = "@" + snu.getScreenName();
            // The search opens under the pane's account id from getPaneInfo(), while follow state
            // above is keyed by f.mTabAccountId.
            Intent intent = CoreBridge.createFennoRiaIntent(activity, FennoRiaType.SEARCH, f.getPaneInfo().getAccountId());
            intent.putExtra("TARGET_DATA", userKeyword);
            f.startActivity(intent);
            f.safeCloseCurrentDialog();
            return Unit.INSTANCE;
        });

        // 引用されたツイート
        builder.addMenu(R.string.menu_user_show_quoted_tweets, a_2.COMMENT, FuncColor.INSTANCE.getView(), () -> {
            new ShowUserTimelinePresenter(f).showUserQuotedTweets(snu);
            f.safeCloseCurrentDialog();
            return Unit.INSTANCE;
        });

        // フォロー解除(フォローしている人はフォロー解除が可能)
        User user1 = snu.getUser();
        // Mirror of the follow check: shown only for a present user whose id is in the cached
        // following set.
        if (user1 != null && ids.isFollowing(user1.getId())) {
            builder.addMenu(R.string.unfollow_confirm_title, b_2.TWITTER, FuncColor.INSTANCE.getTwitterActionDelete(), () -> {
                // Like follow, unfollowing goes through a confirmation dialog keyed by the screen
                // name.
                new FollowUnfollowUseCase(f).showFollowOrUnfollowConfirmDialog(MenuAction.UNFOLLOW, snu.getScreenName());
                f.safeCloseCurrentDialog();
                return Unit.INSTANCE;
            });
        }

        // ユーザーのミュート
        builder.addMenu(R.string.menu_user_mute, a_2.MUTE, FuncColor.INSTANCE.getTwitterActionDelete(), () -> {
            // Muting works from the screen name alone, so this last item is always added.
            new MuteUserUseCase(f).confirmUserMute(snu.getScreenName());
            f.safeCloseCurrentDialog();
            return Unit.INSTANCE;
        });

        // ダイアログ表示
        builder.create().show();
    }

}
