/*
 * Looks up a UserInfoDataStore in the component's Koin container on every call, forwarding the
 * optional qualifier and parameters; whether the same instance comes back depends on its Koin
 * definition.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline

import android.content.ComponentCallbacks
import com.fennoria.db_api.UserInfoDataStore
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class UserInfoDataStoreInject(
        private val thisInject: ComponentCallbacks,
        private val qualifier:Qualifier?,
        private val parameters:ParametersDefinition?
):() -> UserInfoDataStore{
    override fun invoke(): UserInfoDataStore {
        return this.thisInject.getKoin().get(UserInfoDataStore::class, qualifier, parameters)
    }
}
