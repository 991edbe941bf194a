/*
 * Fetches an API key for a cloud translation provider. It picks the key-server query by provider
 * type and downloads an encrypted string, following redirects. It then decrypts the string with
 * CryptUtil and returns the "key" field of the resulting JSON.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline.inline_translation

import android.content.Context
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.shared_core.CryptUtil
import com.fennoria.shared_core.asMainOkHttpClientProvider
import java.io.IOException
import jp.quasatro.util.TkUtil
import twitter4j.JSONObject

class CloudTranslationAPIKeyProvider {
    fun requestApiKey(context: Context, type: CloudTranslationProviderType): String {
        // Any type other than DeepL uses the Google query.
        val url = when (type) {
            CloudTranslationProviderType.DeepL -> {
                // DeepL
                "https://keyserver.example/api/provide_cloud_translation_api_key.php?type=d"
            }

            else -> {
                // Google
                "https://keyserver.example/api/provide_cloud_translation_api_key.php?type=g"
            }
        }
        val client = context.asMainOkHttpClientProvider().provideOkHttpClient
        // A null download result becomes an IOException, which DeepLCloudTranslationDelegate
        // catches and shows as its failure message.
        val onlyEncoded = TkUtil.downloadStringWithRedirect(
            client,
            url
        ) ?: throw IOException("key download error")

        // 暗号化された情報をデコードする
        val clearTextJson = CryptUtil.decrypt(onlyEncoded, "<decrypt-key>")
        val clearJSON = JSONObject(clearTextJson)
        return clearJSON.getString("key")
    }
}
