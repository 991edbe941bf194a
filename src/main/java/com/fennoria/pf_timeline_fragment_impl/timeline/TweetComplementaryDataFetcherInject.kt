/*
 * Looks up a TweetComplementaryDataFetcher in the component's Koin container on every call,
 * forwarding the optional qualifier and parameters; Koin's get throws when no matching definition
 * is registered for that type.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import android.content.ComponentCallbacks
import com.fennoria.main_usecase_api.TweetComplementaryDataFetcher
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TweetComplementaryDataFetcherInject(
        private val thisInject: ComponentCallbacks,
        private val qualifier:Qualifier?,
        private val parameters:ParametersDefinition?
):() -> TweetComplementaryDataFetcher{
    override fun invoke(): TweetComplementaryDataFetcher {
        return this.thisInject.getKoin().get(TweetComplementaryDataFetcher::class, qualifier, parameters)
    }
}
