package com.fennoria.timeline_renderer_api

import android.app.Activity
import androidx.fragment.app.Fragment
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Theme
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import jp.quasatro.util.MyLogger
import java.util.LinkedList

interface TimelineAdapterProvider {
    /**
     * Creates an adapter that draws statusList with its own renderer. fragment is null where the
     * list is not shown in a timeline fragment (dialogs, previews).
     */
    fun createTimelineAdapter(
        context: Activity,
        fragment: Fragment?,
        accountIdWIN: AccountIdWIN,
        statusList: LinkedList<ListData>,
        config: TimelineAdapterConfig,
        logger: MyLogger,
        theme: Theme,
        tweetComplementaryDataFetcher: TweetComplementaryDataFetcher? = null
    ): TimelineAdapter
}
