/*
 * Looks up one custom emoji by short code in the locally stored emoji list of an account's
 * instance and shows its JSON in a dialog. When the list is missing, fails to parse or has no
 * match, it shows a short toast instead. dumpEmojiJson picks the loader and the JSON layout by
 * service type and scans the entries in order. It hands the first match, indented, to showJson,
 * and reports every outcome through the UI rather than a return value.
 */
package com.fennoria.core.util

import android.content.Context
import android.widget.Toast
import com.fennoria.core.MastodonCustomEmojiLoader
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ServiceType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.R
import com.fennoria.shared_core.repository.MkyEmojisRepository
import jp.quasatro.util.MyLogger
import org.json.JSONArray
import org.json.JSONObject

object SharedEmojiUtil {
    fun dumpEmojiJson(
        context: Context,
        emojiShortCode: String,
        serviceType: ServiceType,
        accountInstanceName: InstanceName,
        logger: MyLogger,
    ) {
        // Only Mastodon and Misskey are handled; any other service type returns silently, with no
        // toast.
        when (serviceType) {
            ServiceType.Mastodon -> {
                try {
                    val mkyEmojisRepository = MastodonCustomEmojiLoader(logger, accountInstanceName)
                    val emojisJsonString = mkyEmojisRepository.store.loadAsString()
                    if (emojisJsonString == null) {
                        Toast.makeText(context, "ローカル絵文字一覧の取得に失敗しました(null)", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // Mastodon's stored list is a top-level array whose entries hold the code
                    // under "shortcode"; the comparison is exact and case-sensitive.
                    val jsonArray = JSONArray(emojisJsonString)
                    (0 until jsonArray.length()).forEach { index ->
                        val e = jsonArray.getJSONObject(index)
                        // getString throws if an entry lacks the key, which ends the whole scan in
                        // the catch block rather than skipping that entry.
                        val shortCode = e.getString("shortcode")
                        if (shortCode == emojiShortCode) {
                            logger.dd("ローカル絵文字: $e")
                            showJson(context, "ローカル絵文字: $emojiShortCode", e.toString(3))
                            // forEach is inline, so this return leaves dumpEmojiJson and skips the
                            // not-found toast below; only the first matching entry is ever shown.
                            return
                        }
                    }
                    Toast.makeText(context, "ローカル絵文字から見つかりませんでした[$emojiShortCode]", Toast.LENGTH_SHORT).show()
                } catch (e: Throwable) {
                    logger.ee(e)
                    Toast.makeText(context, "ローカル絵文字一覧の取得に失敗しました(${e.message})", Toast.LENGTH_SHORT).show()
                }
            }
            ServiceType.Misskey -> {
                try {
                    val mkyEmojisRepository = MkyEmojisRepository(logger, accountInstanceName)
                    val emojisJsonString = mkyEmojisRepository.store.loadAsString()
                    if (emojisJsonString == null) {
                        Toast.makeText(context, "ローカル絵文字一覧の取得に失敗しました(null)", Toast.LENGTH_SHORT).show()
                        return
                    }
                    // Misskey's stored list is an object wrapping the array under "emojis", and
                    // each entry names its code under "name".
                    val jsonObject = JSONObject(emojisJsonString)
                    val jsonArray = jsonObject.getJSONArray("emojis")
                    (0 until jsonArray.length()).forEach { index ->
                        val e = jsonArray.getJSONObject(index)
                        val shortCode = e.getString("name")
                        if (shortCode == emojiShortCode) {
                            logger.dd("ローカル絵文字: $e")
                            showJson(context, "ローカル絵文字: $emojiShortCode", e.toString(3))
                            return
                        }
                    }
                    Toast.makeText(context, "ローカル絵文字から見つかりませんでした[$emojiShortCode]", Toast.LENGTH_SHORT).show()
                } catch (e: Throwable) {
                    logger.ee(e)
                    Toast.makeText(context, "ローカル絵文字一覧の取得に失敗しました(${e.message})", Toast.LENGTH_SHORT).show()
                }
            }
            else -> return
        }
    }

    private fun showJson(context: Context, title: String, jsonString: String) {
        // The message is parsed again as a JSON object and re-indented by three spaces, so
        // jsonString must hold an object; a parse error propagates to the caller's catch.
        createIconAlertDialogBuilderFromIconProvider(context).apply {
            setTitle(title)
            setMessage(JSONObject(jsonString).toString(3))
            setPositiveButton(com.fennoria.shared_core.R.string.common_ok)
        }.show()
    }
}
