/*
 * One account's relation entry. Observers can collect its MutableStateFlow state, and the error
 * reason and instance-side identity fields stay mutable after construction.
 */
package com.fennoria.shared_api

import com.fennoria.domain.TPAccount
import kotlinx.coroutines.flow.MutableStateFlow

data class MultiAccountRelationItem(
    val state: MutableStateFlow<State>,
    var errorReason: String? = null,
    val account: TPAccount,
    var userIdOnInstance: String? = null,
    var userFullAcct: String? = null,
) {
    enum class State {
        Loading,
        Error,
        Loaded1_MutualFollow,
        Loaded2_FollowingOnly,
        Loaded3_FollowedOnly,
        Loaded4_NotFollowing_NotFollowed,
        Loaded5_Myself,
    }
}
