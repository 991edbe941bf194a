/*
 * Builds a dialog that shows, for each Twitter account, how it relates to one target screen name,
 * and passes the follow or unfollow choice to a callback. `show` is the entry point. On its first
 * use, or while `relationshipMap` is still empty, it calls `loadRelationships`. That method fills
 * the relationship cache, the target icon and the per-account icons. `createItemText` then reads
 * that shared state to build each menu row. The relationship cache lives as long as this presenter
 * and is never cleared here.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.AccountId
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.ScreenName
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.AccountIconLoader
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.appendWith

import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.fixBounds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import twitter4j.Relationship
import twitter4j.TwitterException
import twitter4j.User

class ShowTwAccountRelationshipListPresenter(private val f: PagerFragmentImpl) {
    private val logger: MyLogger = f.logger
    /**
     * Lazy, so `requireContext` is only called on first use, after the fragment is attached.
     */
    private val context by lazy { f.requireContext() }
    /**
     * Used for the arrow-style relation icon drawn between the two account icons.
     */
    private val relationIconSizePx by lazy { IconSize(36).toPixel(context) }
    private val iconSizePx by lazy { IconSize(48).toPixel(context) }
    /**
     * Keyed by account id. An account whose lookup threw `TwitterException` has no entry, which
     * later shows as "???" and a toast.
     */
    private val relationshipMap = mutableMapOf<AccountId, Relationship>()
    /**
     * Keyed by the keys of the `accountUsers` map given to `loadRelationships`. It stays null
     * until that method reaches the icon step.
     */
    private var accountDrawables: HashMap<String, Drawable>? = null
    private var targetUserIconDrawable: Drawable? = null
    /**
     * Returns true only when a `TwitterException` escapes the loop below, which tells `show` to
     * abort. Returns false otherwise, even if every single lookup failed.
     */
    private suspend fun loadRelationships(
        context: Context,
        accounts: List<TPAccount>,
        screenName: ScreenName,
        accountUsers: HashMap<String, User>,
        fennoRiaInterface: FennoRiaInterface
    ): Boolean {
        // Not cancellable (false), and it is closed in `finally` on every exit path.
        val psd = ProgressDialogSupport()
        return try {
            psd.show(
                context,
                "Loading...(0/${accounts.size})",
                false
            )
            CoroutineUtil.withNetworkContext {
                accounts.forEachIndexed { index, account ->
                    logger.dd("[${account.screenName}] get relationship...")
                    // Per-account failures are caught here, so one account that can't be read
                    // doesn't stop the rest from loading.
                    try {
                        relationshipMap[account.accountId] = Twitter4JUtil.getTwitterInstance(account.accountId).let { twitter ->
                            f.pagerFragmentViewModel.lastTwitterRequestDelegate.withProfileRateLimit(null, "showFriendship") {
                                twitter.showFriendship(
                                        account.screenName.rawValue,
                                        screenName.rawValue
                                )
                            }
                        }.also {
                            logger.dd("[${account.screenName}] relationship => [$it]")
                        }!!
                    } catch (e: TwitterException) {
                        logger.w(e)
                    }
                    // The progress message must be changed on the main thread, because this loop
                    // runs in the network context.
                    withContext(Dispatchers.Main) {
                        // For example, with 3 accounts the message reads 1/3, 2/3, 3/3 as each
                        // lookup finishes.
                        psd.setMessage("Loading...(" + (index + 1) + "/" + accounts.size + ")")
                    }
                }

                targetUserIconDrawable = AccountIconLoader(context, logger).loadTwitterAccountIconDrawableAsync(screenName.withTwitterInstance, iconSizePx)
                // Applies the rounded-thumbnail setting to the icon. The bounds are then set to a
                // square of `iconSizePx`.
                targetUserIconDrawable = TPImageUtil.getRoundedDrawable(context, targetUserIconDrawable!!, TPConfig.useRoundedThumbnail.value)
                targetUserIconDrawable?.setBounds(0, 0, iconSizePx, iconSizePx)
                // Rebuilt on each load, so icons from an earlier load are dropped.
                accountDrawables = hashMapOf()
                accountUsers.forEach { (screenName, user) ->
                    AccountIconLoader(context, logger).loadTwitterAccountIconDrawableAsyncByUser(user, iconSizePx, null)?.also {
                        val drawableAfter = TPImageUtil.getRoundedDrawable(context, it, TPConfig.useRoundedThumbnail.value)
                        drawableAfter.fixBounds()
                        accountDrawables!![screenName] = drawableAfter
                    }
                }
            }
            // False means the dialog may be shown.
            false
        } catch (e: TwitterException) {
            logger.ee(e)
            CoroutineUtil.showCommonErrorMessageToastOrDialog(fennoRiaInterface, e)
            true
        } finally {
            psd.close()
        }
    }

    /**
     * The callback receives true when the account does not yet follow the target, meaning a follow
     * is wanted, and false when it should unfollow.
     */
    fun show(
        screenName: ScreenName,
        onClick: (follow: Boolean, screenName: ScreenName, account: TPAccount) -> Unit
    ) {
        val context = f.requireContext()
        // Without an attached activity there is no scope to launch in, so nothing happens.
        val fennoRiaInterface = f.fennoRiaActivity ?: return
        fennoRiaInterface.lifecycleScope.launch(Dispatchers.Main) {
            // アカウント一覧と現在選択中のアカウント情報を取得する
            val (accounts, accountUsers) = AccountLoader(logger, null).loadAsync(serviceTypes = listOf(ServiceType.Twitter))

            // アカウント毎のRelationship情報の取得が1回も完了していなければ取得する
            // 1回AとBのRelationship情報の取得が完了すればfollow/followなど完了状態は変わらないので
            // 1回の取得でokという前提
            if (relationshipMap.isEmpty()) {
                val accountLoaded = loadRelationships(context, accounts, screenName, accountUsers, fennoRiaInterface)
                if (accountLoaded) {
                    // Loading failed: the error was already reported inside `loadRelationships`,
                    // so no dialog is shown.
                    return@launch
                }
            }

            val dialogBuilder = context.createIconAlertDialogBuilderFromIconProvider()
            val dialogTitle = context.getString(R.string.follow_or_unfollow) + " @" + screenName
            dialogBuilder.setTitle(dialogTitle)
            dialogBuilder.setIcon(TPIcons.accounts.toDrawable(context))
            // Marks the account that matches this tab's account id, so the user can see which one
            // is current.
            val currentAccount = accounts.firstOrNull { it.accountId == f.tabAccountId }
            val currentAccountName = currentAccount?.screenName
            accounts.forEach { account ->
                val item = dialogBuilder.addMenu(createItemText(account, screenName)) {
                    val relationship = relationshipMap[account.accountId]
                    if (relationship != null) {
                        // Inverts the cached following flag. For example, an account that already
                        // follows the target passes false, which means unfollow.
                        onClick.invoke(!relationship.isSourceFollowingTarget, screenName, account)
                    } else {
                        // アカウントが認証されていない場合には relationship の取得ができないのでエラー扱いとする
                        Toast.makeText(context, "account not authorized", Toast.LENGTH_SHORT).show()
                    }
                }
                // 現在指定しているアカウントであることを示す
                if (account.screenName == currentAccountName) {
                    item.setLeftColorLabel(TPColor.COLOR_ORANGE)
                }
            }
            // The positive button only dismisses the dialog.
            dialogBuilder.setPositiveButton(R.string.common_cancel)
            dialogBuilder.show()
        }
    }

    /**
     * Appends the text, then replaces its span with the icon, shifted vertically by `baseLine`.
     */
    private fun appendRelationIcon(
            ssb: SpannableStringBuilder,
            text: String,
            iconId: IconWithColor,
            iconSizePx: Int,
            baseLine: Double
    ) {
        val newSpan = ssb.appendWith(text)
        newSpan.drawable(iconId.toDrawableWithBounds(f.requireContext(), iconSizePx), baseLine.toFloat())
    }

    /**
     * Reads `relationshipMap`, `targetUserIconDrawable` and `accountDrawables`, so it requires
     * `loadRelationships` to have run first.
     */
    private fun createItemText(account: TPAccount, screenName: ScreenName): Spanned {
        // 表示文字列の組み立て
        //   @character
        //   <-- 相互フォロー -->   @account
        //   <-- followed ---   @account
        //   < following ->     @account
        val relationship = relationshipMap[account.accountId]
        // True when the account follows the target user.
        val source = relationship?.isSourceFollowingTarget
        // True when the target user follows the account.
        val target = relationship?.isSourceFollowedByTarget
        val ssb = SpannableStringBuilder()
        // 対象ユーザのアイコンと名前を追加
        targetUserIconDrawable?.let {
            val span = ssb.appendWith(" @$screenName")
            span.drawable(it, 0f)
        }

        ssb.append(" ")
        // Offsets the smaller relation icon against the larger account icons. When the pixel sizes
        // keep the 36:48 ratio, this gives 0.75 × -1.625 + 1.3125 = 0.09375.
        val baseLine = relationIconSizePx.toDouble() / iconSizePx * -1.625 + 1.3125
        // If either flag is missing, no relationship was loaded for this account, so the "???"
        // branch is used.
        if (!(source == null || target == null)) {
            if (source && target) {
                // フォロー済み && フォローされている
                appendRelationIcon(
                    ssb,
                    " <-> ",
                    TPIcons.accountMutualFollow,
                    relationIconSizePx,
                    baseLine
                )
            } else if (source && !target) {
                // フォロー済み && フォローされていない
                appendRelationIcon(
                    ssb,
                    " <-- ",
                    TPIcons.accountFollowed,
                    relationIconSizePx,
                    baseLine
                )
            } else if (!source && target) {
                // フォローしていない && フォローされている
                appendRelationIcon(
                    ssb,
                    " --> ",
                    TPIcons.accountFollowing,
                    relationIconSizePx,
                    baseLine
                )
            } else {
                // フォローしていない && フォローされていない
                appendRelationIcon(
                    ssb,
                    " --- ",
                    TPIcons.accountNotMutualFollow,
                    relationIconSizePx,
                    baseLine
                )
            }
        } else {
            appendRelationIcon(
                ssb,
                " ??? ",
                TPIcons.accountNotAuthorized,
                relationIconSizePx,
                baseLine
            )
        }

        ssb.append(" ")
        // The lookup uses the account id value, so it only finds an icon when the `accountUsers`
        // keys match that form. Otherwise the icon is left out.
        val drawable = accountDrawables!![account.accountId.value]
        if (null != drawable) {
            ssb.appendWith(" @${account.screenName}").also { span ->
                span.drawable(drawable, 0f)
            }
        }
        // The screen name is always added as superscript text, whether or not an icon was found.
        ssb.appendWith("  @" + account.screenName)
            .also { span ->
                span.superscript(1.0)
            }
        return ssb
    }
}
