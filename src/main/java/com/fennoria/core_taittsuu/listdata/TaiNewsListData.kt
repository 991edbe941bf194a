/*
 * Wraps a TaiNews as a TAI_NEWS list row whose DataId is built from the news id.
 */
package com.fennoria.core_taittsuu.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId

import jp.quasatro.util.MyLogger

import brisatro.entity.TaiNews

class TaiNewsListData(
    var news: TaiNews
) : ListData(Type.TAI_NEWS, DataId(news.id)) {
    private val logger by lazy { MyLogger("[TaiNewsListData]: ") }
    /**
     * idAsLong is fixed at 0 rather than taken from the news.
     */
    override val idAsLong: Long
        get() = 0

    override fun toString(): String {
        return "TaiNewsListData(id=$id)"
    }
}
