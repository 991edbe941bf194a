/*
 * Posts a StatusUpdate through the v1 API and returns the created Status.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.core_tw.util.getV1
import twitter4j.Status
import twitter4j.StatusUpdate
import twitter4j.Twitter

internal fun updateStatusV1(twitter: Twitter, update: StatusUpdate): Status =
    twitter.getV1().updateStatus(update)
