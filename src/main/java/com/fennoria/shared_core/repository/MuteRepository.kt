package com.fennoria.shared_core.repository

import android.content.SharedPreferences
import com.fennoria.domain.MuteConfig
import jp.quasatro.util.MyLog
import org.json.JSONArray
import org.json.JSONException

/**
 * Moves the mute lists (MuteConfig: words, users as "@name", apps) to and from the preferences,
 * each as a JSON array of strings.
 */
class MuteRepository private constructor() {

    /**
     * A missing or unreadable list loads as empty; the user lookup set follows the user list.
     */
    fun load(pref: SharedPreferences) {
        MuteConfig.words = loadList(pref, KEY_WORDS)
        MuteConfig.users = loadList(pref, KEY_USERS)
        MuteConfig.apps = loadList(pref, KEY_APPS)
        MuteConfig.usersSet = HashSet(MuteConfig.users)
    }

    fun save(editor: SharedPreferences.Editor) {
        editor.putString(KEY_WORDS, JSONArray(MuteConfig.words).toString())
        editor.putString(KEY_USERS, JSONArray(MuteConfig.users).toString())
        editor.putString(KEY_APPS, JSONArray(MuteConfig.apps).toString())
    }

    private fun loadList(pref: SharedPreferences, key: String): ArrayList<String> {
        val json = pref.getString(key, null) ?: return ArrayList()
        return try {
            val array = JSONArray(json)
            ArrayList((0 until array.length()).map { array.getString(it) })
        } catch (e: JSONException) {
            MyLog.ee(e)
            ArrayList()
        }
    }

    companion object {
        private const val KEY_WORDS = "MuteWordsJson"
        private const val KEY_USERS = "MuteUsersJson"
        private const val KEY_APPS = "MuteAppsJson"

        private val sharedInstance by lazy { MuteRepository() }

        @JvmStatic
        fun getInstance(): MuteRepository = sharedInstance
    }
}
