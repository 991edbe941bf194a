/*
 * Keeps per-instance Mastodon OAuth client credentials in shared preferences and registers a new
 * app with an instance when none are stored. The whole set is one JSON string under the
 * "MastodonClients" key: an object that maps each instance name to an object with "id" and
 * "secret". Every public method reloads that string, edits the list in memory and rewrites it
 * whole. loadClientIdSecretFromPreferencesOrRegister calls the instance's apps API only on a miss,
 * then appends and saves the result. removeInstance deletes matching entries and saves only when
 * something changed.
 */
package com.fennoria.login_fediverse.mastodon.repository

import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.util.PrefUtil
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.mst_core.MstInstanceClientRegistryInfo
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.shared_core.TPConfig

import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil

import mastodon4j.api.Scope
import mastodon4j.api.entity.auth.AppRegistration
import mastodon4j.api.exception.MastodonException

import org.json.JSONException
import org.json.JSONObject

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Needs a running Koin context, because FlavorConstants is injected rather than passed in.
 */
class MstInstanceClientRegistryRepository(private val logger: MyLogger) : KoinComponent {
    /**
     * Resolved lazily through Koin on first use, which happens only on the registration path.
     */
    private val flavorConstants: FlavorConstants by inject()

    /**
     * Returns the stored credentials for instanceName, registering the app first if none are
     * stored; both branches assign info, so the result is not null in practice, and a failed
     * registration throws MastodonException after logging.
     */
    @Throws(MastodonException::class)
    fun loadClientIdSecretFromPreferencesOrRegister(instanceName: String): MstInstanceClientRegistryInfo? {
        // SharedPreferencesから読み込み
        var instances = loadInstancesFromPreferences()
        logger.dd { "instances in preferences: ${instances.size}" }
        var info = instances.find { it.instanceName == instanceName }

        // 登録済みでなければ登録
        if (info?.clientId == null || info.clientSecret == null) {
            info = MstInstanceClientRegistryInfo().also {
                it.instanceName = instanceName
            }

            // 初回利用であるのでアプリ名などを登録する
            val clientName = flavorConstants.mastodonAppName
            val redirectUris = flavorConstants.mastodonCallbackUrl
            val website = "https://app.example"
            logger.dd { "start app registration[$instanceName], clientName[$clientName], callbackUrl[$redirectUris]" }
            val mastodonClient = Mastodon4jUtil.getMastodonPublicClient(instanceName)
            val appRegistration: AppRegistration = try {
                // Requests the full scope set for the registered app.
                val scope = Scope(Scope.Name.ALL)
                logger.dd { " createApp start: clientName[$clientName]" }
                mastodonClient.apps.createApp(StringUtil.urlEncodeNN(clientName), redirectUris, scope, website).executeAndGetValue()
                    .also {
                        logger.dd { " createApp done" }
                    }
            } catch (e: MastodonException) {
                // Logs through MstUtil and rethrows, so the caller still sees the failure and
                // nothing is saved.
                MstUtil.ee(e)
                throw e
            }
            info.clientId = appRegistration.clientId
            info.clientSecret = appRegistration.clientSecret

            // 保存しておく
            instances.add(info)
            // The rewrite also drops from storage any entry the loader skipped as incomplete or
            // malformed.
            saveInstancesToPreferences(instances)
            logger.ii("registration saved[$instanceName][${info.clientId}]")
        }
        return info
    }

    /**
     * Only clears the client cache held by TPConfig; the registrations saved in preferences stay.
     */
    fun clearInstances() {
        TPConfig.clearMastodonClientsCache()
    }

    fun removeInstance(targetInstanceName: String): Boolean {
        val instances = loadInstancesFromPreferences()
        logger.ii("instances in preferences: ${instances.joinToString("\n")}")

        // True if at least one entry had this name.
        val removed = instances.removeAll { it.instanceName == targetInstanceName }

        logger.ii(
            "removed[$removed]: Remaining instances: ${instances.joinToString(
                "\n"
            )}"
        )
        // Skips the write when nothing matched, leaving the stored string untouched.
        if (removed) {
            saveInstancesToPreferences(instances)
        }
        return removed
    }

    private fun loadInstancesFromPreferences(): ArrayList<MstInstanceClientRegistryInfo> {
        // A missing key yields an empty list, and malformed JSON is logged and also yields an
        // empty list.
        val json = PrefUtil.sharedPreferences.getString("MastodonClients", null) ?: return ArrayList()
        var jsonObject: JSONObject
        try {
            jsonObject = JSONObject(json)
        } catch (e: JSONException) {
            logger.ee(e)
            return ArrayList()
        }
        val result = ArrayList<MstInstanceClientRegistryInfo>()
        for (instanceName in jsonObject.keys()) {
            try {
                val e = jsonObject.getJSONObject(instanceName)
                val info = MstInstanceClientRegistryInfo().also {
                    it.instanceName = instanceName
                    // optString with an empty default turns a missing field into an empty string,
                    // which the check below then rejects.
                    it.clientId = e.optString("id", "")
                    it.clientSecret = e.optString("secret", "")
                }
                if (!info.clientId.isNullOrEmpty() && !info.clientSecret.isNullOrEmpty()) {
                    result.add(info)
                }
            } catch (e: JSONException) {
                logger.ee(e)
            }
        }
        return result
    }

    private fun saveInstancesToPreferences(instances: ArrayList<MstInstanceClientRegistryInfo>) {
        val root = JSONObject()
        // Destructures each info into name, id and secret by component order, producing the same
        // shape the loader reads.
        for ((instanceName, clientId, clientSecret) in instances) {
            try {
                val e = JSONObject()
                e.put("id", clientId)
                e.put("secret", clientSecret)
                root.put(instanceName, e)
            } catch (e: JSONException) {
                logger.ee(e)
            }
        }
        val editor = PrefUtil.sharedPreferences.edit()
        editor.putString("MastodonClients", root.toString())
        // apply commits to the in-memory preferences at once and writes to disk asynchronously.
        editor.apply()
    }
}
