/*
 * Builds and shows a dialog that lists accounts so the user can pick one. showAsync loads the
 * accounts and their profile data through AccountLoader, then adds one menu row per account. Each
 * row's label comes from makeAccountNameSpannable, and its avatar, sub-icon, background and color
 * label come from the account, its loaded profile and its saved server info. Tapping a row closes
 * the dialog and hands the account to onSelected, and the dismiss listener runs onDismissed. The
 * dialog object is created last and stored in a field, so row handlers built earlier can close it.
 */
package com.fennoria.main_usecase_impl.usecase

import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import com.fennoria.core_fediverse.loadMkyServerInfoFromFileOrNull
import com.fennoria.core_fediverse.loadMstInstanceInfoFromFileOrNull
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.public_resource.R as PublicResourceR
import com.fennoria.core.C
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.isDarkColor
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ShowAccountListDelegate: KoinComponent {
    private val editionDetector: EditionDetector by inject()
    private val logger = MyLogger("")
    /**
     * Assigned only in showAsync, just before show, so a row tap, which can happen only after
     * show, always finds it set; reading it earlier would throw.
     */
    private lateinit var dialog: IconAlertDialog

    fun makeAccountNameSpannable(
        account: TPAccount,
        context: Context
    ): Spannable {
        val ssb = SpannableStringBuilder()

        // 背景指定がある場合のみ文字色を変更
        val color = account.accountColor
        val defaultTextColor = Theme.currentTheme.systemTextColor
        // A colored account also gets that color as its row background in showAsync, so its label
        // color is computed from the same value.
        val textColor = if (color != null) TPColor(SharedResourceUtil.getTextColorOfBackgroundColor(color)) else defaultTextColor

        val alias = account.accountAlias
        if (alias != null) {
            ssb.appendWith(alias)
                .foregroundColor(textColor)
            ssb.append("\n")
            // The handle is screenNameWIN.stripTwTaiBsInstance, the same form as the no-alias
            // branch.
            ssb.appendWith("(@" + account.screenNameWIN.stripTwTaiBsInstance + ")")
                .relativeSize(0.8f) // 80%
                .italic()
                .foregroundColor(if (textColor.isDarkColor()) TPColor.COLOR_GRAY else TPColor.COLOR_WHITE_C0)
        } else {
            ssb.appendWith("@" + account.screenNameWIN.stripTwTaiBsInstance)
                .foregroundColor(textColor)
        }

        return ssb
    }

    /**
     * selectableAccounts and serviceTypes go unchanged to AccountLoader.loadAsync, and the
     * accounts it returns become the rows in that order. onDismissed may be null.
     */
    suspend fun showAsync(
        selectableAccounts: List<TPAccount>?,
        context: Context,
        title: String?,
        selectedAccountId: AccountIdWIN,
        serviceTypes: List<ServiceType>,
        onSelected: (TPAccount) -> Unit,
        onDismissed: (() -> Unit)?,
    ) {
        val accountListHelper = AccountLoader(logger, context)
        // userMap is keyed by the account id's raw value, which is how each row finds its profile
        // below.
        val (accounts, userMap) = accountListHelper.loadAsync(selectableAccounts, serviceTypes)
        logger.dd { "start: selectableAccounts[${selectableAccounts?.size}]->[${accounts.size}, ${userMap.size}" }
        val alertDialogBuilder = createIconAlertDialogBuilderFromIconProvider(context)
        // A null title falls back to the account_list string resource.
        if (title != null) {
            alertDialogBuilder.setTitle(title)
        } else {
            alertDialogBuilder.setTitle(PublicResourceR.string.account_list)
        }
        alertDialogBuilder.setIcon(TPIcons.accounts.toDrawable(context))

        // アカウント一覧
        for (tpAccount in accounts) {
            val accountNameSpannable = makeAccountNameSpannable(tpAccount, context)
            // The click handler dismisses the dialog first and then calls onSelected with this
            // row's account.
            val twitterMenuItem = alertDialogBuilder.addMenu(
                MenuIcon(TPIcons.user, C.ACCOUNT_LIST_ICON_SIZE_DIP),
                accountNameSpannable
            ) {
                dialog.dismiss()
                onSelected(tpAccount)
            }
            // アカウント色に応じたメニュー背景色の設定
            tpAccount.accountColor?.let {
                twitterMenuItem.setBackgroundDrawable(SharedResourceUtil.makeAccountBackgroundDrawable2(it))
            }

            tpAccount.accountColor?.let {
                twitterMenuItem.setLeftColorLabel(TPColor(it))
            }

            // The selected account gets an orange label. It runs after the account-color call
            // above, so a colored account that is also selected still shows orange.
            if (selectedAccountId == tpAccount.accountIdWIN) {
                twitterMenuItem.setLeftColorLabel(TPColor.COLOR_ORANGE)
            }

            // If no profile entry exists for the account, the row gets no avatar and no sub-icon,
            // and the miss is only logged.
            val wrappedUser = userMap[tpAccount.accountId.rawValue]
            val url = wrappedUser?.avatarUrl
            if (url != null) {
                logger.dd { "account[@${tpAccount.screenNameWIN}] (${tpAccount.accountId}) avatar[$url]" }
                twitterMenuItem.setLeftIconUrl(url)
                twitterMenuItem.setLeftIconRounded(TPConfig.useRoundedThumbnail.value)
                twitterMenuItem.setLeftIconSizeDip(C.ACCOUNT_LIST_ICON_SIZE_DIP)
                when(tpAccount.serviceType) {
                    // The badge appears only in the full edition and only when another service
                    // type is also listed. For example, serviceTypes [Twitter] gives no badge,
                    // while [Twitter, Mastodon] gives one at 0.45 scale.
                    ServiceType.Twitter -> if (editionDetector.editionType.isFull() && serviceTypes.any { it != ServiceType.Twitter } ) {
                        // 「公式」アイコン
                        twitterMenuItem.setLeftSubIconUrl(
                            "https://www.dropbox.com/s/zif4q7wc0s5gd9z/official_twitter_logo_blue.png?dl=1", 0.45f, 0
                        )
                    }
                    ServiceType.Mastodon -> {
                        // The instance info is read from a saved file; when it is missing, null is
                        // passed as the sub-icon URL.
                        val instanceInfo = loadMstInstanceInfoFromFileOrNull(tpAccount.instanceName, logger)
                        twitterMenuItem.setLeftSubIconUrl(instanceInfo?.thumbnail, 0.5f, 0)
                    }
                    ServiceType.Misskey -> {
                        // Misskey works like Mastodon, but it uses the saved server meta's icon
                        // URL at 0.5 scale.
                        val meta = tpAccount.instanceName.loadMkyServerInfoFromFileOrNull(logger)
                        twitterMenuItem.setLeftSubIconUrl(meta?.iconUrl, 0.5f, 0)
                    }
                    else -> {}
                }
            } else {
                logger.dd { "account[@${tpAccount.screenNameWIN}] (${tpAccount.accountId}) not found" }
            }
        }
        // The listener is registered on the underlying builder ab, before create.
        alertDialogBuilder.ab.setOnDismissListener {
            logger.dd { "dismiss" }
            onDismissed?.invoke()
        }
        // The field is set before show, so every row handler created in the loop can dismiss this
        // dialog.
        dialog = alertDialogBuilder.create()
        dialog.show()
    }

    /**
     * Every argument is forwarded unchanged to showAsync, so both entry points behave the same.
     */
    suspend fun showAsyncSimple(
        selectableAccounts: List<TPAccount>?,
        context: Context,
        title: String?,
        selectedAccountId: AccountIdWIN,
        serviceTypes: List<ServiceType>,
        onSelected: (TPAccount) -> Unit,
        onDismissed: (() -> Unit)?,
    ) {
        showAsync(
            selectableAccounts,
            context,
            title,
            selectedAccountId,
            serviceTypes,
            onSelected,
            onDismissed,
        )
    }
}
