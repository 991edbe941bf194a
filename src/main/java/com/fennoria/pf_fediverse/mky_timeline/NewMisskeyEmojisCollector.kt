/*
 * Reacts to each emoji-load timestamp from the event bus. It logs how old the event is, then drops
 * the ViewModel's cached emoji map and asks the ViewModel to start its server emoji loader.
 */
package com.fennoria.pf_fediverse.mky_timeline

import kotlinx.coroutines.flow.FlowCollector

class NewMisskeyEmojisCollector(private val fragment: MkyTimelineFragment) :
    FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        // 絵文字が更新されたときの処理
        val elapsed = System.currentTimeMillis() - value
        fragment.logger.dd { "絵文字ピッカーで絵文字が更新された, elapsed[${elapsed}ms]" }
        onNewMisskeyEmojisLoaded()
    }

    private fun onNewMisskeyEmojisLoaded() {
        // Misskey絵文字マップを未初期化状態に戻した上でダウンロードする
        // 絵文字ピッカーでサーバ絵文字が取得された場合に呼び出される
        fragment.viewModel.misskeyCachedEmojiMap = null
        fragment.viewModel.launchMisskeyServerEmojisAndSizesLoaderIfNeed()
    }
}
