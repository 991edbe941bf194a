/*
 * Picks where the timeline should scroll after a fetch. When top items are visible and either they
 * were replaced or the gap-fetch setting is ConfirmEachTime, it suspends on an icon dialog until
 * the user picks Top or Bottom, or cancels. Otherwise it reads the result from configuration
 * without any UI.
 */
package com.fennoria.core.presenter

import android.content.Context
import com.fennoria.core.R
import com.fennoria.domain.ScrollPosType
import com.fennoria.domain.ScrollPosTypeForGapFetch
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ScrollPosChooser(private val context: Context) {

    /**
     * The dialog path resumes with null on cancel. The non-dialog path uses the gap-fetch setting
     * when top items are visible, the new-fetch setting for InitialOrFollowing loads, and Top for
     * anything else.
     */
    suspend fun getOrSelectByDialog(areTopItemsVisible: Boolean, loadType: PagerType?, isTopItemsReplaced: Boolean): ScrollPosType? {
        if (areTopItemsVisible && (isTopItemsReplaced ||
                        TPConfig.scrollPosTypeForGapFetch == ScrollPosTypeForGapFetch.ConfirmEachTime)
        ) {
            // Each dialog callback resumes the continuation, so the coroutine stays suspended
            // until one menu item is chosen or the dialog is cancelled.
            return suspendCoroutine { continuation ->
                val menu = createIconAlertDialogBuilderFromIconProvider(context).apply {
                    setTitle(R.string.config_scroll_pos_after_acquired_gap)
                    addMenu(MenuIcon(TPIcons.scrollToTop), R.string.config_scroll_pos_after_acquired_gap_top) {
                        continuation.resume(ScrollPosType.Top)
                    }
                    addMenu(MenuIcon(TPIcons.scrollToBottom), R.string.config_scroll_pos_after_acquired_gap_bottom) {
                        continuation.resume(ScrollPosType.Bottom)
                    }
                    setOnCancelListener {
                        continuation.resume(null)
                    }
                }
                menu.show()
            }
        } else {
            // For example, with no top items visible and loadType null, neither config branch
            // matches and the result is Top.
            return if (areTopItemsVisible) {
                TPConfig.scrollPosTypeForGapFetch.toScrollPosType
            } else if (loadType == PagerType.InitialOrFollowing) {
                TPConfig.scrollPosTypeForNewFetch.toScrollPosType
            } else {
                ScrollPosType.Top
            }
        }
    }
}
