/*
 * Looks up a MessageDataStore in the component's Koin container each time it is invoked, passing
 * the optional qualifier and parameters through; whether the same instance returns depends on its
 * Koin definition.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import android.content.ComponentCallbacks
import com.fennoria.db_api.MessageDataStore
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MessageDataStoreInject(
        private val thisInject: ComponentCallbacks,
        private val qualifier:Qualifier?,
        private val parameters:ParametersDefinition?
):() -> MessageDataStore{
    override fun invoke(): MessageDataStore {
        return this.thisInject.getKoin().get(MessageDataStore::class, qualifier, parameters)
    }
}
