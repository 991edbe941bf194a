/*
 * Resolves an EmojiHelper from Koin each time it is invoked. It uses the component's own scope
 * when it is a KoinScopeComponent and the root scope otherwise.
 */
package com.fennoria.pf_fediverse.mky_profile

import com.fennoria.emoji_api.EmojiHelper
import kotlin.jvm.functions.Function0
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

class EmojiHelperGetter(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?
) : Function0<EmojiHelper> {
    override fun invoke(): EmojiHelper {
        val lScope: Scope = if (this.thisInject is KoinScopeComponent) {
            this.thisInject.scope
        } else {
            this.thisInject.getKoin().scopeRegistry.rootScope
        }
        // The qualifier and the parameters producer are passed to Koin as given, so either may be
        // null.
        return lScope.get<EmojiHelper>(EmojiHelper::class, this.qualifier, this.parameters)
    }
}
