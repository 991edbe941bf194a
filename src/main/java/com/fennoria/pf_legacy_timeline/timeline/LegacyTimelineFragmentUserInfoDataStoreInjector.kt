/*
 * Supplies a UserInfoDataStore on demand by asking the Koin container reached through the held
 * ComponentCallbacks.
 */
package com.fennoria.pf_legacy_timeline.timeline

import android.content.ComponentCallbacks
import com.fennoria.db_api.UserInfoDataStore
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

// Koin から UserInfoDataStore を取得する
class LegacyTimelineFragmentUserInfoDataStoreInjector(private val componentCallbacks:ComponentCallbacks, private val
        qualifier:Qualifier?, private val parameters:(()-> ParametersHolder)?):()-> UserInfoDataStore {
  /**
   * Every call repeats the lookup, passing the nullable qualifier and parameters to Koin as given.
   */
  override fun invoke(): UserInfoDataStore = componentCallbacks.getKoin().get(UserInfoDataStore::class, qualifier,
          parameters)
}
