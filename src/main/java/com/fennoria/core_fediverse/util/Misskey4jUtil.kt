/*
 * Collects Misskey helpers built on misskey4j: creating clients for an account or for a public
 * server, mapping each MkyVisibilityType to a label resource and icon, trimming a note into a
 * short heading, and turning exceptions into messages. loadRelationOfAccount ties several of these
 * together. It gets a client for the account, looks up the target user on that account's instance,
 * asks MkyRelationshipRepository for the follow relationship and writes the outcome into a
 * MultiAccountRelationItem. Account clients come through a MisskeyAccountProvider that is built
 * fresh on each call from the account's raw instance name.
 */
package com.fennoria.core_fediverse.util

import android.content.Context
import androidx.annotation.StringRes
import com.fennoria.core_fediverse.MisskeyAccountProvider
import com.fennoria.core_fediverse.MisskeyExceptionToMessageConverter
import com.fennoria.core_fediverse.presenter.MkyUserLookupDelegate
import com.fennoria.shared_core.repository.MkyRelationshipRepository
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPAccount
import com.fennoria.domain_fediverse.getHumanReadableContent
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.public_resource.R
import com.fennoria.shared_api.ExceptionToMessageConverter
import com.fennoria.shared_api.MultiAccountRelationItem
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkUtil
import misskey4j.Misskey
import misskey4j.MisskeyException
import misskey4j.MisskeyFactory
import misskey4j.entity.Note

object Misskey4jUtil {

    /**
     * Builds a new MisskeyAccountProvider on every call, keyed by the raw instance name, so no
     * client is kept between calls here.
     */
    fun getMisskeyInstance(account: TPAccount, logger: MyLogger): Misskey {
        val misskeyAccountProvider = MisskeyAccountProvider(account.instanceName.rawValue, logger)
        return misskeyAccountProvider.getMisskeyInstance(account)
    }

    // get Misskey instance of unauthorized client (NOT specified account)
    fun getMisskeyPublicInstance(serverName: String): Misskey {
        // return misskey4j.Misskey
        return MisskeyFactory.getInstance(serverName)
    }

    /**
     * Pairs one visibility with the string resource for its label and the icon that shows it.
     */
    data class VisibilityResources(
        val visibility: MkyVisibilityType,
        @StringRes val textId: Int,
        val iconId: Icon,
    )

    /**
     * Built once on first access and then reused. Both lookups below scan it linearly and take the
     * first entry whose visibility matches.
     */
    val visibilityResources by lazy {
        arrayOf(
            VisibilityResources(MkyVisibilityType.Public, R.string.visibility_mky_public, EntypoIcon.GLOBE),
            VisibilityResources(MkyVisibilityType.Home, R.string.visibility_mky_home, EntypoIcon.HOME),
            VisibilityResources(MkyVisibilityType.Followers, R.string.visibility_mky_followers, EntypoIcon.LOCK),
            VisibilityResources(MkyVisibilityType.Specified, R.string.visibility_mky_specified, EntypoIcon.MAIL),
        )
    }

    fun getVisibilityStringRes(visibility: MkyVisibilityType): Int {
        // Falls back to the public label when the visibility has no entry, so callers always get a
        // usable resource id.
        return visibilityResources.firstOrNull { it.visibility == visibility }?.textId ?: R.string.visibility_mky_public
    }

    fun getVisibilityIcon(visibility: MkyVisibilityType): Icon {
        // Same fallback rule as the label lookup: a visibility with no entry shows the globe icon.
        return visibilityResources.firstOrNull { it.visibility == visibility }?.iconId ?: EntypoIcon.GLOBE
    }

    // 文面からヘッダっぽいテキストを抽出する
    fun getHeadingText(note: Note?, maxLength: Int = 10): String {
        // A note whose text is null yields an empty heading, because this check runs before
        // getHumanReadableContent ever sees the note.
        if (note == null || note.text == null) {
            return ""
        }
        val text = getHumanReadableContent(note)
        return TkUtil.getHeadingTextWithDots(text, maxLength)
    }

    /**
     * Returns null for any Throwable that is not a MisskeyException; a new converter is created on
     * each call.
     */
    fun convertMisskeyExceptionToMessage(context: Context, e: Throwable): ExceptionToMessageConverter.Result? =
        (e as? MisskeyException)?.let { MisskeyExceptionToMessageConverter().convert(context, it) }

    @Suppress("unused")
    suspend fun loadRelationOfAccount(
        account: TPAccount,
        screenNameWIN: ScreenNameWIN,
        item: MultiAccountRelationItem,
        context: Context,
    ) {
        val logger = MyLogger("loadRelationOfAccount")
        // Failures are recorded on item rather than thrown, but only MisskeyException is caught;
        // any other exception reaches the caller.
        try {
            // The AccountIdWIN overload throws MisskeyException when the account has no client, so
            // that case lands in the catch below and marks the item as Error.
            val misskey = getMisskeyInstance(account.accountIdWIN, logger)

            // このインスタンスのユーザ情報を取得
            val user = MkyUserLookupDelegate(logger, context).findUserOnOtherInstance(
                misskey,
                screenNameWIN.screenName,
                screenNameWIN.instanceName,
                account.accountIdWIN,
            )
            logger.dd { "@${account.screenNameWIN} => ${user?.username} (${user?.id})" }

            // Stops before any relationship query, leaving userIdOnInstance and userFullAcct as
            // they were.
            if (user == null) {
                logger.ee("@${account.screenNameWIN} user is null")
                item.state.value = MultiAccountRelationItem.State.Error
                item.errorReason = "user not found"
                return
            }

            // 相互フォロー関係をサーバ問い合わせ
            val fetcher = MkyRelationshipRepository(
                account.accountIdWIN,
                user.id,
                logger,
            )
            val relationship = fetcher.loadAsync(false)
            logger.dd { "@${account.screenNameWIN} => following:${relationship.isFollowing} followed:${relationship.isFollowed} (${user.id})" }

            // Filled only on the success path and before the state is set, so a Loaded state from
            // this method always comes with the user id and full acct in place.
            item.userIdOnInstance = user.id
            item.userFullAcct = user.toScreenNameWIN(account.instanceName).toAcct

            // Example: isFollowing true and isFollowed false skips the mutual branch and gives
            // Loaded2_FollowingOnly; both false falls through to Loaded4.
            item.state.value = when {
                relationship.isFollowing && relationship.isFollowed -> MultiAccountRelationItem.State.Loaded1_MutualFollow
                relationship.isFollowing -> MultiAccountRelationItem.State.Loaded2_FollowingOnly
                relationship.isFollowed -> MultiAccountRelationItem.State.Loaded3_FollowedOnly
                else -> MultiAccountRelationItem.State.Loaded4_NotFollowing_NotFollowed
            }

        } catch (e: MisskeyException) {
            logger.ee("catch: @${account.screenNameWIN}", e)
            item.state.value = MultiAccountRelationItem.State.Error
            // errorReason takes the exception message, which may be null.
            item.errorReason = e.message
        }
    }

    /**
     * Unlike the TPAccount overload, a missing account becomes a MisskeyException wrapping an
     * IllegalStateException, so callers that catch only MisskeyException still handle it.
     */
    fun getMisskeyInstance(accountIdWIN: AccountIdWIN, logger: MyLogger): Misskey {
        val misskeyAccountProvider = MisskeyAccountProvider(accountIdWIN.instanceName.rawValue, logger)
        return (misskeyAccountProvider.getMisskeyInstance(accountIdWIN)
            ?: throw MisskeyException(IllegalStateException("no account for $accountIdWIN")))
    }
}
