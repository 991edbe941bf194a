/*
 * One color label: its id, its color, its default name, and per instance the ids of the users
 * put in it. The user sets are filled and saved by the color label repository.
 */
package com.fennoria.domain

import android.content.Context
import android.content.SharedPreferences

class ColorBox(
    val colorBoxId: ColorBoxId,
    val color: TPColor,
    private val defaultNameId: Int,
) {
    /**
     * User ids in this box, by the instance they belong to.
     */
    val userSets: MutableMap<InstanceName, MutableSet<String>> = HashMap()

    fun getUserSetOf(instanceName: InstanceName): MutableSet<String> {
        return userSets.getOrPut(instanceName) { HashSet() }
    }

    val userIdsForTwitter: Set<String>
        get() = getUserSetOf(InstanceName.twitter)

    /**
     * The name the user gave this box, else its color's name.
     */
    fun getBoxName(context: Context, pref: SharedPreferences): String {
        return pref.getString(nameKey, null) ?: context.getString(defaultNameId)
    }

    private val nameKey: String
        get() = "ColorLabelName$colorBoxId"
}
