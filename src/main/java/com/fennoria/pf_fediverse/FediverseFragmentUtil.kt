/*
 * Replaces, in a timeline's items, each MST_STATUS entry whose id matches the given status's id
 * with a new MstStatusListData holding that status.
 */
package com.fennoria.pf_fediverse

import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.pf_core.TimelineViewModel
import mastodon4j.api.entity.Status

object FediverseFragmentUtil {
    fun replaceMstStatus(
            viewModel: TimelineViewModel,
            status: Status?
    ) {
        viewModel.replaceItemOf(
                {
                    // With a null status this compares the id with null.
                    it.type == ListData.Type.MST_STATUS && it.id == status?.id
                },
                { old ->
                    MstStatusListData(DataId(old.id), status)
                }
        )
    }
}
