package com.fennoria.timeline_renderer_impl

import android.app.Activity
import androidx.fragment.app.Fragment
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.Theme
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import com.fennoria.pf_api.PagerFragment
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.util.MyLogger
import java.util.LinkedList

class TimelineAdapterProviderImpl : TimelineAdapterProvider {
    /**
     * Each adapter gets its own renderer over the given list. A fragment that is not a pager page
     * (a dialog's) is drawn for like no fragment.
     */
    override fun createTimelineAdapter(
        context: Activity,
        fragment: Fragment?,
        accountIdWIN: AccountIdWIN,
        statusList: LinkedList<ListData>,
        config: TimelineAdapterConfig,
        logger: MyLogger,
        theme: Theme,
        tweetComplementaryDataFetcher: TweetComplementaryDataFetcher?
    ): TimelineAdapter {
        val renderer = TimelineRenderer(
            context, fragment as? PagerFragment, accountIdWIN, statusList, config, logger, theme, tweetComplementaryDataFetcher
        )
        return TimelineAdapterImpl(renderer)
    }
}
