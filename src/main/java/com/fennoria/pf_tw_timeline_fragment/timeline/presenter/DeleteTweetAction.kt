/*
 * Runs once a spam report finishes: on the fragment's lifecycle scope it stores the tweet id as
 * blocked off the main thread, then removes that status from the list and refreshes it.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import androidx.lifecycle.lifecycleScope

import com.fennoria.core.AppCache
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.RowType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import twitter4j.Status

internal class DeleteTweetAction(
    private val presenter: ShowTweetClickMenuPresenter,
    private val data: Status
) : () -> Unit {
    override fun invoke() {
        presenter.logger.ii("ツイートのスパム通報が完了したので該当するツイートを削除する")
        presenter.timelineFragment.lifecycleScope.launch {
            // The repository writes and the database save run on the Default dispatcher; after
            // withContext returns, the coroutine resumes on lifecycleScope's main-thread
            // dispatcher for the list updates.
            withContext(Dispatchers.Default) {
                val repository = AppCache.getTwBlocksTweetIdsRepository(presenter.timelineFragment.tabAccountId)
                repository.add(data.id)
                repository.save()
                presenter.timelineFragment.viewModel.saveToDatabaseForDeleteAction(data.id.toString(), RowType.STATUS)
            }

            // The row is deleted only after the block record has been written.
            presenter.timelineFragment.viewModel.deleteStatus(data.id.toString(), ListData.Type.STATUS)
            presenter.timelineFragment.viewModel.notifyListDataChanged()
        }
    }
}
