/*
 * Persists one draft list per DraftType as JSON text in shared preferences, under a key chosen
 * from the type at construction. load and save always move the whole list at once.
 */
package com.fennoria.publish_common.draft

import android.content.SharedPreferences

import androidx.core.content.edit

import com.fennoria.common.util.PrefUtil

import jp.quasatro.util.MyLog

import org.json.JSONException

abstract class DraftRepository(draftType: DraftType) {
    companion object {
        const val PREF_KEY_TWEET_DRAFTS = "TweetDraftsJsonArray"
        const val PREF_KEY_TOOT_DRAFTS = "TootDraftsJsonArray"
        const val PREF_KEY_NOTE_DRAFTS = "NoteDraftsJsonArray"
        const val PREF_KEY_TAIITSU_DRAFTS = "TaiitsuDraftsJsonArray"
        const val PREF_KEY_BLUESKY_POST_DRAFTS = "BlueskyPostDraftsJsonArray"
        const val PREF_KEY_MESSAGE_DRAFTS = "MessageDraftsJsonArray"
    }

    private val pref: SharedPreferences = PrefUtil.sharedPreferences

    private val prefKey = when (draftType) {
        DraftType.Tweet -> PREF_KEY_TWEET_DRAFTS
        DraftType.Toot -> PREF_KEY_TOOT_DRAFTS
        DraftType.Note -> PREF_KEY_NOTE_DRAFTS
        DraftType.Taiitsu -> PREF_KEY_TAIITSU_DRAFTS
        DraftType.BlueskyPost -> PREF_KEY_BLUESKY_POST_DRAFTS
        DraftType.Message -> PREF_KEY_MESSAGE_DRAFTS
    }

    fun load(): Drafts {
        // A missing key and text that fails to parse as JSON both yield an empty list; the parse
        // error is only logged.
        val jsonText = pref.getString(prefKey, null)
        if (jsonText != null) {
            try {
                return Drafts(jsonText)
            } catch (e: JSONException) {
                MyLog.e(e)
            }
        }
        return Drafts()
    }

    fun save(drafts: Drafts) {
        val jsonText = drafts.toJsonText()
        // androidx edit applies asynchronously by default, overwriting the whole stored list.
        pref.edit {
            putString(prefKey, jsonText)
        }
    }
}
