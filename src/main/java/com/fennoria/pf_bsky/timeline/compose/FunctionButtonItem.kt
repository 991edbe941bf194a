/*
 * Draws a function button row of the Bluesky timeline list (BsTimelineFragmentScreen's
 * FunctionButtonListData rows). The Bluesky list holds only the "search more users" button, which
 * goes to the screen listener; other button types draw nothing and are only logged.
 */
package com.fennoria.pf_bsky.timeline.compose

import androidx.compose.runtime.Composable
import com.fennoria.db_api.listdata.FunctionButtonListData
import com.fennoria.domain.Theme
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel
import jp.quasatro.util.MyLog

@Composable
fun FunctionButtonItem(
    data: FunctionButtonListData,
    theme: Theme,
    listener: BsTimelineFragmentViewModel.BsTimelineFragmentScreenListener,
) {
    when (data.functionButtonType) {
        FunctionButtonListData.FunctionButtonType.BS_SEARCH_MORE -> {
            UserSearchLink(theme) { listener.onClickUserSearchMoreButton() }
        }

        else -> {
            MyLog.dd("invalid functionButtonType: ${data.functionButtonType}")
        }
    }
}
