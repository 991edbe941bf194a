/*
 * Lets a LinkedList of ListData call StatusListUtil's pinned-tweet helpers directly, as extension
 * functions.
 */
package com.fennoria.core_tw.util

import com.fennoria.db_api.listdata.ListData
import java.util.LinkedList

fun LinkedList<ListData>.countExcludePinnedTweet(): Int = StatusListUtil.countStatusExcludePinnedTweet(this)

fun LinkedList<ListData>.hasPinnedTweet(): Boolean = StatusListUtil.hasPinnedTweet(this)
