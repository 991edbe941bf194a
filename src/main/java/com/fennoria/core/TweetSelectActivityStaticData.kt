package com.fennoria.core

import com.fennoria.db_api.listdata.ListData
import java.util.LinkedList

/**
 * The rows the multi-select screen shows: the timeline fills it (only the tapped tweet selected)
 * right before starting the screen, which flips each row's selected flag.
 */
object TweetSelectActivityStaticData {
    @JvmField
    val sStatusList = LinkedList<ListData>()
}
