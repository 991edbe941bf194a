/*
 * Marks a tweet as blocked for the tab's account by adding its id to the cached repository and
 * saving it, then asks the view model to store a delete record.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import com.fennoria.core.AppCache
import com.fennoria.domain.RowType

import twitter4j.Status

internal fun ShowTweetClickMenuPresenter.blockTweetAndSave(blockTargetTweet: Status) {
    val repository = AppCache.getTwBlocksTweetIdsRepository(timelineFragment.tabAccountId)
    repository.add(blockTargetTweet.id)
    repository.save()
    timelineFragment.viewModel.saveToDatabaseForDeleteAction(blockTargetTweet.id.toString(), RowType.STATUS)
}
