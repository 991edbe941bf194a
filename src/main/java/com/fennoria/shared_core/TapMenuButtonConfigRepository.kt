package com.fennoria.shared_core

import android.content.SharedPreferences
import com.fennoria.domain.TapMenuShortcutButtonAction
import jp.quasatro.util.MyLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The shortcut buttons of one service's tap menu: for each of the BUTTON_COUNT slots the action
 * (NONE = empty) and, for Twicca plugins, the plugin's package. They are kept as one JSON array
 * under prefKey: [{"function": <rawValue>, "twiccaPlugin": "<package>"}, ...].
 */
class TapMenuButtonConfigRepository(private val prefKey: String) {

    val functions: Array<TapMenuShortcutButtonAction?> = arrayOfNulls(BUTTON_COUNT)

    val twiccaPluginPackageNames: Array<String?> = arrayOfNulls(BUTTON_COUNT)

    init {
        clear()
    }

    private fun clear() {
        for (i in 0 until BUTTON_COUNT) {
            functions[i] = TapMenuShortcutButtonAction.NONE
            twiccaPluginPackageNames[i] = null
        }
    }

    /**
     * Missing or unreadable JSON leaves all slots empty; extra entries beyond the slots are
     * ignored.
     */
    fun loadTapMenuShortcutButtonConfig(pref: SharedPreferences) {
        clear()
        val json = pref.getString(prefKey, null) ?: return
        try {
            val array = JSONArray(json)
            for (i in 0 until minOf(array.length(), BUTTON_COUNT)) {
                val item = array.optJSONObject(i) ?: continue
                functions[i] = TapMenuShortcutButtonAction.fromInt(item.optInt("function", TapMenuShortcutButtonAction.NONE.rawValue))
                twiccaPluginPackageNames[i] = if (item.isNull("twiccaPlugin")) null else item.optString("twiccaPlugin")
            }
        } catch (e: JSONException) {
            MyLog.ee(e)
            clear()
        }
    }

    fun saveTapMenuButtonConfig(editor: SharedPreferences.Editor) {
        val array = JSONArray()
        for (i in 0 until BUTTON_COUNT) {
            array.put(JSONObject().apply {
                put("function", (functions[i] ?: TapMenuShortcutButtonAction.NONE).rawValue)
                put("twiccaPlugin", twiccaPluginPackageNames[i] ?: JSONObject.NULL)
            })
        }
        editor.putString(prefKey, array.toString())
    }

    companion object {
        /**
         * The tap menu shows up to seven shortcut buttons.
         */
        const val BUTTON_COUNT = 7
    }
}
