/*
 * Holds the chart's timestamp in a SavedStateHandle and builds the list of fetch results for it.
 * loadFromIntent must run before loadFromDatabase, because the database query uses the stored
 * timestamp. loadFromDatabase asks the event log store for entries near that timestamp and parses
 * each entry's message into fetch results. The activity reads the results from the plain
 * fetchResults list.
 */
package com.fennoria.network_waterfall_chart

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.fennoria.db_api.EventLogDataStore
import com.fennoria.domain.AutoUpdaterFetchResult
import com.fennoria.domain.EventLog
import com.fennoria.shared_core.util.TabAutoUpdaterUtil
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class NetworkWaterfallChartActivityViewModel(handle: SavedStateHandle) : ViewModel(), KoinComponent {
    /**
     * The delegate resolves lazily on first access, and logger is initialized by then even though
     * it is declared below.
     */
    private val eventLogDataStore : EventLogDataStore by inject { parametersOf(logger) }

    private val logger = MyLogger("[WaterfallChartVM]: ")

    /**
     * Backed by the saved-state key "createdAt" with a default of 0L, so the value is restored
     * after process recreation.
     */
    var createdAt : MutableLiveData<Long> = handle.getLiveData("createdAt", 0L)

    val fetchResults = arrayListOf<AutoUpdaterFetchResult>()

    fun loadFromDatabase() {

        // Only the six fetch outcome types are requested, with and without new posts for each kind
        // of service.
        val eventLogEntityList =
            eventLogDataStore.loadNear(
                createdAt.value!!,
                listOf(
                    EventLog.EventType.NewTweets, EventLog.EventType.NoNewTweets,
                    EventLog.EventType.NewTootsOrNotes, EventLog.EventType.NoNewTootsOrNotes,
                    EventLog.EventType.NewBsPosts, EventLog.EventType.NoNewBsPosts,
                )
            )

        logger.dd {  "events: ${eventLogEntityList.size}" }
        // Each message holds a JSON array of fetch results; results from any earlier load are
        // replaced.
        fetchResults.clear()
        eventLogEntityList.forEach { eventLogEntity ->
            val aufList = TabAutoUpdaterUtil.jsonArrayTextToFetchResults(eventLogEntity.message)
            fetchResults.addAll(aufList)
        }
        logger.dd {  "fetch results: ${fetchResults.size}" }
    }

    fun loadFromIntent(extras: Bundle?) {
        if (extras != null) {
            // A missing key yields 0, which the activity rejects; null extras leave any restored
            // value unchanged.
            createdAt.value = extras.getLong("CREATED_AT", 0)
            logger.dd { "createdAt[${createdAt.value}]" }
        }
    }
}
