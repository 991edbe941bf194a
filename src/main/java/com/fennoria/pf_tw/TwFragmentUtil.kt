package com.fennoria.pf_tw

import com.fennoria.db_api.listdata.ListData
import com.fennoria.pf_core.FragmentUtil
import twitter4j.EntitySupport
import twitter4j.Status

/**
 * The Twitter rows' look-ups of the fragments. The rules themselves stand in pf_core's
 * FragmentUtil, which the other callers share.
 */
object TwFragmentUtil {

    /** The tweet (the original one for a retweet) or the user's latest tweet of a row. */
    fun getEntitySupportFromListData(data: ListData): EntitySupport? {
        return FragmentUtil.getEntitySupportFromListData(data)
    }

    /** The tweet of a tweet row (the original one for a retweet); null for other rows. */
    fun getActualStatusFromListData(listData: ListData?): Status? {
        return FragmentUtil.getActualStatusFromListData(listData)
    }
}
