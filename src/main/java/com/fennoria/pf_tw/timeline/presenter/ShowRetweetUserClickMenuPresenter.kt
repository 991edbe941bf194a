/*
 * Builds and shows the tap menu for a retweeting user's icon. The title is the user's @screen
 * name, and the user actions come from TwClickMenuDelegate. Items for list membership,
 * nearby-tweet search, opening in a browser and a color label are added after those. Nothing is
 * shown when the fragment has no activity, and the created dialog is handed to the fragment once
 * it is visible.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_tw.R
import com.fennoria.core_tw.util.getToUserWrap
import com.fennoria.shared_core.util.addColorLabelItem
import com.fennoria.pf_tw.timeline.TwTimelineFragment
import com.fennoria.pf_tw.timeline.usecase.SearchAroundTweetsPresenter
import com.fennoria.shared_core.util.TwitterUrlUtil
import twitter4j.Status
import twitter4j.User

/**
 * リツイートユーザ-アイコン クリックメニュー
 */
class ShowRetweetUserClickMenuPresenter(private val f: TwTimelineFragment) {
    fun show(user: User, status: Status) {
        // 短押し
        val activity = f.activity ?: return
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        builder.setTitle("@" + user.screenName)
        TwClickMenuDelegate(f, f.twitterFragmentViewModel).addUserMenu(builder, user)

        // [リストに追加]
        builder.addMenu(MenuIcon(TPIcons.addToList), R.string.menu_add_list) {
            TwListMemberPresenter(f, f.twitterFragmentViewModel).addListMember(user)
        }
        builder.addMenu(MenuIcon(TPIcons.searchAroundTweets), R.string.menu_search_around_tweets) {
            SearchAroundTweetsPresenter(f).startSearch(user, status)
        }
        builder.addMenu(MenuIcon(TPIcons.shareWithBrowser), R.string.browser_open_browser_button) {
            // The activity is read when the item is tapped, so if fennoRiaActivity is null at that
            // moment the tap does nothing.
            f.fennoRiaActivity?.openExternalBrowser(TwitterUrlUtil.createTwitterUserUrl(user.screenName))
        }
        // fennoRiaActivity may be null here, so the use-case provider passed in may be null too.
        builder.addColorLabelItem(activity, f.fennoRiaActivity?.mainUseCaseProvider, f.tabAccountIdWIN.instanceName, user.getToUserWrap())

        // ダイアログ表示
        val dialog = builder.create()
        dialog.show()
        // This is registered after show() so that the fragment keeps the dialog that is now open.
        f.setCurrentDialog(dialog)
    }
}
