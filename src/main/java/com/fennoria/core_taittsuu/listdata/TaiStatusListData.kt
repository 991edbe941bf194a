/*
 * Wraps a TaiStatus as a TAI_STATUS list row whose DataId comes from the status id.
 */
package com.fennoria.core_taittsuu.listdata

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId

import jp.quasatro.util.MyLogger

import brisatro.entity.TaiStatus

/**
 * ステータスリストデータ
 */
class TaiStatusListData(
    var status: TaiStatus
) : ListData(Type.TAI_STATUS, DataId(status.id)) {
    private val logger by lazy { MyLogger("[TaiStatusListData]: ") }
    /**
     * idAsLong is 0 for every status; the status id lives only in the DataId.
     */
    override val idAsLong: Long
        get() = 0

    override fun toString(): String {
        return "TaiStatusListData(id=$id)"
    }
}
