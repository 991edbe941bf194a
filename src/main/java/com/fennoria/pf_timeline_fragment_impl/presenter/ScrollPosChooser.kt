package com.fennoria.pf_timeline_fragment_impl.presenter

import android.content.Context
import com.fennoria.domain.ScrollPosAfterFetch
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.PagerType
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import icons.IconResource

/**
 * Decides where to scroll after fetched items arrive, asking the user when needed.
 */
class ScrollPosChooser(private val context: Context) {

    /**
     * Suspends until a menu item is chosen. Returns null when the dialog is cancelled.
     */
    suspend fun getOrSelectByDialog(areTopItemsVisible: Boolean, loadType: PagerType?, isTopItemsReplaced: Boolean): ScrollPosAfterFetch? {
        // The dialog is shown only when the top items are visible and they were replaced or the
        // setting is ConfirmEachTime.
        if (areTopItemsVisible && (isTopItemsReplaced ||
                        TPConfig.scrollPosAfterAcquiredGapTweets == ScrollPosAfterFetch.ConfirmEachTime)
        ) {
            return suspendCoroutine { continuation ->
                val menu = createIconAlertDialogBuilderFromIconProvider(context).apply {
                    setTitle(R.string.config_scroll_pos_after_acquired_gap)
                    addMenu(
                        R.string.config_scroll_pos_after_acquired_gap_top,
                        IconResource.CHEVRON_SMALL_UP,
                        onclick = {
                            continuation.resume(ScrollPosAfterFetch.Top)
                        }
                    )
                    addMenu(
                        R.string.config_scroll_pos_after_acquired_gap_bottom,
                        IconResource.CHEVRON_SMALL_DOWN,
                        onclick = {
                            continuation.resume(ScrollPosAfterFetch.Bottom)
                        }
                    )
                    setOnCancelListener {
                        continuation.resume(null)
                    }
                }
                menu.show()
            }
        } else {
            return if (areTopItemsVisible) {
                // This value is never ConfirmEachTime, because that case takes the dialog branch.
                TPConfig.scrollPosAfterAcquiredGapTweets
            } else if (loadType == PagerType.InitialOrFollowing) {
                TPConfig.scrollPosAfterAcquiredNewTweets
            } else {
                // All other load types scroll to the top.
                ScrollPosAfterFetch.Top
            }
        }
    }
}
