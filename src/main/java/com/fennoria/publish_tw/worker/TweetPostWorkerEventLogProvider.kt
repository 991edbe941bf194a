/*
 * Gets the EventLogDataStore from Koin for use inside TweetPostWorker.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.db_api.EventLogDataStore
import org.koin.core.component.get

internal fun TweetPostWorker.getEventLogDataStore(): EventLogDataStore = get()
