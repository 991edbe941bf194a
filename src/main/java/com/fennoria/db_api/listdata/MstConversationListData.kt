/*
 * Holds a Mastodon conversation as MST_CONVERSATION list data by DataId. A conversation given at
 * construction is stored in DBCache, and the conversation getter serves from that cache, falling
 * back to RawDataRepository on a miss.
 */
package com.fennoria.db_api.listdata

import com.fennoria.db_api.DBCache
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.model.DataId
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Conversation
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class MstConversationListData(
    id: DataId,
    conversation: Conversation?,
) : ListData(Type.MST_CONVERSATION, id), KoinComponent {

    internal val logger: MyLogger by lazy { MyLogger("[MstStatusListData]: ") }

    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }

    init {
        if (conversation != null) {
            // ↑実体あり
            DBCache.sMstConversationCache.put(this.id, conversation)
        }
    }

    /**
     * Takes the DataId from the conversation's own id and caches the conversation.
     */
    constructor(conversation: Conversation) : this(DataId(conversation.id), conversation)

    val conversation: Conversation?
        get() = DBCache.sMstConversationCache[id]
            ?: run {
                logger.dd("load from db[$id], caller: ${MyLog.callerMethodName}")
                rawDataRepository.loadMstConversation(id)
            }

    override fun toString(): String {
        // Goes through the getter, so printing an uncached item triggers a repository load.
        return "MstConversationListData(id=${conversation?.id})"
    }
}
