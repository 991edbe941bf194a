/*
 * Holds one account's relationship lookup for a dialog. Only state is observable; the other fields
 * are plain vars whose changes reach no collector.
 */
package com.fennoria.core_compose.account_relationship_dialog

import com.fennoria.domain.TPAccount

import kotlinx.coroutines.flow.MutableStateFlow

data class MultiAccountRelationItem (
    val state: MutableStateFlow<State>,
    var errorReason: String? = null,
    val account: TPAccount,
    var userIdOnInstance: String? = null,
    var userFullAcct: String? = null
    ) {
    /**
     * Loading and Error come before the five Loaded states.
     */
    enum class State {
        Loading,
        Error,
        Loaded1_MutualFollow,        // お互いフォロー、相互フォロー
        Loaded2_FollowingOnly,       // フォローのみしている状態
        Loaded3_FollowedOnly,        // フォローされているだけの状態
        Loaded4_NotFollowing_NotFollowed,        // お互いフォローしていない
        Loaded5_Myself,              // 自身
    }
}
