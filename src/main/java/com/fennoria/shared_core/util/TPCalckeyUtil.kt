/*
 * Converts an aid-style ID to Calckey form only when the instance info marks a Calckey instance;
 * any other or missing info returns the ID unchanged.
 */
package com.fennoria.shared_core.util

import com.fennoria.domain.InstanceName
import com.fennoria.shared_core.loadMstInstanceInfoFromFile
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Instance
import mastodon4j.api.entity.util.CalckeyCompatUtil

object TPCalckeyUtil {
    /**
     * TP相当で扱う ID を、[instanceName] または [instance] の情報を使い Calckey へ補正する
     */
    fun aidToCalckeyIdIfCalckeyInstance(id: String, instanceName: InstanceName): String {
        // Loads instance info from a file by name and delegates, so a null load keeps the ID as it
        // is.
        return aidToCalckeyIdIfCalckeyInstance(
            id,
            loadMstInstanceInfoFromFile(instanceName, MyLogger("")),
        )
    }

    fun aidToCalckeyIdIfCalckeyInstance(id: String, instance: Instance?): String {
        return if (instance != null && instance.isCalckeyInstance()) {
            CalckeyCompatUtil.aidToCalckeyId(id).toString()
        } else {
            id
        }
    }
}
