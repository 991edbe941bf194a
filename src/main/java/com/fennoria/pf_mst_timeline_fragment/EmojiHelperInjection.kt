/*
 * Resolves an EmojiHelper on demand from the Koin scope of the given component, passing the
 * optional qualifier and parameter producer through unchanged.
 */
package com.fennoria.pf_mst_timeline_fragment

import android.content.ComponentCallbacks
import com.fennoria.emoji_api.EmojiHelper
import kotlin.jvm.functions.Function0
import org.koin.android.ext.android.getKoinScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class EmojiHelperInjection(private val thisInject: ComponentCallbacks, private val qualifier: Qualifier?, private val parameters: Function0<ParametersHolder>?)
    : Function0<EmojiHelper> {
    override fun invoke(): EmojiHelper {
        // Every call does a fresh scope lookup, so whether the same instance comes back depends on
        // the Koin definition.
        return thisInject.getKoinScope().get(EmojiHelper::class, qualifier, parameters)
    }
}
