/*
 * Exposes the StatusListUtil checks as LinkedList extensions, and JvmName fixes the class name
 * seen from Java.
 */
@file:JvmName("StatusListUtilKt")

package com.fennoria.core.util

import com.fennoria.db_api.listdata.ListData
import java.util.LinkedList

fun LinkedList<ListData>.hasPinnedTweet(): Boolean {
    return StatusListUtil.hasPinnedTweet(this)
}
fun LinkedList<ListData>.countExcludePinnedTweet(): Int {
    return StatusListUtil.countStatusExcludePinnedTweet(this)
}
