/*
 * Describes a tab (pane) as a pane type plus a lazily built parameter object, and works out
 * everything else from those two. Account, instance name, auto-update, startup flag and color are
 * read and written through param. Titles, icon, tab key and whether the pane can be stored in the
 * database are looked up in PaneInfoPropertyCollection by type. fromJson() and toJsonText()
 * round-trip the type string and the param JSON. The remaining predicates choose the paging and
 * ordering style and whether mutual-follow marks show for each pane type.
 */
package com.fennoria.core

import android.content.Context
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import android.text.SpannableStringBuilder
import com.fennoria.auth_api.di.asAuthInstanceProvider
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.InstanceName
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPColor
import com.fennoria.domain.TabKey
import com.fennoria.domain.Theme
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.accountAliasOrScreenName
import jp.quasatro.util.MyLog
import org.json.JSONException
import org.json.JSONObject

class PaneInfoImpl(type: PaneType): PaneInfo {
    companion object {
        fun fromJson(jsonText: String): PaneInfoImpl {
            // Starts as TW_HOME_TIMELINE, so a JSON text that is unreadable or has no type still
            // gives a usable pane.
            val pane = PaneInfoImpl(PaneType.TW_HOME_TIMELINE)
            try {
                val json = JSONObject(jsonText)
                val typeText = json.optString("type", "")
                if (typeText != "") {
                    try {
                        // An unknown type string throws; the error is logged and the home timeline
                        // default stays.
                        pane.type = PaneType.fromString(typeText)
                    } catch (e: RuntimeException) {
                        MyLog.w(e)
                    }
                }
                // This must come after the type is set: param is lazy and is first touched here,
                // so it is built with the parsed type rather than the default.
                pane.param.fromJson(json.optJSONObject("param"))
            } catch (e: JSONException) {
                // Malformed JSON is logged, and the pane is returned as far as it was filled.
                MyLog.e(e)
            }
            return pane
        }
    }

    override var type: PaneType = type

    /**
     * Built on first access from whatever type holds at that moment; changing type later does not
     * rebuild it.
     */
    override val param: PaneParamImpl by lazy { PaneParamImpl(this.type) }

    /**
     * Compares type and param only.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is PaneInfoImpl) return false
        return type == other.type && param == other.param
    }

    override var accountId: AccountId
        get() = param.accountId
        set(value) {
            param.accountId = value
        }

    /**
     * A pane left on the default account follows whatever main account the caller passes in. A
     * pane bound to an account returns its own accountIdWIN.
     */
    override fun getActualAccountIdWIN(mainAccountIdWIN: AccountIdWIN): AccountIdWIN {
        return if (accountId.isDefaultAccountId) {
            mainAccountIdWIN
        } else {
            accountIdWIN
        }
    }

    override var tabAccountInstanceName: InstanceName?
        get() = param.tabAccountInstanceName
        set(name) { param.tabAccountInstanceName = name }

    override fun getColorOrDefaultIconColor(defaultIconColor: TPColor): TPColor {
        // A param color equal to SELECTABLE_COLOR_INVALID means no color was chosen, so the
        // caller's default icon color is used.
        return param.color.takeIf { it != TPColor.SELECTABLE_COLOR_INVALID } ?: defaultIconColor
    }

    override fun getDefaultPageTitle(context: Context?): String {
        // Without a context no resources can be read, so the title is empty; it is also empty when
        // the type has no entry in the collection.
        if (context == null) return ""
        return PaneInfoPropertyCollection[type]?.getDefaultPageTitle(context, this) ?: ""
    }

    override fun getDefaultPageTitleWithSubAccount(context: Context?): String {
        if (context == null) return ""
        val paneTitle = PaneInfoPropertyCollection[type]?.getDefaultPageTitle(context, this) ?: ""
        // Appended directly after the pane title; the collection decides whether anything is added
        // for this pane's account.
        val accountName = PaneInfoPropertyCollection.accountNameIfSpecified(context, this)
        return paneTitle + accountName
    }

    override fun getDefaultPageTitleWithRoundedSubAccount(context: Context?): CharSequence {
        if (context == null) return ""
        // Uses the plain title so that the account name is added only once, as the bordered label
        // below.
        val mainTitle = getDefaultPageTitle(context) // メインのタイトル部分

        val spannableStringBuilder = SpannableStringBuilder(mainTitle)
        val colorTextSystem = Theme.currentTheme.systemTextColor

        // For a tab titled Home on instance example, the result is Home*, followed by example in a
        // rounded border. With no instance name, only the asterisk is added.
        if (isMastodonVirtualAccount) { // Mastodon Virtual Account (タイトルは "(メインのタイトル)*[インスタンス名]" とする)
            // タイトルの後ろに * を追加する
            spannableStringBuilder.append("*")

            tabAccountInstanceName?.let {
                SharedResourceUtil.appendWithRoundedBorder(
                    context,
                    spannableStringBuilder,
                    null,
                    it.rawValue,
                    colorTextSystem
                )
            }
        } else {
            // Tabs on the main account get the title alone. For other accounts, the alias or
            // screen name is added only if the repository still finds the account.
            if (accountIdWIN.isNotDefaultAccountId() && accountIdWIN != context.asAuthInstanceProvider().accountProvider.mainAccountIdWIN) {
                context.asAuthInstanceProvider().accountRepository.getAccountByAccountId(accountIdWIN)?.let { account ->
                    val accountAliasOrScreenName = account.accountAliasOrScreenName
                    SharedResourceUtil.appendWithRoundedBorder(
                        context,
                        spannableStringBuilder,
                        null,
                        accountAliasOrScreenName,
                        colorTextSystem
                    )
                }
            }
        }

        return spannableStringBuilder
    }

    override val iconId: Icon
        get() = PaneInfoPropertyCollection[type]?.getIconId(this) ?: EntypoIcon.DOC

    override val tabKey: TabKey?
        get() = PaneInfoPropertyCollection[type]?.tabKey(this)

    override val cacheFilename: String?
        get() {
            // "me" when the pane is the account's own
            val screenName = param.screenName?.value ?: "me"
            return when (type) {
                PaneType.TW_HOME_TIMELINE -> "timeline.json"
                PaneType.TW_REPLY -> "reply.json"
                PaneType.TW_LIKE -> "favorite_$screenName.json"
                PaneType.TW_QUOTED_TWEETS_OF_USER -> "quoted_tweets_$screenName.json"
                PaneType.TW_USER_TWEET -> "user_$screenName.json"
                PaneType.TW_LIST -> "list_${param.listIdAsLong}.json"
                PaneType.TW_LISTS -> "lists_$screenName.json"
                PaneType.TW_LISTS_MEMBERSHIPS -> "lists_subscriptions_$screenName.json"
                PaneType.MST_LISTS -> "mst_lists_$screenName.json"
                PaneType.MKY_LISTS -> "mky_lists_$screenName.json"
                else -> null
            }
        }

    override var useAutoUpdate: Boolean
        get() = param.useAutoUpdate
        set(value) {
            param.useAutoUpdate = value
        }

    /**
     * Combines type, param and tabKey with the usual 31 multiplier; a null tabKey adds 0.
     */
    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + param.hashCode()
        result = 31 * result + (tabKey?.hashCode() ?: 0)
        return result
    }

    override val isDBStorableType: Boolean
        get() {
            // Types without a property entry count as not storable in the database.
            return PaneInfoPropertyCollection[type]?.isDBStorableType ?: false
        }

    override val isDefaultAccountHomeTab: Boolean
        get() = type.isHomeTimeline && accountId.isDefaultAccountId

    override val isKeepOrder: Boolean
        get() {
            // True for likes, bookmarks and any pane whose type belongs to the Bluesky service;
            // every other type returns false.
            return when (type) {
                PaneType.TW_LIKE -> true
                PaneType.TW_BOOKMARK -> true
                else -> {
                    when (type.serviceType) {
                        ServiceType.Bluesky -> true
                        else -> false
                    }
                }
            }
        }

    override fun isTokenPager(): Boolean {
        // Every keep-order pane pages by token, and so does the quoted-tweets-of-a-tweet pane.
        return isKeepOrder || type == PaneType.TW_QUOTED_TWEETS_OF_TWEET
    }

    override fun isShowMutualFollowMarkConfig(win: ScreenNameWIN?): Boolean {
        // There is no else branch, so the compiler requires every PaneType to be listed, and a new
        // type must be added here. Each result is fixed, follows a user setting, or depends on
        // whose list the pane shows compared with win.
        return when (type) {
            PaneType.INVALID -> false
            // Misskey
            PaneType.MKY_SEARCH_USER,
            PaneType.MKY_FOLLOW_REQUESTS,
            PaneType.MKY_SUGGESTED_USERS,
            PaneType.MKY_BLOCKS,
            PaneType.MKY_LIST_MEMBER,
            -> true
            // Shown when the pane has no target user, meaning the own list, or when it targets win
            // itself.
            PaneType.MKY_FOLLOW -> param.screenNameWIN == null || param.screenNameWIN == win
            PaneType.MKY_FOLLOWER -> param.screenNameWIN == null || param.screenNameWIN == win
            PaneType.MKY_SEARCH,
            PaneType.MKY_USER_NOTES,
            PaneType.MKY_USER_PINNED_NOTES,
            PaneType.MKY_NOTIFICATIONS,
            PaneType.MKY_REPLY,
            PaneType.MKY_EMOJI_REACTIONS,
            PaneType.MKY_CONVERSATION,
            PaneType.MKY_ANTENNA,
            PaneType.MKY_CHANNEL,
            PaneType.MKY_CLIP,
            PaneType.MKY_FAVORITE,
            PaneType.MKY_HOME_TIMELINE,
            PaneType.MKY_LOCAL_TIMELINE,
            PaneType.MKY_GLOBAL_TIMELINE,
            PaneType.MKY_SOCIAL_TIMELINE,
            PaneType.MKY_LIST,
            -> TPConfig.showMutualIcon.value
            PaneType.MKY_LISTS,
            PaneType.MKY_ANTENNAS,
            PaneType.MKY_CHANNELS,
            PaneType.MKY_CLIPS,
            PaneType.MKY_TREND,
            PaneType.MKY_PROFILE,
            -> false
            PaneType.BS_SEARCH_USER,
            PaneType.BS_LISTS,
            PaneType.BS_SEARCH,
            PaneType.BS_FOLLOWER,
            PaneType.BS_FOLLOW,
            PaneType.BS_KNOWN_FOLLOWER,
            PaneType.BS_LIKE,
            PaneType.BS_FEEDS,
            PaneType.BS_CHAT_LIST,
            PaneType.BS_FEED,
            PaneType.BS_QUOTED_POSTS,
            PaneType.BS_LIST,
            PaneType.BS_CHAT,
            PaneType.BS_PROFILE,
            PaneType.BS_USER_POSTS,
            PaneType.BS_HOME_TIMELINE,
            PaneType.BS_CONVERSATION,
            PaneType.BS_NOTIFICATIONS,
            -> {
                // TODO: Blueskyは相互フォロー対応まだ
                false
            }
            PaneType.TAI_SEARCH,
            PaneType.TAI_USER_TAIITSU,
            PaneType.TAI_PROFILE,
            PaneType.TAI_FOLLOWER,
            PaneType.TAI_FOLLOW,
            PaneType.TAI_TREND,
            PaneType.TAI_NEWS,
            PaneType.TAI_LIKE,
            PaneType.TAI_HOME_TIMELINE,
            PaneType.TAI_NOTIFICATIONS,
            PaneType.TAI_REPLY,
            PaneType.TAI_PUBLIC_TIMELINE,
            -> false
            PaneType.TW_HOME_TIMELINE,
            PaneType.TW_REPLY,
            PaneType.TW_LIKE,
            PaneType.TW_BOOKMARK,
            PaneType.TW_LIST,
            PaneType.TW_USER_TWEET,
            PaneType.TW_QUOTED_TWEETS_OF_USER,
            PaneType.TW_QUOTED_TWEETS_OF_TWEET,
            PaneType.TW_RT_OF_ME,
            PaneType.TW_CONVERSATION,
            -> TPConfig.showMutualIcon.value
            PaneType.TW2_PROFILE,
            PaneType.TW2_HOME_TIMELINE,
            PaneType.TW_TREND,
            PaneType.TW_PROFILE,
            PaneType.TW_SEARCH_EDITION_HOME,
            PaneType.TW_LISTS,
            PaneType.TW_LISTS_MEMBERSHIPS,
            -> false
            PaneType.TW_SEARCH_USER,
            PaneType.TW_BLOCKS,
            PaneType.TW_LIST_MEMBER,
            PaneType.TW_LIST_SUBSCRIBERS,
            PaneType.TW_COLOR_LABEL_MEMBER,
            PaneType.TW_RT_USERS,
            -> {
                true
            }
            // Compares only the screen name, not the instance; a null win never matches a screen
            // name that is set.
            PaneType.TW_FOLLOW,
            PaneType.TW_FOLLOWER,
            -> {
                // フォロー/フォロワー一覧は自分のユーザIDの一覧のみ対応
                param.screenName == null || param.screenName == win?.screenName
            }
            // Search results follow their own follow-count setting instead of the mutual icon
            // setting.
            PaneType.TW_SEARCH -> TPConfig.showFollowCountOnSearchResult.value
            PaneType.MST_SEARCH_USER,
            PaneType.MST_SUGGESTED_USERS,
            PaneType.MST_FOLLOW_REQUESTS,
            PaneType.MST_BLOCKS,
            PaneType.MST_LIST_MEMBER,
            -> true
            PaneType.MST_SEARCH,
            PaneType.MST_HOME_TIMELINE,
            PaneType.MST_REPLY,
            PaneType.MST_FAVORITE,
            PaneType.MST_BOOKMARK,
            PaneType.MST_DM_THREAD_LIST,
            PaneType.MST_PUBLIC_TIMELINE,
            PaneType.MST_LIST,
            PaneType.MST_EMOJI_REACTIONS,
            PaneType.MST_LOCAL_TIMELINE,
            PaneType.MST_CONVERSATION,
            PaneType.MST_USER_PINNED_TOOTS,
            PaneType.MST_USER_TOOTS,
            PaneType.MST_PERSONAL_TIMELINE,
            PaneType.MST_NOTIFICATIONS,
            -> {
                TPConfig.showMutualIcon.value
            }
            PaneType.MST_LISTS,
            PaneType.MST_TREND,
            PaneType.MST_PROFILE,
            -> false
            PaneType.MST_FOLLOW -> param.screenNameWIN == null || param.screenNameWIN == win
            PaneType.MST_FOLLOWER -> param.screenNameWIN == null || param.screenNameWIN == win
        }
    }

    override fun toJsonText(): String {
        val json = JSONObject()
        try {
            // The type is written with toString() so that PaneType.fromString() in fromJson() can
            // read it back. On a JSON error, whatever was written so far is returned.
            json.put("type", type.toString())
            json.put("param", param.toJson())
        } catch (e: JSONException) {
            MyLog.e(e)
        }
        return json.toString()
    }

    override fun toString(context: Context?): String {
        // Debug text; a null context gives an empty title.
        val title = getDefaultPageTitleWithSubAccount(context)
        return "{type=$type, tabKey=$tabKey, title=$title, accountId=$accountId}"
    }

    override var accountIdWIN: AccountIdWIN
        get() = accountId.withInstance(tabAccountInstanceName ?: InstanceName.twitter)
        set(value) {
            // Writes both the account ID and the instance name into param through the properties
            // above.
            accountId = value.accountId
            tabAccountInstanceName = value.instanceName
        }

    override var isStartupPane: Boolean
        get() = param.isStartupPane
        set(value) {
            param.isStartupPane = value
        }

    override fun removeAccountId() {
        // Removes the account_id entry from param by key rather than assigning another account ID.
        param.deleteParam("account_id")
    }
}
