/*
 * Gets the FirebaseAnalyticsCompat wrapper from Koin for use inside TweetPostWorker.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.common.FirebaseAnalyticsCompat
import org.koin.core.component.get

internal fun TweetPostWorker.getFirebaseAnalytics(): FirebaseAnalyticsCompat = get()
