/*
 * The newer name of ScrollPosAfterAcquiredTweet: where the list scrolls after new posts arrive.
 */
package com.fennoria.domain

typealias ScrollPosAfterFetch = ScrollPosAfterAcquiredTweet
