/*
 * Gets the EventBus from Koin for use inside TweetPostWorker.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.shared_core.EventBus
import org.koin.core.component.get

internal fun TweetPostWorker.getEventBus(): EventBus = get()
