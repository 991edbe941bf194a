/*
 * Keeps the OAuth client id and secret that each Mastodon instance issued to this app, stored in
 * shared preferences under "MastodonClients" as one JSON object keyed by instance name.
 * loadClientIdSecretFromPreferencesOrRegister reads that map, and on a miss registers the app with
 * the instance and writes the whole map back. removeInstance reads, filters and rewrites the map
 * in the same way. Each write replaces the stored JSON, so every change follows a load, modify and
 * save order.
 */
package com.fennoria.login_mastodon.ui

import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.util.PrefUtil
import com.fennoria.mst_core.MstInstanceClientRegistryInfo
import com.fennoria.mst_core.MstUtil
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Mastodon4jUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import mastodon4j.api.Scope
import mastodon4j.api.entity.auth.AppRegistration
import mastodon4j.api.exception.MastodonException
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MstInstanceClientRegistryRepository(
    private val logger: MyLogger,
) : KoinComponent {

    /**
     * Resolved lazily through Koin; it supplies the app name and callback URL used for
     * registration.
     */
    private val flavorConstants: FlavorConstants by inject()

    private fun loadInstancesFromPreferences(): ArrayList<MstInstanceClientRegistryInfo> {
        val jsonString = PrefUtil.getSharedPreferences().getString("MastodonClients", null)
        if (jsonString == null) {
            // 未登録
            return ArrayList()
        }

        val json: JSONObject
        try {
            // Malformed stored text is logged and treated as empty, so the next registration saves
            // a map that holds only the new instance.
            json = JSONObject(jsonString)
        } catch (e: JSONException) {
            logger.ee(e)
            return ArrayList()
        }

        val list = ArrayList<MstInstanceClientRegistryInfo>()
        for (instanceName in json.keys()) {
            try {
                val obj = json.getJSONObject(instanceName)
                val info = MstInstanceClientRegistryInfo()
                info.instanceName = instanceName
                info.clientId = obj.optString("id", "")
                info.clientSecret = obj.optString("secret", "")
                // optString defaults to "", so an entry missing either field is dropped;
                // {"x":{"id":"a"}} yields an empty list.
                if (info.clientId?.isNotEmpty() == true && info.clientSecret?.isNotEmpty() == true) {
                    list.add(info)
                }
            } catch (e: JSONException) {
                // Only the key whose value is not a JSON object is skipped; the other instances
                // still load.
                logger.ee(e)
            }

        }
        return list
    }

    // 保存（全置き換え）
    private fun saveInstancesToPreferences(instances: ArrayList<MstInstanceClientRegistryInfo>) {
        //  取得ずみ保存
        val json = JSONObject()
        for (info in instances) {
            try {
                val obj = JSONObject()
                obj.put("id", info.clientId)
                obj.put("secret", info.clientSecret)
                // put replaces an existing key, so if instance names repeat, the last entry in the
                // list wins.
                json.put(info.instanceName, obj)
            } catch (e: JSONException) {
                logger.ee(e)
            }

        }

        val editor = PrefUtil.getSharedPreferences().edit()
        editor.putString("MastodonClients", json.toString())
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    // すべて削除
    fun clearInstances() {
        TPConfig.clearMastodonClientsCache()
    }

    @Throws(MastodonException::class)
    fun loadClientIdSecretFromPreferencesOrRegister(instanceName: String): MstInstanceClientRegistryInfo {

        val instances = loadInstancesFromPreferences()
        logger.dd("instances in preferences: " + instances.size)

        var info: MstInstanceClientRegistryInfo? = null
        // There is no break, so the last match wins; keys in a JSON object are unique, so at most
        // one entry matches.
        for (i in instances) {
            if (i.instanceName == instanceName) {
                info = i
            }
        }
        // Loaded entries always have non-empty values, so in practice this branch runs when the
        // instance has no stored entry.
        if (info == null || info.clientId == null || info.clientSecret == null) {

            val instanceClientRegistryInfo = MstInstanceClientRegistryInfo()
            instanceClientRegistryInfo.instanceName = instanceName

            val clientName = flavorConstants.mastodonAppName
            val callbackUrlToReceiveAuthorization = flavorConstants.mastodonCallbackUrl

            // アプリ登録してclientIDとclient secretを取得する
            logger.dd("start app registration[$instanceName], clientName[$clientName], callbackUrl[$callbackUrlToReceiveAuthorization]")

            val client = Mastodon4jUtil.getMastodonPublicClient(instanceName)
            val app: AppRegistration
            try {
                logger.dd(" createApp start: clientName[$clientName]")
                // The client name is URL-encoded, full scope is requested, and execute runs the
                // call synchronously.
                app = client.apps.createApp(
                    StringUtil.urlEncodeNN(clientName),
                    callbackUrlToReceiveAuthorization,
                    Scope(Scope.Name.ALL),
                    "https://website.example"
                ).execute()
                logger.dd(" createApp done")
            } catch (e: MastodonException) {
                MstUtil.ee(e)
                // The exception is logged and rethrown, so nothing is saved when registration
                // fails.
                throw e
            }
            instanceClientRegistryInfo.clientId = app.clientId
            instanceClientRegistryInfo.clientSecret = app.clientSecret

            // The new entry is appended to the freshly loaded list, so the full rewrite keeps
            // every other instance.
            instances.add(instanceClientRegistryInfo)
            saveInstancesToPreferences(instances)

            logger.ii("registration saved[$instanceName][" + instanceClientRegistryInfo.clientId + "]")
            info = instanceClientRegistryInfo
        }

        return info
    }

    fun removeInstance(targetInstanceName: String): Boolean {
        val instances = loadInstancesFromPreferences()
        logger.ii("instances in preferences: " + instances.joinToString("\n"))

        // removeAll reports whether anything matched, and storage is rewritten only in that case.
        val removed = instances.removeAll { it.instanceName == targetInstanceName }
        logger.ii("removed[$removed]: Remaining instances: " + instances.joinToString("\n"))

        if (removed) {
            saveInstancesToPreferences(instances)
        }

        return removed
    }
}
