package com.fennoria.db_api.model

import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.TPEmoji
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

/**
 * One row of fediverse_user_info: a user seen (followed, mentioned...) by the account
 * accountIdWIN. fullAcct is "user@host"; emojis are stored as a JSON array text.
 */
data class FediverseUserInfo(
    val accountIdWIN: AccountIdWIN,
    val fullAcct: String,
    val userId: String,
    val name: String,
    val emojis: List<TPEmoji>,
    val profileUrl: String?,
    val lastMentionedAt: Long,
    val createdAt: Long,
    val updatedAt: Long,
) {
    val emojisAsJsonArrayText: String
        get() = Gson().toJson(emojis)

    fun toTPUserInfo(): TPUserInfo {
        return TPUserInfo().also {
            it.userId = userId
            it.fullAcct = fullAcct
            it.name = name
            it.emojis = emojis
            it.profileUrl = profileUrl
            it.lastMentionedAt = lastMentionedAt
            it.createdAt = createdAt
            it.updatedAt = updatedAt
        }
    }

    companion object {
        /**
         * A null, empty or broken text gives an empty list.
         */
        fun createEmojisFromJsonArrayText(text: String?): List<TPEmoji> {
            if (text.isNullOrEmpty()) return emptyList()
            return try {
                Gson().fromJson<List<TPEmoji>>(text, object : TypeToken<List<TPEmoji>>() {}.type) ?: emptyList()
            } catch (e: JsonParseException) {
                emptyList()
            }
        }
    }
}
