/*
 * Keeps a pane's settings as string key/value pairs and exposes them as the typed properties of
 * PaneParam. Every accessor goes through getParam and setParam, so paramMap is the only state, and
 * toJson and fromJson copy that map to and from a JSONObject. Booleans are stored as "1"/"0", and
 * numbers are parsed with a fallback default when the key is missing or the text does not parse.
 * Some flags are stored only while true and deleted when false. equals and hashCode ignore color,
 * STARTUP_PANE and AUTO_UPDATE, so panes that differ only in those count as the same.
 */
package com.fennoria.core

import com.fennoria.domain.AccountId
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneParam
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPColor

import java.util.HashMap

import jp.quasatro.util.MyLog

import org.json.JSONObject

/**
 * type is fixed at construction and is read only by searchTargetStatusIdLong,
 * searchTargetStatusIdString and isUserTweetMediaTab.
 */
class PaneParamImpl(private val type: PaneType) : PaneParam {
    /**
     * A setter that receives null stores a null value. getParam returns null both for that case
     * and for a missing key.
     */
    private val paramMap = HashMap<String, String?>()

    /**
     * org.json's put with a null value removes the key, so entries whose value is null do not
     * appear in the output.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        for ((key, value) in paramMap) {
            json.put(key, value)
        }
        return json
    }

    /**
     * Merges into the current map without clearing it. Keys in json overwrite existing ones, and
     * keys absent from json are kept.
     */
    fun fromJson(json: JSONObject?) {
        if (json != null) {
            json.keys().forEach { key ->
                setParam(key, json.getString(key))
            }
        }
    }

    private fun getParam(key: String): String? {
        return if (!paramMap.containsKey(key)) {
            null
        } else paramMap[key]
    }

    /**
     * The default is used only when the value is missing or null. Any other text, such as "0" or
     * "true", reads as false.
     */
    private fun getParamAsBoolean(key: String, default: Boolean): Boolean {
        return getParam(key)?.let { it == "1" } ?: default
    }

    /**
     * For example, "12" gives 12, while "abc" is logged and gives default, the same as a missing
     * key.
     */
    private fun getParamAsInt(key: String, default: Int): Int {
        return getParam(key)?.let {
            try {
                it.toInt()
            } catch (e: NumberFormatException) {
                MyLog.e(e)
                default
            }
        } ?: default
    }

    private fun getParamAsLong(key: String, default: Long): Long {
        return getParam(key)?.let {
            try {
                it.toLong()
            } catch (e: NumberFormatException) {
                MyLog.e(e)
                default
            }
        } ?: default
    }

    private fun setParam(key: String, value: String?) {
        paramMap[key] = value
    }

    private fun setParamAsBoolean(key: String, value: Boolean) {
        setParam(key, if (value) "1" else "0")
    }

    /**
     * A missing "color" entry reads as SELECTABLE_COLOR_INVALID's value. Text that is not an
     * integer is logged and also falls back to that value.
     */
    override var color: TPColor
        get() = TPColor(getParamAsInt("color", TPColor.SELECTABLE_COLOR_INVALID.value))
        set(colorCode) {
            setParam("color", colorCode.toString())
        }

    /**
     * Removes the key instead of storing an invalid value, so the pane goes back to the
     * missing-color default.
     */
    override fun deleteColor() {
        deleteParam("color")
    }

    internal fun deleteParam(key: String) {
        paramMap.remove(key)
    }

    /**
     * Compares only the stored maps and not type, so two panes of different types with the same
     * parameters are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is PaneParamImpl) {
            return false
        }

        // 両方空データなら同じ
        if (paramMap.isEmpty() && other.paramMap.isEmpty()) {
            return true
        }

        // すべての項目が同じかどうかを確認（「色」「起動ペイン」「自動更新フラグ」を除く）
        val a = paramMap.toMutableMap()
        val b = other.paramMap.toMutableMap()

        // ignore keys
        val ignore = arrayOf("color", "STARTUP_PANE", "AUTO_UPDATE")
        ignore.forEach {
            a.remove(it)
            b.remove(it)
        }

        // サイズ違い
        if (a.size != b.size) {
            return false
        }

        // 個々の値が異なる
        a.forEach { (key, value) ->
            if (!b.containsKey(key)) {
                return false
            }
            if (value == null && b[key] != null) {
                return false
            }
            if (value != b[key]) {
                return false
            }
        }

        // 一致
        return true
    }

    /**
     * Filters the same three keys that equals ignores, so objects that are equal also have equal
     * hash codes.
     */
    override fun hashCode(): Int {
        return paramMap.filterKeys { it != "color" && it != "STARTUP_PANE" && it != "AUTO_UPDATE" }.hashCode()
    }

    var tabAccountInstanceName: InstanceName?
        get() = getParam("instance_name")?.let { InstanceName(it) }
        set(instanceName) {
            setParam("instance_name", instanceName?.rawValue)
        }

    override var postUri: String?
        get() = getParam("POST_URI")
        set(uri) {
            setParam("POST_URI", uri)
        }

    override var convoId: String
        get() = getParam("CONVO_ID") ?: ""
        set(convoId) {
            setParam("CONVO_ID", convoId)
        }

    override var convoName: String
        get() = getParam("CONVO_NAME") ?: ""
        set(convoName) {
            setParam("CONVO_NAME", convoName)
        }

    override var feedUri: String
        get() = getParam("FEED_URI") ?: ""
        set(uri) {
            setParam("FEED_URI", uri)
        }

    override var feedName: String
        get() = getParam("FEED_NAME") ?: ""
        set(feedName) {
            setParam("FEED_NAME", feedName)
        }

    override var hideRepliesByUnfollowed: Boolean
        get() = getParamAsBoolean("hideRepliesByUnfollowed", true)
        set(value) {
            setParamAsBoolean("hideRepliesByUnfollowed", value)
        }

    override var hideRepliesByLikeCount: Int
        get() = getParamAsInt("hideRepliesByLikeCount", 2)
        set(value) {
            setParam("hideRepliesByLikeCount", value.toString())
        }

    /**
     * Written as "1" or "0" and parsed as a Long. Only 1 reads as true, and text that does not
     * parse is logged and reads as false.
     */
    override var userOnUserPostsDeck: Boolean
        get() = getParamAsLong("userOnUserPostsDeck", 0L) == 1L
        set(value) {
            setParam("userOnUserPostsDeck", (if (value) 1L else 0L).toString())
        }

    /**
     * Uses the key "UserOnUserTootsDeck" with a capital U, unlike the similar
     * "userOnUserPostsDeck".
     */
    override var userOnUserTootsDeck: Boolean
        get() = getParamAsLong("UserOnUserTootsDeck", 0L) == 1L
        set(value) {
            setParam("UserOnUserTootsDeck", (if (value) 1L else 0L).toString())
        }

    /**
     * A missing key compares unequal to "1" and reads as false.
     */
    override var excludeChannelNotes: Boolean
        get() = getParam("ExcludeChannelNotes") == "1"
        set(value) {
            setParamAsBoolean("ExcludeChannelNotes", value)
        }

    override var userId: String
        get() = getParam("USER_ID") ?: ""
        set(value) {
            setParam("USER_ID", value)
        }

    override var screenName: ScreenName?
        get() = getParam("SCREEN_NAME")?.let { ScreenName(it) }
        set(screenName) {
            setParam("SCREEN_NAME", screenName?.rawValue)
        }

    /**
     * The getter needs both SCREEN_NAME and TARGET_INSTANCE_NAME and returns null if either is
     * missing. Setting null stores null under both keys.
     */
    override var screenNameWIN: ScreenNameWIN?
        get() {
            return screenName?.let { screenName ->
                val instanceName = getParam("TARGET_INSTANCE_NAME")?.let { InstanceName(it) }
                if (instanceName != null) {
                    ScreenNameWIN(screenName, instanceName)
                } else null
            }
        }
        set(win) {
            screenName = win?.screenName
            val instanceName = win?.instanceName
            setParam("TARGET_INSTANCE_NAME", instanceName?.rawValue)
        }

    override var clipId: String
        get() = getParam("CLIP_ID") ?: ""
        set(clipId) {
            setParam("CLIP_ID", clipId)
        }

    override var clipName: String?
        get() = getParam("CLIP_NAME")
        set(clipName) {
            setParam("CLIP_NAME", clipName)
        }

    override var customTabName: String?
        get() = getParam("CUSTOM_TAB_NAME")
        set(value) {
            setParam("CUSTOM_TAB_NAME", value)
        }

    override var antennaId: String
        get() = getParam("ANTENNA_ID") ?: ""
        set(antennaId) {
            setParam("ANTENNA_ID", antennaId)
        }

    override var antennaName: String?
        get() = getParam("ANTENNA_NAME")
        set(antennaName) {
            setParam("ANTENNA_NAME", antennaName)
        }

    override var channelId: String
        get() = getParam("CHANNEL_ID") ?: ""
        set(channelId) {
            setParam("CHANNEL_ID", channelId)
        }

    override var channelName: String?
        get() = getParam("CHANNEL_NAME")
        set(channelName) {
            setParam("CHANNEL_NAME", channelName)
        }

    /**
     * Shares the LIST_ID key with listIdAsString. For example, after listIdAsString = "abc" this
     * getter logs the parse failure and returns -1.
     */
    override var listIdAsLong: Long
        get() = getParamAsLong("LIST_ID", -1L)
        set(listId) {
            setParam("LIST_ID", listId.toString())
        }

    override var listName: String?
        get() = getParam("LIST_NAME")
        set(listName) {
            setParam("LIST_NAME", listName)
        }

    override var listUri: String?
        get() = getParam("LIST_URI")
        set(listUri) {
            setParam("LIST_URI", listUri)
        }

    override var listIdAsString: String
        get() = getParam("LIST_ID") ?: ""
        set(listId) {
            setParam("LIST_ID", listId)
        }

    override var searchId: Long
        get() = getParamAsLong("SEARCH_ID", -1L)
        set(searchId) {
            setParam("SEARCH_ID", searchId.toString())
        }

    override var statusId: String?
        get() = getParam("STATUS_ID")
        set(statusId) {
            setParam("STATUS_ID", statusId)
        }

    /**
     * Only TW_USER_TWEET panes read the stored value, and every other type gets -1. The setter
     * writes the key whatever the type.
     */
    override var searchTargetStatusIdLong: Long
        get() = if (type == PaneType.TW_USER_TWEET) {
            getParamAsLong("SEARCH_TARGET_STATUS_ID_LONG", -1L)
        } else -1L
        set(value) {
            setParam("SEARCH_TARGET_STATUS_ID_LONG", value.toString())
        }

    /**
     * Returns the stored text only for the three user-post pane types and null otherwise, while
     * the setter always writes.
     */
    override var searchTargetStatusIdString: String?
        get() = when (type) {
            PaneType.MST_USER_TOOTS, PaneType.MKY_USER_NOTES, PaneType.BS_USER_POSTS -> {
                getParam("SEARCH_TARGET_STATUS_ID_STRING")
            }
            else -> null
        }
        set(value) {
            setParam("SEARCH_TARGET_STATUS_ID_STRING", value)
        }

    override var searchQuery: String?
        get() = getParam("SEARCH_QUERY")
        set(value) {
            setParam("SEARCH_QUERY", value)
        }

    override var searchName: String?
        get() = getParam("SEARCH_NAME")
        set(value) {
            setParam("SEARCH_NAME", value)
        }

    override var retweetDisabled: Boolean
        get() = getParam("RetweetDisabled") == "1"
        set(value) {
            setParamAsBoolean("RetweetDisabled", value)
        }

    override var withReplies: Boolean
        get() = getParam("WithReplies") == "1"
        set(value) {
            setParamAsBoolean("WithReplies", value)
        }

    /**
     * A missing value or any text that matches none of the three raw values maps to Other.
     */
    override var userTweetMode: PaneParam.UserTweetMode
        get() {
            val text = getParam("UserTweetMode")
            return when (text) {
                PaneParam.UserTweetMode.TweetsWithReplies.rawValue -> PaneParam.UserTweetMode.TweetsWithReplies
                PaneParam.UserTweetMode.TweetsOnly.rawValue -> PaneParam.UserTweetMode.TweetsOnly
                PaneParam.UserTweetMode.Media.rawValue -> PaneParam.UserTweetMode.Media
                else -> PaneParam.UserTweetMode.Other
            }
        }
        set(value) {
            setParam("UserTweetMode", value.rawValue)
        }

    /**
     * Covers only the TW, MST and MKY user-post types, so a BS_USER_POSTS pane is never reported
     * as a media tab here.
     */
    override val isUserTweetMediaTab: Boolean
        get() {
            return (
                    type == PaneType.TW_USER_TWEET || type == PaneType.MST_USER_TOOTS || type == PaneType.MKY_USER_NOTES
                    ) && userTweetMode == PaneParam.UserTweetMode.Media
        }

    /**
     * A missing key reads as 0 and gives false, so deleting the key on false keeps the same
     * meaning with a smaller map.
     */
    override var searchAroundTweetsMode: Boolean
        get() = getParamAsInt("SEARCH_AROUND_TWEETS_MODE", 0) != 0
        set(enabled) {
            if (enabled) {
                setParam("SEARCH_AROUND_TWEETS_MODE", "1")
            } else {
                // false保存を避け、項目削除とする
                deleteParam("SEARCH_AROUND_TWEETS_MODE")
            }
        }

    override var initialSearchText: String?
        get() = getParam("INITIAL_SEARCH_TEXT")
        set(value) {
            setParam("INITIAL_SEARCH_TEXT", value)
        }

    override var autoSearchReplyTweets: Boolean
        get() = getParamAsInt("AUTO_SEARCH_REPLY_TWEETS", 0) != 0
        set(enabled) {
            if (enabled) {
                setParam("AUTO_SEARCH_REPLY_TWEETS", "1")
            } else {
                // false保存を避け、項目削除とする
                deleteParam("AUTO_SEARCH_REPLY_TWEETS")
            }
        }

    /**
     * A missing key gives -1 and reads as false. Any other integer, including 0, reads as true,
     * and text that does not parse is logged and reads as false.
     */
    var isStartupPane: Boolean
        get() = getParamAsInt("STARTUP_PANE", -1) != -1
        set(startupPane) {
            if (startupPane) {
                setParam("STARTUP_PANE", "1")
            } else {
                // false保存を避け、項目削除とする
                deleteParam("STARTUP_PANE")
            }
        }

    override var colorId: Long
        get() = getParamAsLong("COLOR_ID", -1L)
        set(value) {
            setParam("COLOR_ID", value.toString())
        }

    override var colorName: String?
        get() = getParam("COLOR_NAME")
        set(value) {
            setParam("COLOR_NAME", value)
        }

    /**
     * Passes the raw text, possibly null, to fromRawValue, which decides what a missing or unknown
     * value becomes.
     */
    override var blueskyHideRepostMode: PaneParam.BlueskyHideRepostMode
        get() {
            val mode = getParam("hideRepostMode")
            return PaneParam.BlueskyHideRepostMode.fromRawValue(mode)
        }
        set(mode) {
            setParam("hideRepostMode", mode.rawValue)
        }

    /**
     * Same rule as isStartupPane: any stored integer other than -1 means enabled.
     */
    var useAutoUpdate: Boolean
        get() = getParamAsInt("AUTO_UPDATE", -1) != -1
        set(value) {
            if (value) {
                setParam("AUTO_UPDATE", "1")
            } else {
                // false保存を避け、項目削除とする
                deleteParam("AUTO_UPDATE")
            }
        }

    /**
     * A missing value gives AccountId("-1"). The setter stores value.toString(), so reading it
     * back depends on what that text holds.
     */
    var accountId: AccountId
        get() = AccountId(getParam("account_id") ?: "-1")
        set(value) {
            setParam("account_id", value.toString())
        }

    override var title: String?
        get() = getParam("TITLE")
        set(title) {
            setParam("TITLE", title)
        }
}
