/*
 * Holds the word, app and user mute lists in one shared object, and resolveTarget picks a list by
 * MuteType. User entries are stored as "@" plus the screen name. usersSet mirrors users for fast
 * lookup: after each user change, appendOrReplace copies the whole user list into it, and
 * removeUser removes from both.
 */
package com.fennoria.domain

import java.text.Collator
import java.util.Collections
import java.util.Locale

object MuteConfig {
    // Public prefs
    var users = ArrayList<String>()

    var usersSet = HashSet<String>()

    var apps = ArrayList<String>()

    var words = ArrayList<String>()

    private fun appendOrReplace(type: MuteType, index: Int, screenName: String) {
        val target: ArrayList<String> = resolveTarget(type)
        // A negative index appends. A non-negative index must be inside the list, or ArrayList
        // throws IndexOutOfBoundsException.
        if (index >= 0) {
            target[index] = screenName
        } else {
            target.add(screenName)
        }

        if (type == MuteType.User) {
            // set keys version for faster look up (not beautiful...)
            usersSet.clear()
            usersSet.addAll(users)
        }
    }

    private fun resolveTarget(type: MuteType): ArrayList<String> {
        return when (type) {
            MuteType.Word -> MuteConfig.words
            MuteType.User -> MuteConfig.users
            MuteType.App -> MuteConfig.apps
        }
    }

    fun addUser(screenName: String) {
        append(MuteType.User, "@$screenName")
    }

    fun any(muteType: MuteType, text: String): Boolean {
        val target: ArrayList<String> = resolveTarget(muteType) ?: return false
        if (target.isNotEmpty()) {
            // Matching is exact and case-sensitive, so a user entry needs the "@" prefix that
            // addUser adds.
            for (item in target) {
                if (item == text) {
                    return true
                }
            }
        }
        return false
    }

    fun append(muteType: MuteType, text: String) {
        appendOrReplace(muteType, -1, text)
    }

    fun removeAt(muteType: MuteType, index: Int) {
        val removed = resolveTarget(muteType).removeAt(index)
        if (muteType == MuteType.User && removed !in users) {
            usersSet.remove(removed)
        }
    }

    fun removeUser(screenName: String) {
        users.remove("@$screenName")
        usersSet.remove("@$screenName")
    }

    fun replace(muteType: MuteType, index: Int, text: String) {
        appendOrReplace(muteType, index, text)
    }

    fun sort(muteType: MuteType, locale: Locale) {
        val target: ArrayList<String> = resolveTarget(muteType)
        // Collator orders entries by the locale's rules rather than by raw character codes.
        Collections.sort(target, Collator.getInstance(locale))
    }
}
