/*
 * Keeps one Misskey app client secret per server in shared preferences, and registers a new app on
 * the server when none is stored or when registration is forced. loadAppSecretOrRegister is the
 * entry point. It reads the whole stored list, returns a matching secret when allowed, and
 * otherwise calls doRegister, appends the result and rewrites the whole list. The stored form is a
 * single JSON string under "MisskeyClients" that maps each server name to an object with a
 * "secret" field, so the load and save methods must agree on both names.
 */
package com.fennoria.login_fediverse.misskey.repository

import com.fennoria.auth_api.FlavorConstants
import com.fennoria.common.util.PrefUtil
import com.fennoria.core_fediverse.MisskeyServerRegistryInfo
import com.fennoria.core_fediverse.util.Misskey4jUtil
import java.util.ArrayList
import jp.quasatro.util.MyLogger
import misskey4j.api.request.CreateAppRequest
import misskey4j.api.response.CreateAppResponse
import misskey4j.entity.contant.Scope
import misskey4j.entity.share.Response
import org.json.JSONException
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class MkyApplicationRegistryRepository(private val logger: MyLogger) : KoinComponent {
    private val flavorConstants: FlavorConstants by inject()

    //--- アプリ登録
    private fun doRegister(serverName: String): String? {
        val instance = Misskey4jUtil.getMisskeyPublicInstance(serverName)
        // The app name and callback URL come from flavor constants injected through Koin.
        val appName = flavorConstants.misskeyAppName
        val callbackUrl = flavorConstants.misskeyCallbackUrl
        logger.dd {
            "start app registration[$serverName], clientName[$appName], callbackUrl[$callbackUrl]"
        }
        // Registers the app with every permission scope and blocks until the server replies.
        val response: Response<CreateAppResponse> = instance.app().createApp(
            CreateAppRequest.builder()
                .name(appName)
                .description("ZonePane/FennoRia Misskey Client")
                .callbackUrl(callbackUrl)
                .permission(Scope.ALL)
                .build()
        )

        // Only the secret of the created app is returned; nothing else from the response is kept.
        val app = response.get()
        return app.secret
    }

    //---------------------------------------------------------------------------------------

    // serverName: ClientSecret
    private fun loadServerAppsFromPreferences(): ArrayList<MisskeyServerRegistryInfo> {
        // A missing key means nothing was ever saved, so an empty list is returned.
        val apps = PrefUtil.sharedPreferences.getString("MisskeyClients", null)
            ?: return ArrayList()

        val json = try {
            JSONObject(apps)
        } catch (e: JSONException) {
            logger.ee(e)
            // Unparseable JSON is logged and treated as empty, so the next save replaces it
            // entirely.
            return ArrayList()
        }

        val result = ArrayList<MisskeyServerRegistryInfo>()

        // Each top-level key is a server name. An entry whose value is not an object is logged and
        // skipped, and an entry with a missing or empty secret is dropped; for example
        // {"s":{"secret":""}} yields an empty list.
        json.keys().forEach { serverName ->
            try {
                val serverJson = json.getJSONObject(serverName)
                val secret = serverJson.optString("secret", "")
                val info = MisskeyServerRegistryInfo(serverName, secret)
                if (info.clientSecret.isNotEmpty()) {
                    result.add(info)
                }
            } catch (e: JSONException) {
                logger.ee(e)
            }
        }

        return result
    }

    // serverName: ClientSecret
    private fun saveServerAppsToPreferences(list: ArrayList<MisskeyServerRegistryInfo>) {
        val json = JSONObject()
        // Server names become JSON keys, and put replaces an existing key, so a duplicate name
        // keeps only the later entry in list order.
        list.forEach { info ->
            val server = info.serverName
            val clientSecret = info.clientSecret
            try {
                val serverJson = JSONObject()
                serverJson.put("secret", clientSecret)
                json.put(server, serverJson)
            } catch (e: JSONException) {
                logger.ee(e)
            }
        }

        // apply writes to disk in the background, while later reads of the preferences see the new
        // string at once.
        PrefUtil.sharedPreferences.edit().run {
            putString("MisskeyClients", json.toString())
            apply()
        }
    }

    //---------------------------------------------------------------------------------------

    fun loadAppSecretOrRegister(serverName: String, forceRegistration: Boolean): String? {

        val serverApps = loadServerAppsFromPreferences()
        logger.dd { "serverApps in preferences: ${serverApps.size}" }

        // When forceRegistration is true the stored lookup is skipped, so a new app is registered
        // even if a secret already exists.
        @Suppress("CascadeIf")
        if (forceRegistration) {
            // 強制再登録
        } else {
            serverApps.firstOrNull { it.serverName == serverName }?.run {
                // サーバに登録済のアプリ情報が見つかった
                return clientSecret
            }
        }

        // アプリ情報が見つからなかった → 新規登録 → プリファレンスに保存
        logger.dd { "アプリ情報がなかったので新規登録" }
        doRegister(serverName)?.let { clientSecret ->
            val info = MisskeyServerRegistryInfo(serverName, clientSecret)
            // A forced re-registration appends a second entry for the same server; the new one
            // comes last, so it wins when saving.
            serverApps.add(info)
            saveServerAppsToPreferences(serverApps)

            logger.ii("registration saved[$serverName]")

            return info.clientSecret
        }

        // Reached only when doRegister returns a null secret; in that case nothing is saved.
        return null
    }
}
