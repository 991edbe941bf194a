/*
 * Supplies an EmojiHelper on demand: each call looks it up again in the Koin container reached
 * through the held ComponentCallbacks.
 */
package com.fennoria.pf_legacy_timeline.timeline

import android.content.ComponentCallbacks
import com.fennoria.emoji_api.EmojiHelper
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Koin から EmojiHelper を取得する
class LegacyTimelineFragmentEmojiHelperInjector(private val componentCallbacks:ComponentCallbacks, private val
        qualifier:Qualifier?, private val parameters:(()-> ParametersHolder)?):()-> EmojiHelper {
  /**
   * The qualifier and parameters may be null, and both are passed to Koin's lookup as they are.
   */
  override fun invoke(): EmojiHelper = componentCallbacks.getKoin().get(EmojiHelper::class, qualifier,
          parameters)
}
