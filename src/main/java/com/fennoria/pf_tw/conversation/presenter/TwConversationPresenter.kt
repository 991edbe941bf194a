package com.fennoria.pf_tw.conversation.presenter

import com.fennoria.core_tw.listdata.PagingListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.pf_tw.conversation.TwConversationTimelineFragment
import twitter4j.Paging
import twitter4j.Status
import twitter4j.cursor

/**
 * Puts a fetched page of a conversation into the conversation tab's list.
 */
class TwConversationPresenter(private val f: TwConversationTimelineFragment) {
    private val logger = f.logger

    /**
     * The tweets not yet listed go in thread order (oldest first), the replies indented; a pager
     * row follows when there is a next page, then the spacer. A null page (failed fetch) only
     * ends the pagers' loading.
     */
    fun reflectStatusToList(dataList: List<Status>?, targetStatusId: Long, nextCursor: String?) {
        val viewModel = f.viewModel
        if (dataList == null) {
            viewModel.setAllPagerObjectsNotLoading(com.fennoria.db_api.listdata.ListData.Type.TW_PAGER)
            viewModel.notifyListDataChanged()
            return
        }
        val operator = viewModel.statusListOperator
        operator.removeLastDummySpacerAndPager()

        var added = 0
        for (status in dataList.sortedBy { it.id }) {
            if (viewModel.mLoadedIdSet.contains(status.id.toString())) {
                continue
            }
            val data = StatusListData(status.id, status)
            // the tweet the tab is about and the ones before it stand at the left, the replies indented
            if (status.id > targetStatusId && status.inReplyToStatusId != -1L) {
                data.indentLevel = 1
            }
            // in id order among the tweets listed
            val position = viewModel.mStatusList.indexOfFirst { it is StatusListData && it.idAsLong > status.id }
                .let { if (it == -1) viewModel.statusListSize else it }
            operator.add(position, data)
            added++
        }
        logger.dd { "added[$added], size[${viewModel.statusListSize}], next[$nextCursor]" }

        if (nextCursor != null) {
            operator.add(PagingListData(Paging().apply { cursor = nextCursor }))
        }
        operator.addDummySpacer(f.mainActivityViewModel.dummySpacerRatio)
        viewModel.notifyListDataChanged()
    }

    /**
     * The fetch's error message (or the common failure text) as a toast; with the list empty it
     * also says the conversation could not be read.
     */
    fun showErrorMessage(isToastOnly: Boolean, errorMessage: String?) {
        val message = errorMessage ?: f.getString(com.fennoria.public_resource.R.string.common_failed_message)
        logger.ww("error[$message], toastOnly[$isToastOnly]")
        f.pagerFragmentViewModel.showSnackbarOrToast(message)
    }
}
