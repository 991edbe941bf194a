/*
 * Builds and shows the long-press menu for a Mastodon post, with scroll to top and bottom, mute
 * and block for non-virtual tab accounts, the posting app's link, reload, and a debug entry when
 * debug mode is on. The secondary constructor takes the view model from an MstTimelineFragment,
 * while the primary one pairs any PagerFragmentImpl with a TimelineViewModel. Each item's lambda
 * runs only when it is chosen, and most of them create a fresh helper presenter bound to the same
 * fragment at that moment.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import com.fennoria.icon_api.MenuIcon
import android.text.SpannableStringBuilder
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getScreenName
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_fediverse.mst_timeline.MastodonFragmentViewModel
import com.fennoria.pf_fediverse.mst_timeline.MstTimelineFragment
import com.fennoria.pf_fediverse.R
import com.fennoria.shared_core.loadMstInstanceInfoFromFile
import com.fennoria.shared_core.util.isCalckeyInstance
import jp.quasatro.util.TkConfig
import jp.quasatro.util.getToCommaSeparatedString
import jp.quasatro.util.getToCommaSeparatedStringIfLong
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status
import mastodon4j.api.entity.util.CalckeyCompatUtil

class ShowMstTootLongClickMenuPresenter(val f: PagerFragmentImpl, private val viewModel: TimelineViewModel) {
    /**
     * Callers that hold only the fragment reuse its own viewModel, so the block item below works
     * with that fragment's view model.
     */
    constructor(f: MstTimelineFragment) : this(f, f.viewModel)

    /**
     * ポストのメニュー表示
     * @return 長押しイベントを消費するか
     */
    fun show(data: Status, status: Status, account: Account?): Boolean {
        // Empty when account is null, but the title that uses it is set only for a non-null
        // account, so the empty value never appears.
        val screenName = account?.getScreenName() ?: ""
        // A null account gives a null id, which matches only if the tab's accountId.value is also
        // null. When this is true, the block item is left out.
        val sameTabAccountAndRetweeter =
            account?.id == f.tabAccountIdWIN.accountId.value
        // With no activity, no dialog is shown, yet true is still returned so the long press
        // counts as consumed.
        val activity = f.activity ?: return true

        val dialogBuilder = activity.createIconAlertDialogBuilderFromIconProvider()
        if (account != null) {
            dialogBuilder.setTitle("@$screenName")
        }

        // 一番上に出す
        dialogBuilder.addMenu(MenuIcon(TPIcons.scrollToTop), R.string.menu_scroll_to_top) {
            f.pagerFragmentViewModel.scrollToTop()
        }
        dialogBuilder.addMenu(MenuIcon(TPIcons.scrollToBottom), R.string.menu_scroll_to_bottom) {
            f.pagerFragmentViewModel.scrollToBottom()
        }

        // The mute and block items are only added when the tab is not a virtual account.
        if (!f.pagerFragmentViewModel.isMastodonVirtualAccount) {
            // ミュートメニュー
            dialogBuilder.addMenu(MenuIcon(TPIcons.mute), R.string.menu_mute) {
                // Mute acts on status while reload and debug act on data, and the caller may pass
                // different posts for the two.
                ShowMstMuteMenuPresenter(f).showMuteMenu(status)
            }

            // ブロックメニュー(自分 or RT主以外)
            if (account != null && !sameTabAccountAndRetweeter) {
                dialogBuilder.addMenu(MenuIcon(TPIcons.block), R.string.menu_block_dots) {
                    // After a confirmed block, the result reaches onAfterBlockUser only when f is
                    // an MstTimelineFragment; other fragment types get no follow-up.
                    MstBlockUserPresenter(viewModel).confirmBlockUser(account) {
                        (f as? MstTimelineFragment)?.onAfterBlockUser(it)
                    }
                }
            }
        }

        // アプリ
        if (status.application?.name.isNullOrEmpty().not()) {
            // The check above has already ruled out a null application, so this assertion cannot
            // throw.
            val application = status.application!!
            dialogBuilder.addMenu(MenuIcon(TPIcons.app), application.name) {
                // A null website makes the lambda return early and nothing opens; a null
                // fennoRiaActivity also skips the call.
                f.fennoRiaActivity?.openExternalBrowser(application.website ?: return@addMenu)
            }
        }

        // 再読み込み
        dialogBuilder.addMenu(MenuIcon(TPIcons.reload), com.fennoria.pf_fediverse.mst_timeline.R.string.reload_button) {
            (f.mastodonFragmentViewModel as MastodonFragmentViewModel).reloadStatus(
                data.id,
                f.tabAccountIdWIN,
                viewModel
            )
        }

        // ［デバッグ］メニュー
        if (TkConfig.debugMode) {
            // The debug label holds the post id, formatted by getToCommaSeparatedStringIfLong, and
            // on a second line the author's acct and id.
            val spannable = SpannableStringBuilder()
            spannable.append(f.getString(R.string.menu_debug) + ":" + data.id.getToCommaSeparatedStringIfLong())
            spannable.append("\n")
            spannable.append("account: @${data.account?.acct}=${data.account?.id}")
            // Instance info is read from a file for the tab's instance. If it is missing or not a
            // Calckey instance, no calckeyId line is added.
            val instanceInfo = loadMstInstanceInfoFromFile(f.tabAccountIdWIN.instanceName, f.logger)
            if (instanceInfo != null && instanceInfo.isCalckeyInstance()) {
                // This uses the post author from data, not the account parameter that titles the
                // dialog.
                val aid = data.account?.id
                if (aid != null) {
                    spannable.append("\n")
                    spannable.append("calckeyId=${CalckeyCompatUtil.aidToCalckeyId(aid).getToCommaSeparatedString()}")
                }
            }
            dialogBuilder.addMenu(MenuIcon(TPIcons.debugInfo), spannable) {
                // Tapping the entry opens the debug menu for data, not for status.
                ShowTootDebugMenuPresenter(f).showDebugMenu(data)
            }
        }

        dialogBuilder.create().show()
        // Both return paths give true, so every call to show consumes the long press.
        return true
    }
}
