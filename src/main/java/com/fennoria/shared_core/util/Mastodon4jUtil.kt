/*
 * Converts Mastodon status HTML into display text, builds Mastodon clients, maps visibilities to
 * labels and icons, turns instance version strings into comparable numbers, parses API timestamps
 * and fills in cross-account relationship items. getHeadingText and getHumanReadableContent both
 * go through convertTootHtmlToSpanned, which parses the HTML and then restyles quote spans. The
 * object keeps shared lazy state: a single date formatter that parseDate guards with a lock, and
 * the visibility tables used by the two lookup functions. The injected account provider is read
 * only by getHomeAvailablePanes, and the top-level MstPager extension classifies a page request by
 * which ids it carries.
 */
package com.fennoria.shared_core.util

import android.content.Context
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.QuoteSpan
import androidx.annotation.StringRes
import com.fennoria.auth_api.AccountProvider
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import com.fennoria.mst_core.MastodonAccountProvider
import com.fennoria.mst_core.MstConstants
import com.fennoria.mst_core.MstUtil
import com.fennoria.shared_core.MstInstanceCompatChecker
import com.fennoria.shared_core.presenter.MstUserLookupDelegate
import com.fennoria.shared_core.repository.MstInstanceInfoRepository
import com.fennoria.shared_core.repository.MstRelationshipRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.public_resource.R
import com.fennoria.shared_api.ExceptionToMessageConverter
import com.fennoria.shared_api.MultiAccountRelationItem
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.runBlocking
import mastodon4j.MastodonClient
import mastodon4j.api.entity.Status
import mastodon4j.api.exception.MastodonException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

object Mastodon4jUtil: KoinComponent {

    /**
     * Resolved through Koin on first access; the getMastodonClient overloads declare a local
     * variable of the same name that hides this field.
     */
    private val accountProvider: AccountProvider by inject()

    /**
     * A null status or null content gives an empty string; otherwise the text is flattened to one
     * line and then cut to sizeLimit with trailing dots.
     */
    fun getHeadingText(status: Status?, sizeLimit: Int = 10): String {
        if (status?.content == null) {
            return ""
        }
        val text = getHumanReadableContent(status).replace("\n", "\\n")
        return TkUtil.getHeadingTextWithDots(text, sizeLimit)
    }

    /**
     * Returns null for any other throwable, including null, so only MastodonException gets a
     * converted message.
     */
    fun convertMastodonExceptionToMessage(context: Context?, e: Throwable?): ExceptionToMessageConverter.Result? {
        return if (e is MastodonException) {
            MastodonExceptionToMessageConverter().convert(context, e)
        } else {
            null
        }
    }

    fun convertTootHtmlToSpanned(
        html: String,
        hasInvisiblePart: Boolean,
        density: Float
    ): CharSequence {
        var targetText = html

        // 引用(quote-inline)部分を除去する
        if (hasInvisiblePart) {
            // Without DOTALL the greedy match stays inside one line and runs from the first
            // quote-inline span to the last closing paragraph on that line, which is kept so the
            // paragraph still closes.
            targetText = targetText.replace(Regex("<span class=\"quote-inline\">.*</p>"), "</p>")
        }

        // 文中リンクの後にスペースを入れる
        targetText = targetText.replace("</a>", "</a> ")

        // Zero Width Space対応
        targetText = targetText.replace("\u200b", "")

        // The order is fixed: parse the HTML into spans, restyle any quote blocks, then trim
        // trailing whitespace from the result.
        return SharedUtil.trimTrailingWhitespace(
            replaceQuoteSpans(TPHtmlUtil.fromHtmlCompat(targetText), density)
        )
    }

    /**
     * Below API 28 the input is returned unchanged, because the QuoteSpan constructor that takes
     * color, stripe width and gap width only exists from API 28. Otherwise each quote span is
     * copied into a mutable SpannableString and replaced with one in the theme's mention color,
     * keeping its range and flags; with density 2.0 the stripe is 8 px and the gap 16 px.
     */
    private fun replaceQuoteSpans(spanned: Spanned, density: Float): Spanned {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return spanned
        }
        val quoteSpans = spanned.getSpans(0, spanned.length, QuoteSpan::class.java)
        if (quoteSpans.isEmpty()) {
            return spanned
        }
        val spannable2 = SpannableString(spanned)
        for (span in quoteSpans) {
            val start = spannable2.getSpanStart(span)
            val end = spannable2.getSpanEnd(span)
            val flags = spannable2.getSpanFlags(span)
            spannable2.removeSpan(span) // remove the span first

            spannable2.setSpan(
                QuoteSpan(
                    Theme.currentTheme.mentionTextColor.value,
                    (4 * density).toInt(),
                    (8 * density).toInt()
                ), start, end, flags
            )
        }
        return spannable2
    }

    /**
     * Candidate panes are added in a fixed order, those the main account's instance cannot support
     * are removed, and user search is always appended last.
     */
    fun getHomeAvailablePanes(logger: MyLogger): MutableList<PaneType> {
        val availablePaneList = mutableListOf<PaneType>()

        // リプライグループ
        availablePaneList.add(PaneType.MST_REPLY)

        // Mastodon
        availablePaneList.add(PaneType.MST_EMOJI_REACTIONS)
        availablePaneList.add(PaneType.MST_PERSONAL_TIMELINE)

        // インスタンス情報によるフィルタリング
        val mainAccount = accountProvider.mainAccountIdWIN
        // runBlocking holds the calling thread until the cached instance info has been read from
        // file; a missing file gives null, which is passed on to the checker as is.
        val mstInstanceInfo = runBlocking { MstInstanceInfoRepository(logger, mainAccount.instanceName).loadFromFileOrNull() }
        val mstInstanceCompatChecker = MstInstanceCompatChecker(logger, mstInstanceInfo)
        if (!mstInstanceCompatChecker.canEmojiReaction) {
            availablePaneList.remove(PaneType.MST_EMOJI_REACTIONS)
        }
        if (!mstInstanceCompatChecker.isVisibilityPersonalAvailable()) {
            availablePaneList.remove(PaneType.MST_PERSONAL_TIMELINE)
        }

        // ユーザ検索
        availablePaneList.add(PaneType.MST_SEARCH_USER)

        return availablePaneList
    }


    //
    // (投)TootContentをTextViewで表示できる表現に変換
    //
    fun getHumanReadableContent(status: Status): String {
        // The density passed in only sizes quote stripes, and those spans are dropped by toString.
        // Newlines become spaces and one pass of double-space removal follows, so three spaces end
        // up as two.
        return convertTootHtmlToSpanned(
            status.content,
            status.getHasQuote(),
            2.0f
        ).toString()
            .replace("\n", " ")
            .replace("  ", " ")
            .trim()
    }

    /**
     * Every run of digits becomes a part, and the first three are read as major, minor and patch.
     * For example, "4.2.1" gives 40201, "v3.5.0rc1" gives 30500, and null or a string with no
     * digits gives 0. A digit run too large for Int throws NumberFormatException.
     */
    fun getInstanceVersionLong(instanceVersion: String?): Long {
        if (instanceVersion == null) {
            return 0L
        }

        var currentVersionText = instanceVersion.trim()

        // 1.2.3 => 1, 2, 3
        // 2019.5 => 2019, 5
        // 結果は「20190500」になるはず
        val parts = currentVersionText.split(Regex("\\D+")).map { it.replace(Regex("\\D+"), "") }.filter { it.isNotEmpty() }
        println(parts)
        if (parts.isEmpty()) {
            return 0L
        }

        val maj = parts[0].toInt()
        val min = if (parts.size >= 2) parts[1].toInt() else 0
        val patch = if (parts.size >= 3) parts[2].toInt() else 0
        return makeInstanceVersionLong(maj, min, patch)
    }

    private fun makeInstanceVersionLong(maj: Int, min: Int, patch: Int): Long {
        // Each field has two decimal digits, so a minor or patch of 100 or more carries into the
        // next field; for example, 1.100.0 and 2.0.0 both give 20000.
        return maj * 10000L + min * 100L + patch
    }

    /**
     * Throws MastodonException when no client exists for the account, so callers such as
     * loadRelationOfAccount handle it in their catch block.
     */
    fun getMastodonClient(accountIdWIN: AccountIdWIN, logger: MyLogger): MastodonClient {
        val accountProvider = MastodonAccountProvider(logger)
        return accountProvider.getMastodonClient(accountIdWIN)
            ?: throw MastodonException("no account for $accountIdWIN")
    }

    /**
     * Returns null instead of throwing when the account has no client.
     */
    fun getMastodonClient(account: TPAccount, logger: MyLogger): MastodonClient? {
        val accountProvider = MastodonAccountProvider(logger)
        return accountProvider.getMastodonClient(account)
    }

    fun getMastodonPublicClient(instanceName: String): MastodonClient {
        // The shared interceptors are set up before the shared OkHttp builder is used to build
        // this client, which carries no account.
        MstUtil.initializeOkHttpClientBuilderInterceptors()
        return MastodonClient.Builder(
            instanceName,
            MstConstants.sOkHttpClientBuilder,
            MstConstants.sGson
        ).build()
    }

    //-----------------------------------------------------------------------------
    // visibility
    //-----------------------------------------------------------------------------

    private val sdf by lazy {
        // The pattern requires milliseconds and a literal Z read as UTC, so a timestamp without
        // the fractional part fails in parseDate and yields null. SimpleDateFormat is not
        // thread-safe, which is why parseDate locks on it.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }

    data class VisibilityResources(val visibility: Status.Visibility, @StringRes val textId: Int, val iconId: Icon)

    /**
     * The four basic visibilities; visibilityExResources spreads these first and then appends the
     * two extended ones.
     */
    val visibilityResources: Array<VisibilityResources> by lazy {
        arrayOf(
            VisibilityResources(
                Status.Visibility.Public,
                R.string.visibility_public,
                EntypoIcon.GLOBE
            ),
            VisibilityResources(
                Status.Visibility.Unlisted,
                R.string.visibility_unlisted,
                EntypoIcon.LOCK_OPEN
            ),
            VisibilityResources(
                Status.Visibility.Private,
                R.string.visibility_private,
                EntypoIcon.LOCK
            ),
            VisibilityResources(
                Status.Visibility.Direct,
                R.string.visibility_direct,
                EntypoIcon.MAIL
            )
        )
    }

    val visibilityExResources: Array<VisibilityResources> by lazy {
        arrayOf(
            *visibilityResources,
            VisibilityResources(
                Status.Visibility.PublicUnlisted,
                R.string.visibility_public_unlisted,
                EntypoIcon.CLOUD
            ),
            VisibilityResources(
                Status.Visibility.Personal,
                R.string.visibility_personal,
                TPIcons.personalIcon
            )
        )
    }

    /**
     * Linear search over the extended table; a visibility not found there falls back to the public
     * label.
     */
    fun getVisibilityStringRes(visibility: Status.Visibility): Int {
        val resources = visibilityExResources.firstOrNull { it.visibility == visibility }
        return resources?.textId ?: R.string.visibility_public
    }

    /**
     * Same lookup as getVisibilityStringRes, falling back to the globe icon.
     */
    fun getVisibilityIcon(visibility: Status.Visibility): Icon {
        val resources = visibilityExResources.firstOrNull { it.visibility == visibility }
        return resources?.iconId ?: EntypoIcon.GLOBE
    }

    /**
     * True only for a boost whose account id equals the raw id of the given account; null and
     * non-boost statuses give false.
     */
    fun isBoostedByMe(status: Status?, myAccountIdWIN: AccountIdWIN): Boolean {
        if (status == null) {
            return false
        }
        if (!status.isBoost()) {
            return false
        }
        return status.account?.id == myAccountIdWIN.accountId.rawValue
    }

    /**
     * Looks up the target user on the given account's instance, loads that account's relationship
     * to the user, and writes the ids and a follow state into item. A missing user or a
     * MastodonException sets Error with a reason; other exceptions propagate to the caller.
     */
    suspend fun loadRelationOfAccount(
        account: TPAccount,
        myScreenName: ScreenNameWIN,
        item: MultiAccountRelationItem,
        context: Context
    ) {
        val logger = MyLogger("loadRelationOfAccount")
        try {
            // Accountのクライアントを作成
            val mastodonClient = Mastodon4jUtil.getMastodonClient(account.accountIdWIN, logger)

            // 対象ユーザをこのアカウントのインスタンスで検索
            val findUserOnOtherInstanceDelegate = MstUserLookupDelegate(logger, context)
            val myUser = findUserOnOtherInstanceDelegate.findUserOnOtherInstance(
                mastodonClient,
                myScreenName.toAcct
            )

            logger.dd { "@${account.screenNameWIN} => ${myUser?.userName} (${myUser?.id})" }
            if (myUser == null) {
                logger.ee("@${account.screenNameWIN} user is null")
                item.state.value = MultiAccountRelationItem.State.Error
                item.errorReason = "user not found"
                // Returning here leaves userIdOnInstance and userFullAcct unchanged for the failed
                // lookup.
                return
            }

            // RelationshipRepositoryを作成
            val followMuteBlockRepository = MstRelationshipRepository(
                account.accountIdWIN,
                myUser.id,
                logger
            )

            // RelationshipをAPIで取得
            val relation = followMuteBlockRepository.loadAsync(false)
            logger.dd { "@${account.screenNameWIN} => following:${relation.isFollowing} followed:${relation.isFollowedBy} (${myUser.id})" }

            // State設定
            item.userIdOnInstance = myUser.id
            // The acct is built against the account's own instance, so it is the full form the
            // user has on that server.
            item.userFullAcct = myUser.toScreenNameWIN(account.instanceName).toAcct

            // Following but not followed back gives Loaded2; both directions give Loaded1; neither
            // gives Loaded4.
            item.state.value = if (relation.isFollowing && relation.isFollowedBy) {
                MultiAccountRelationItem.State.Loaded1_MutualFollow
            } else if (relation.isFollowing) {
                MultiAccountRelationItem.State.Loaded2_FollowingOnly
            } else if (relation.isFollowedBy) {
                MultiAccountRelationItem.State.Loaded3_FollowedOnly
            } else {
                MultiAccountRelationItem.State.Loaded4_NotFollowing_NotFollowed
            }
        } catch (e: MastodonException) {
            logger.ee("catch: @${account.screenNameWIN}")
            MstUtil.ee(e)
            item.state.value = MultiAccountRelationItem.State.Error
            // A null response body is recorded as "unknown error".
            item.errorReason = e.responseBody ?: "unknown error"
        }
    }

    /**
     * An empty string gives null without parsing, and a parse failure is logged and also gives
     * null.
     */
    fun parseDate(dateString: String): Date? {
        if (dateString.isEmpty()) {
            return null
        }
        return try {
            synchronized(sdf) { sdf.parse(dateString) }
        } catch (e: ParseException) {
            MyLog.ee(e)
            null
        }
    }
}

// 前後ページを判定する
//  - mastodon なので MaxId がある場合は前ページ
//  - MinId または SinceId がある場合は後ページ
fun MstPager.getGuessPagerType(): PagerType {
    // When both a max id and a min or since id are set the result is Unknown; with no ids at all
    // the type is the same as having only a min or since id.
    val hasMaxId = range.maxId != null
    val hasMinOrSinceId = range.sinceId != null || range.minId != null
    return when {
        !hasMaxId && !hasMinOrSinceId -> PagerType.InitialOrFollowing
        !hasMaxId && hasMinOrSinceId -> PagerType.InitialOrFollowing
        hasMaxId && !hasMinOrSinceId -> PagerType.PreviousOrGap
        else -> PagerType.Unknown
    }
}
