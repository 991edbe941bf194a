/*
 * Downloads an encrypted string for the chosen cloud translation service, decrypts it with
 * CryptUtil and returns the "key" field of the resulting JSON. DeepL uses its own request
 * parameter, and every other provider type, including Google and All, shares the other one.
 */
package com.fennoria.pf_legacy_timeline.timeline.inline_translation

import android.content.Context
import com.fennoria.domain.CloudTranslationProviderType
import com.fennoria.shared_core.CryptUtil
import com.fennoria.shared_core.asMainOkHttpClientProvider
import jp.quasatro.util.TkUtil
import org.json.JSONObject
import java.io.IOException

class CloudTranslationAPIKeyProvider {
    fun requestApiKey(context: Context, type: CloudTranslationProviderType): String {
        val requestUrl = when (type) {
            CloudTranslationProviderType.DeepL ->
                "https://keys.example/api/provide_cloud_translation_api_key.php?type=d"
            else ->
                "https://keys.example/api/provide_cloud_translation_api_key.php?type=g"
        }
        val httpClient = context.asMainOkHttpClientProvider().provideOkHttpClient
        // A null download becomes an IOException, and a missing "key" field makes getString throw
        // JSONException, so callers either get a key or an exception.
        val value =
            TkUtil.downloadStringWithRedirect(httpClient, requestUrl)
                ?: throw IOException("key download error")

        // 暗号文を復号化
        val encryptedKey = value

        val decrypted = CryptUtil.decrypt(encryptedKey, "CRYPT_PASSWORD_PLACEHOLDER")
        val jsonObject = JSONObject(decrypted)
        return jsonObject.getString("key")
    }
}
