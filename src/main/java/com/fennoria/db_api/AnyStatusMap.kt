/*
 * Groups eleven read-only maps of loaded objects, one per kind of record, keyed by Long for
 * statusMap and tweetWrapMap and by String otherwise. Every map defaults to empty, so callers pass
 * only the kinds they filled.
 */
package com.fennoria.db_api

class AnyStatusMap(
    val statusMap: Map<Long, Any> = emptyMap(),
    val bsStatusMap: Map<String, Any> = emptyMap(),
    val bsNotificationMap: Map<String, Any> = emptyMap(),
    val mstStatusMap: Map<String, Any> = emptyMap(),
    val mstNotificationMap: Map<String, Any> = emptyMap(),
    val mstConversationMap: Map<String, Any> = emptyMap(),
    val mkyNoteMap: Map<String, Any> = emptyMap(),
    val mkyFavoriteMap: Map<String, Any> = emptyMap(),
    val mkyUserReactionMap: Map<String, Any> = emptyMap(),
    val mkyNotificationMap: Map<String, Any> = emptyMap(),
    val tweetWrapMap: Map<Long, Any> = emptyMap()

)
