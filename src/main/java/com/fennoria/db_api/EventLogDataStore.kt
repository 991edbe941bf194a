package com.fennoria.db_api

import com.fennoria.domain.EventLog

/**
 * The event log table (posts, updates, errors... shown in the event log screen).
 */
interface EventLogDataStore {

    fun add(newEvent: EventLog)

    fun delete(id: Long)

    /**
     * Returns the number of records deleted.
     */
    fun deleteOldRecords(): Int

    fun getCount(): Int

    fun load(limit: Int, offset: Int, hiddenTypes: Set<EventLog.EventType>): Array<EventLog>

    /**
     * Events of the given types around centerTime.
     */
    fun loadNear(centerTime: Long, types: List<EventLog.EventType>): Array<EventLog>
}
