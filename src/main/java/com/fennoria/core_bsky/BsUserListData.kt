/*
 * Wraps a Bluesky profile as a list entry keyed by its did and stores the profile in
 * BlueskyDBCache.sDidToUserCache under that id.
 */
package com.fennoria.core_bsky

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.model.DataId
import com.fennoria.domain_bsky.BlueskyDBCache
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileView

class BsUserListData : ListData {

    constructor(user: ActorDefsProfileView) : super(Type.BS_USER, DataId(user.did)) {
        BlueskyDBCache.sDidToUserCache.put(id, user)
    }

    /**
     * With a null view, only the id is set and the cache is left as it is.
     */
    constructor(id: DataId, view: ActorDefsProfileView?) : super(Type.BS_USER, id) {
        if (view != null) {
            BlueskyDBCache.sDidToUserCache.put(this.id, view)
        }
    }

    override val idAsLong: Long
        get() = 0 // Bluesky では user にはIDによるアクセスないのでid不定値を返す

    override fun toString(): String {
        return "BsUserListData(id=$id)"
    }
}
