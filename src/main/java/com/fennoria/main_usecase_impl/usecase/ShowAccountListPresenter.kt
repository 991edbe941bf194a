package com.fennoria.main_usecase_impl.usecase

import androidx.lifecycle.lifecycleScope
import com.fennoria.core.C
import com.fennoria.core.FennoRiaInterface
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.UserWrap
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.SharedUtil
import kotlinx.coroutines.launch

/**
 * The account list of the main screen: one row per account (a tap switches to it, its right icon
 * opens the account's sub menu), then adding an account and, with two or more, reordering them.
 * Switching stores the picked account as the current one and restarts the main screen.
 */
class ShowAccountListPresenter(private val tp: FennoRiaInterface) {

    private val logger = tp.logger

    /**
     * Set just before show, so the row handlers (which run only after show) can close it.
     */
    private var dialog: IconAlertDialog? = null

    fun show() {
        tp.lifecycleScope.launch {
            showAsync()
        }
    }

    private suspend fun showAsync() {
        val currentAccountIdWIN = tp.accountProvider.mainAccountIdWIN

        // アカウントが無ければ読み込まない (AccountLoader は空の一覧を受け付けない)
        val (accounts, userWrapMap) = if (tp.accountRepository.accounts.isEmpty()) {
            AccountLoader.Result(listOf(), hashMapOf())
        } else {
            AccountLoader(logger, tp).loadAsync(null, ServiceType.All)
        }
        logger.dd { "accounts[${accounts.size}], current[$currentAccountIdWIN]" }
        val accountList = accounts.toMutableList()

        val builder = tp.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.account_list)
        builder.setIcon(TPIcons.accounts.toDrawable(tp))

        val delegate = ShowAccountListDelegate()
        accountList.forEachIndexed { position, account ->
            val userWrap = userWrapMap[account.accountId.rawValue]
            val item = builder.addMenu(
                MenuIcon(TPIcons.user, C.ACCOUNT_LIST_ICON_SIZE_DIP),
                delegate.makeAccountNameSpannable(account, tp)
            ) {
                dialog?.dismiss()
                onAccountSelected(account, currentAccountIdWIN)
            }
            account.accountColor?.let {
                item.setBackgroundDrawable(SharedResourceUtil.makeAccountBackgroundDrawable2(it))
            }
            account.accountColor?.let {
                item.setLeftColorLabel(TPColor(it))
            }
            // The current account is marked orange, over its account color.
            if (account.accountIdWIN == currentAccountIdWIN) {
                item.setLeftColorLabel(TPColor.COLOR_ORANGE)
            }
            userWrap?.avatarUrl?.let { url ->
                item.setLeftIconUrl(url)
                item.setLeftIconRounded(TPConfig.useRoundedThumbnail.value)
                item.setLeftIconSizeDip(C.ACCOUNT_LIST_ICON_SIZE_DIP)
            }
            item.setRightIcon(TPIcons.subMenuIcon) {
                showAccountSubMenu(account, currentAccountIdWIN, position, accountList, userWrap)
            }
        }

        // アカウント追加
        builder.addMenu(MenuIcon(TPIcons.addButton), R.string.account_add) {
            AddAccountPresenter(tp).addAccount(accountList.size, false)
        }

        // 並べ替え
        if (accountList.size >= 2) {
            builder.addMenu(MenuIcon(TPIcons.reorderButton), R.string.account_reorder) {
                tp.lifecycleScope.launch {
                    ShowReorderAccountsDialogPresenter(tp).show {
                        // 並べ替え後の一覧を改めて表示する
                        show()
                        true
                    }
                }
            }
        }

        dialog = builder.create().also { it.show() }
    }

    private fun showAccountSubMenu(
        account: TPAccount,
        currentAccountIdWIN: AccountIdWIN,
        position: Int,
        accountList: MutableList<TPAccount>,
        userWrap: UserWrap?,
    ) {
        ShowAccountSubMenuPresenter(tp, dialog).show(account, currentAccountIdWIN, position, accountList, userWrap)
    }

    /**
     * The current account is left as it is; another account becomes the current one and the main
     * screen restarts with it.
     */
    private fun onAccountSelected(account: TPAccount, currentAccountIdWIN: AccountIdWIN) {
        if (account.accountIdWIN == currentAccountIdWIN) {
            logger.ii("現在と同じアカウントなので何もしない")
            return
        }
        logger.ii("アカウント切り替え: [$currentAccountIdWIN] -> [${account.accountIdWIN}]")
        tp.accountProvider.saveCurrentAccountToSharedPreferences(account)
        SharedUtil.doRestartFennoRiaActivity(tp)
    }
}
