/*
 * Base class for pages hosted in a ViewPager: subclasses supply a view model, key handling, task
 * cancellation and hooks for being added to or removed from the pager. The tab properties at the
 * bottom store nothing and are read through the view model on every access.
 */
package com.fennoria.pf_timeline_fragment_api

import android.view.KeyEvent

import androidx.fragment.app.Fragment

import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType

abstract class PagerFragment : Fragment() {
    // ViewModel
    abstract val pagerFragmentViewModel: PagerFragmentViewModel

    /**
     * The base implementation ignores the link and returns false; subclasses override it to act on
     * a link.
     */
    open fun handleTextViewLink(url: String, text: String): Boolean { return false }

    // ダイアログを安全に閉じる
    abstract fun safeCloseCurrentDialog()

    abstract fun onKeyUpCompat(keyCode: Int, event: KeyEvent): Boolean

    // ViewPagerに追加された時
    abstract fun onActivatedOnViewPager()

    // ViewPagerに追加された時
    abstract fun onActivatedOnViewPagerCompat()

    // ViewPagerから削除された時
    abstract fun onDeactivatedOnViewPager()

    // 実行中のタスクをキャンセルする
    abstract fun doCancelTask()

    // タブ情報
    val paneInfo: PaneInfo get() = pagerFragmentViewModel.paneInfo
    val paneType: PaneType get() = paneInfo.type
    val tabAccountIdWIN: AccountIdWIN get() = pagerFragmentViewModel.tabAccountIdWIN
    val tabAccountId: AccountId get() = tabAccountIdWIN.accountId
}
