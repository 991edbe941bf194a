/*
 * Builds and shows a per-user action dialog for one Twitter user, taking a ScreenNameTwUser that
 * may or may not carry a full user object. showUserSubMenu adds entries one by one to an icon
 * dialog builder, so the order of the addMenu calls is the order of the entries on screen. Which
 * entries appear depends on the number of Twitter accounts, the per-account follow cache, the
 * edition flag and a config value. Each handler hands the work to another presenter or use case,
 * and most handlers then close the current dialog.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import com.fennoria.core.AppCache
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.core.presenter.OpenOfficialAppPresenter
import com.fennoria.core.presenter.ScreenNameTwUser
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_tw.R
import com.fennoria.pf_core.presenter.MuteUserPresenter
import com.fennoria.pf_legacy_timeline.usecase.ComposeTweetOrTootUseCase
import com.fennoria.pf_core.FragmentUtil
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_tw.timeline.TwitterFragmentViewModel
import com.fennoria.pf_tw.timeline.usecase.ComposeMessageUseCase
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.TwitterUrlUtil

class ShowTwUserSubMenuPresenter(
    private val f: PagerFragmentImpl,
    private val twitterFragmentViewModel: TwitterFragmentViewModel
) {
    /**
     * Read once, when the presenter is built. When true, it hides the DM and reply entries and
     * also the image, favorite, list and quoted-tweet entries.
     */
    private val isSearchEdition: Boolean =
        f.mainActivityViewModel.editionType.isついぺんリサーチ()

    /**
     * Returns without showing anything when the fragment has no activity, because the dialog
     * builder needs one.
     */
    fun showUserSubMenu(snu: ScreenNameTwUser) {
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        val nameWAT = snu.screenName
        builder.setTitle("@$nameWAT")
        // Follow management only makes sense across accounts, so with a single Twitter account
        // (count 1) this entry is skipped.
        if (f.accountRepository.getAccountCount(ServiceType.Twitter) >= 2) {
            builder.addMenu(MenuIcon(TPIcons.accountMutualFollow), R.string.follow_management) {
                FragmentUtil.showAccountRelationManagerDialog(f, nameWAT.withTwitterInstance)
                f.safeCloseCurrentDialog()
            }
        }

        // AccountIdに関連付いたCacheシングルトンを使うで
        val twFollowFollowerIdsRepository = AppCache.getTwFollowFollowerIdsRepository(f.tabAccountId)

        // フォロー
        val user = snu.user
        // The follow cache comes from the repository for this tab's account. The follow entry
        // needs a user id, so it is added only when snu.user is known and that id is not in the
        // cache. The unfollow entry further down uses the opposite check, so at most one of the
        // two appears.
        if (user != null && !twFollowFollowerIdsRepository.isFollowing(user.id)) {
            builder.addMenu(MenuIcon(TPIcons.followOnTwitter), R.string.follow_confirm_title) {
                TwFollowUnfollowPresenter(f)
                    .showFollowOrUnfollowConfirmDialog(true, nameWAT, false)
                f.safeCloseCurrentDialog()
            }
        }

        // Both DM and reply are shown only when this is not the search edition and
        // useOfficialAppForTweetOperation is false. If either is true, both entries are left out.
        if (!(isSearchEdition || TPConfig.useOfficialAppForTweetOperation.value)) {
            builder.addMenu(MenuIcon(TPIcons.dm), R.string.menu_user_send_message) {
                ComposeMessageUseCase(f).sendMessage(nameWAT, snu.userId)
                f.safeCloseCurrentDialog()
            }
            builder.addMenu(MenuIcon(TPIcons.reply), R.string.menu_user_reply_to) {
                ComposeTweetOrTootUseCase(f).replyTweet(
                    nameWAT,
                    f.tweetReplyLauncher
                )
                f.safeCloseCurrentDialog()
            }
        }
        builder.addMenu(MenuIcon(TPIcons.profile), R.string.menu_user_show_timeline) {
            LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId).showUserTimeline(
                snu
            )
            f.safeCloseCurrentDialog()
        }
        if (!isSearchEdition) {
            builder.addMenu(MenuIcon(TPIcons.picture), R.string.menu_show_image_timeline) {
                LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId).showUserMediaOnlyTimeline(
                    snu.user,
                    nameWAT
                )
                f.safeCloseCurrentDialog()
            }
            builder.addMenu(MenuIcon(FavLikeSelector.viewLikeIcon), FavLikeSelector.favOrLike(R.string.menu_user_show_favorite_favorite)) {
                LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId).showUserFavorites(
                    snu
                )
                f.safeCloseCurrentDialog()
            }
            builder.addMenu(MenuIcon(TPIcons.listsView), R.string.menu_user_show_list) {
                LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId).showUserLists(snu)
                f.safeCloseCurrentDialog()
            }
        }
        // Adding to a list needs the full user object, so a ScreenNameTwUser that has only a
        // screen name gets no such entry.
        if (snu.user != null) {
            // ユーザーを指定してリスト参加者管理
            builder.addMenu(MenuIcon(TPIcons.addToList), R.string.menu_add_list) {
                TwListMemberPresenter(f, twitterFragmentViewModel).addListMember(snu.user)
                f.safeCloseCurrentDialog()
            }
        }
        builder.addMenu(MenuIcon(TPIcons.twitter), R.string.menu_open_with_official_app) {
            // The URL is built from the raw screen name value. openTwitterAppWithConfirm asks the
            // user before opening the external app.
            val uri = TwitterUrlUtil.createTwitterUserUrl(snu.screenName.rawValue)
            OpenOfficialAppPresenter(f.requireActivity(), f.logger)
                .openTwitterAppWithConfirm(uri)
        }
        builder.addMenu(MenuIcon(TPIcons.search), R.string.menu_user_reply_search) {
            // A search for "@name" finds tweets that mention the user, while the next entry
            // searches the quoted name as an exact phrase.
            val text = "@$nameWAT"
            LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId).showSearch(text, null)
            f.safeCloseCurrentDialog()
        }
        // ユーザ検索メニュー
        val text = f.getString(R.string.menu_search_with, nameWAT)
        builder.addMenu(MenuIcon(TPIcons.search), text) {
            val searchText = "\"$nameWAT\""
            LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId).showSearch(searchText, null)
            f.safeCloseCurrentDialog()
        }
        builder.addMenu(MenuIcon(TPIcons.search), R.string.menu_user_conversation_with_me_search) {
            //   (to:{合いの手メインユーザ} from:{選択ユーザ}) OR (to:{選択ユーザ} from:{合いの手メインユーザ})
            // で検索する
            val myUserWin = f.pagerFragmentViewModel.tabAccountScreenNameWIN
            val myName = myUserWin?.screenName
            // The query pairs the tab account's screen name with the selected one. For example,
            // with tab account A and selected B it becomes "(to:B from:A) OR (to:A from:B)". If
            // the two names are equal, the handler does nothing and leaves the dialog open.
            if (myName != nameWAT) { // 自分には実行できないようにする
                val text = "(to:$nameWAT from:$myName) OR (to:$myName from:$nameWAT)"
                LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId).showSearch(text, null)
                f.safeCloseCurrentDialog()
            }
        }
        if (!isSearchEdition) {
            builder.addMenu(MenuIcon(TPIcons.viewQuoteTweet), R.string.menu_user_show_quoted_tweets) {
                // FennoRiaActivity用
                LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId).showUserQuotedTweets(snu)
                f.safeCloseCurrentDialog()
            }
        }

        // フォロー解除
        if (user != null && twFollowFollowerIdsRepository.isFollowing(user.id)) {
            // Shown only when the cache says this account already follows the user; the first
            // argument false asks for the unfollow form of the confirmation.
            builder.addMenu(MenuIcon(TPIcons.unfollowOnTwitter), R.string.unfollow_confirm_title) {
                TwFollowUnfollowPresenter(f)
                    .showFollowOrUnfollowConfirmDialog(false, nameWAT, false)
                f.safeCloseCurrentDialog()
            }
        }

        // Muting works from the screen name alone, so this entry is added even when snu.user is
        // null.
        builder.addMenu(MenuIcon(TPIcons.mute), R.string.menu_user_mute) {
            MuteUserPresenter(f)
                .confirmTwitterUserMute(nameWAT)
            f.safeCloseCurrentDialog()
        }

        if (user != null) {
            builder.addMenu(MenuIcon(TPIcons.block), R.string.menu_user_block) {
                // The callback passed to confirmBlockUser calls onAfterBlockUser only when the
                // fragment is a TwTimelineFragment; other PagerFragmentImpl types get no follow-up
                // after a block.
                TwBlockUserPresenter(f).confirmBlockUser(user) {
                    val fragment = f
                    if (fragment is TwTimelineFragment) {
                        fragment.onAfterBlockUser(user)
                    }
                }
                f.safeCloseCurrentDialog()
            }
        }

        // The dialog is built and shown only after every conditional entry has been added, so
        // later changes to the builder would not reach this dialog.
        builder.create().show()
    }
}
