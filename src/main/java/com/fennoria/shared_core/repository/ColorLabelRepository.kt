package com.fennoria.shared_core.repository

import com.fennoria.common.util.PrefUtil
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import jp.quasatro.util.MyLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Moves the users of the color label boxes (ColorLabel) to and from the preferences, as one JSON
 * object: {"<box id>": {"<instance>": ["<user id>", ...]}}; the box order is kept by
 * ColorLabel.order under its own key.
 */
class ColorLabelRepository(private val logger: MyLogger) {

    /**
     * Replaces the boxes' users with the saved ones (and loads the box order). Unreadable JSON
     * leaves the boxes empty. With dumpUsers the loaded users are logged.
     */
    fun load(dumpUsers: Boolean) {
        val pref = PrefUtil.sharedPreferences
        ColorLabel.order.load(pref)
        ColorLabel.allColorBoxes.forEach { it.userSets.clear() }
        val json = pref.getString(KEY_USERS, null) ?: return
        try {
            val root = JSONObject(json)
            ColorLabel.allColorBoxes.forEach { box ->
                val byInstance = root.optJSONObject(box.colorBoxId.toString()) ?: return@forEach
                byInstance.keys().forEach { instance ->
                    val ids = byInstance.optJSONArray(instance) ?: JSONArray()
                    val set = box.getUserSetOf(InstanceName(instance))
                    for (i in 0 until ids.length()) {
                        set.add(ids.getString(i))
                    }
                }
                if (dumpUsers) {
                    logger.dd { "box[${box.colorBoxId}]: ${box.userSets}" }
                }
            }
        } catch (e: JSONException) {
            logger.ee(e)
            ColorLabel.allColorBoxes.forEach { it.userSets.clear() }
        }
    }

    fun saveUsers() {
        val root = JSONObject()
        ColorLabel.allColorBoxes.forEach { box ->
            val byInstance = JSONObject()
            box.userSets.forEach { (instance, ids) ->
                if (ids.isNotEmpty()) {
                    byInstance.put(instance.rawValue, JSONArray(ids.toList()))
                }
            }
            if (byInstance.length() > 0) {
                root.put(box.colorBoxId.toString(), byInstance)
            }
        }
        PrefUtil.sharedPreferences.edit().putString(KEY_USERS, root.toString()).apply()
    }

    companion object {
        private const val KEY_USERS = "ColorLabelUsersJson"
    }
}
