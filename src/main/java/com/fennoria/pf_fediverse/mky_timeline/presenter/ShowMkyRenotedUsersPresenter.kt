/*
 * Loads the users who renoted a Misskey note and shows them in a selectable list dialog.
 * showRenotedUsers runs in the fragment's lifecycle scope: it fetches the users behind a progress
 * dialog and a network-loading wrapper. Then, only on a LegacyTimelineFragment, it opens the user
 * dialog, whose side icon starts a search around the note for the chosen user. Any error thrown
 * along the way goes to the view model's exception handler.
 */
package com.fennoria.pf_fediverse.mky_timeline.presenter

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.domain.TPIcons
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.TimelineViewModel
import com.fennoria.pf_core.util.FragmentCoroutineUtil
import com.fennoria.pf_fediverse.mky_timeline.usecase.GetMkyRenotedUsersUseCase
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.safeGetContext
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import misskey4j.entity.Note
import misskey4j.entity.User

internal class ShowMkyRenotedUsersPresenter(
    private val f: PagerFragmentImpl,
    private val viewModel: TimelineViewModel,
) {
    private val logger: MyLogger = f.logger
    fun showRenotedUsers(note: Note) {
        f.lifecycleScope.launch {
            // Without a context the coroutine ends before any loading starts.
            val context = f.safeGetContext() ?: return@launch
            try {
                val list: List<User> = f.pagerFragmentViewModel.progressDialog("Loading users...") {
                    FragmentCoroutineUtil.networkLoading(f.pagerFragmentViewModel) {
                        GetMkyRenotedUsersUseCase().getRenotedUsers(f.tabAccountIdWIN, note.id)
                    }
                }
                logger.dd { "done, start after logic" }

                // 継承先で個別の処理
                yield()
                // The fragment type is checked only after the network load, so on other screens
                // the users are fetched and then a message is shown instead of the dialog.
                if (f !is LegacyTimelineFragment) {
                    f.pagerFragmentViewModel.showSnackbarOrToast(
                        "This feature is not supported in this screen.",
                        true
                    )
                    return@launch
                }
                ShowMkyUsersDialogPresenter(f).showDialog(
                    context = context,
                    users = list,
                    meName = R.string.menu_show_rt_users,
                    icon = TPIcons.viewRetweet,
                    option =
                    ScreenNameSelectDialogAdapter.RightSubMenuIconOption(
                        TPIcons.searchAroundTweets
                    ) { screenNameInfo ->
                        // ツイート検索
                        logger.dd { "search around toots: @" + screenNameInfo.fullAcct }
                        // Maps the selected entry back to a loaded User by id; if no user matches,
                        // no search starts.
                        list.firstOrNull { it.id == screenNameInfo.userId }
                            ?.let { targetUser ->
                                SearchAroundNotesPresenter(
                                    f
                                ).startSearch(targetUser, note)

                            }
                    }
                )
            } catch (t: Throwable) {
                // Catches every Throwable from loading and dialog setup and hands it to the view
                // model.
                f.pagerFragmentViewModel.handleException(t)
            }
        }
    }
}
