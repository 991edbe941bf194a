package com.fennoria.db_api

import com.fennoria.domain.ServiceType

/**
 * One API call as kept in api_call_history. id is the time of the call (epoch ms); count is the
 * number of items the call returned, or -1 when unknown.
 */
data class ApiCallInfo(
    val id: Long,
    val serviceType: ServiceType,
    val apiMethodName: String,
    val elapsedTime: Long,
    val count: Int
)
