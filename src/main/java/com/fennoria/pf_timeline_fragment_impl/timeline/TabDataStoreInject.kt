/*
 * Looks up a TabDataStore in the component's Koin container on every call, forwarding the optional
 * qualifier and parameters; whether the same instance comes back depends on its Koin definition.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import android.content.ComponentCallbacks
import com.fennoria.db_api.TabDataStore
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class TabDataStoreInject(
        private val thisInject: ComponentCallbacks,
        private val qualifier:Qualifier?,
        private val parameters:ParametersDefinition?
):() -> TabDataStore{
    override fun invoke(): TabDataStore {
        return this.thisInject.getKoin().get(TabDataStore::class, qualifier, parameters)
    }
}
