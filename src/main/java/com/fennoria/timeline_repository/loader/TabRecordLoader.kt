package com.fennoria.timeline_repository.loader

import com.fennoria.db_api.TabDataStore
import com.fennoria.db_api.model.TabRecord
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabId
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Reads a tab's stored records, as the screens and the auto updater load them before a fetch.
 */
class TabRecordLoader(private val logger: MyLogger) : KoinComponent {

    private val tabDataStore: TabDataStore by inject { parametersOf(logger) }

    /**
     * At most the saved-record count of the setting (the home timelines have their own), in the
     * order they were saved for panes that keep their order, else newest (highest did) first.
     */
    fun loadTabRecords(paneInfo: PaneInfo, tabId: TabId): ArrayList<TabRecord> {
        val limit = if (paneInfo.type.isHomeTimeline) {
            TPConfig.saveRecordCountForTimeline.value
        } else {
            TPConfig.saveRecordCountWithoutTimeline.value
        }
        logger.dd { "tabId[$tabId], keepOrder[${paneInfo.isKeepOrder}], limit[$limit]" }
        return if (paneInfo.isKeepOrder) {
            tabDataStore.getTabRecordListOrderByInsertedOrder(tabId, limit)
        } else {
            tabDataStore.getTabRecordListOrderByDidDesc(tabId, limit)
        }
    }
}
