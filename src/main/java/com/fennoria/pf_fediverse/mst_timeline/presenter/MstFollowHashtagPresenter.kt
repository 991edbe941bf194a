/*
 * Follows a Mastodon hashtag from a pager fragment, or offers to unfollow it when it is already
 * followed. followHashtag checks the following status and follows if needed, all under a progress
 * dialog. An already-followed tag leads to a confirmation dialog whose OK button starts
 * unfollowHashtag. After a successful follow or unfollow, the tab account's cached
 * following-hashtags file is deleted and a done message is shown. Exceptions go to the view
 * model's handler.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core_fediverse.repository.MstFollowingHashtagsRepository
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_fediverse.mst_timeline.usecase.MstFollowHashtagUseCase
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Tag

class MstFollowHashtagPresenter(
    private val f: PagerFragmentImpl,
) {
    private val logger = f.logger
    /**
     * requireContext throws if the fragment is not attached, so the presenter must be built while
     * it is.
     */
    private val context = f.requireContext()
    /**
     * One dialog helper per presenter, shown by showOrSetMessage and closed before the result is
     * handled.
     */
    private val progressDialogSupport = ProgressDialogSupport()

    fun followHashtag(tag: Tag) {
        // Launched on the view lifecycle scope, so the work is cancelled when the fragment's view
        // is destroyed.
        f.viewLifecycleOwner.lifecycleScope.launch {
            val hashtag = tag.name
            try {
                // true when the hashtag was already being followed
                val alreadyFollowed = try {
                    progressDialogSupport.showOrSetMessage(context, "Loading...")
                    val useCase = MstFollowHashtagUseCase(f)
                    val isFollowing = CoroutineUtil.withNetworkContext {
                        logger.dd { "isFollowingAsync: $hashtag" }
                        useCase.isFollowingAsync(hashtag)
                    }

                    if (isFollowing) {
                        logger.dd { "already following: $hashtag" }
                        true
                    } else {
                        CoroutineUtil.withNetworkContext {
                            logger.dd { "followHashtagAsync: $hashtag" }
                            useCase.followHashtagAsync(hashtag)
                        }
                        false
                    }
                } finally {
                    progressDialogSupport.close()
                }

                if (alreadyFollowed) {
                    // The confirmation appears only after the progress dialog has closed.
                    confirmUnfollow(hashtag)
                } else {
                    MstFollowingHashtagsRepository(f.tabAccountIdWIN, logger).deleteCacheFile() // 再取得を促す
                    f.pagerFragmentViewModel.showSnackbarOrToast(R.string.follow_done)
                }
            } catch (e: Exception) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }

    private fun confirmUnfollow(hashtag: String) {
        val dialog = createIconAlertDialogBuilderFromIconProvider(context)
        dialog.setTitle("#$hashtag")
        dialog.setMessage(R.string.unfollow_hashtag_confirm_message)
        dialog.setPositiveButton(com.fennoria.common.R.string.common_ok) {
            unfollowHashtag(hashtag)
        }
        // Cancel only dismisses the dialog, so the hashtag stays followed.
        dialog.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
        dialog.show()
    }

    private fun unfollowHashtag(hashtag: String) {
        f.viewLifecycleOwner.lifecycleScope.launch {
            try {
                // The cache is deleted and the message shown only if this block returns without
                // throwing.
                f.pagerFragmentViewModel.progressDialog("Unfollowing...") {
                    val useCase = MstFollowHashtagUseCase(f)
                    CoroutineUtil.withNetworkContext {
                        logger.dd { "unfollowHashtagAsync: $hashtag" }
                        useCase.unfollowHashtagAsync(hashtag)
                    }
                }
                MstFollowingHashtagsRepository(f.tabAccountIdWIN, logger).deleteCacheFile() // 再取得を促す
                f.pagerFragmentViewModel.showSnackbarOrToast(R.string.unfollow_done)
            } catch (e: Exception) {
                f.pagerFragmentViewModel.handleException(e)
            }
        }
    }
}
