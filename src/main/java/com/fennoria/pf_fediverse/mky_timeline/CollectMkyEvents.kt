/*
 * Launches two child coroutines in the receiver scope, each collecting one event bus flow for the
 * fragment with its own collector.
 */
package com.fennoria.pf_fediverse.mky_timeline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.collectMkyEvents(fragment: MkyTimelineFragment) {
    // ユーザー単位のミュート状態変更
    // 対象ユーザーのユーザーノートまたは固定ノートを表示中だと非表示にする
    fragment.logger.dd { "userMuteStatusChanged.collect" }
    // Each collect gets its own launch because collect suspends while collecting, so a single
    // coroutine would never reach the emoji flow.
    launch { fragment.eventBus.userMuteStatusChanged.collect(UserMuteStatusCollector(fragment)) }
    // 絵文字更新
    fragment.logger.dd { "newMisskeyEmojisLoadedAt.collect" }
    launch { fragment.eventBus.newMisskeyEmojisLoadedAt.collect(NewMisskeyEmojisCollector(fragment)) }
}
