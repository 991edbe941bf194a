package com.fennoria.shared_core.util

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.TextView
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.IconSize
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPAccount
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object TPDialogUtil {

    /**
     * Builds the dialog of something done as account: title (when given) over the account's
     * color, which fills the title area once the dialog shows, and the icon of screenNameWIN
     * (the account's own, usually) loaded into the dialog's icon.
     */
    fun createDialogWithAccountColorAndIcon(
        context: Context,
        lifecycleScope: CoroutineScope,
        logger: MyLogger,
        builder: AlertDialogBuilderWrapper,
        account: TPAccount,
        screenNameWIN: ScreenNameWIN,
        title: String?,
    ): MyAlertDialog {
        if (title != null) {
            builder.setTitle(title)
        }
        val dialog = builder.create()

        val accountColor = account.accountColor
        if (accountColor != null) {
            logger.dd { "account color[$accountColor]: @$screenNameWIN" }
            dialog.alertDialog.setOnShowListener {
                val titleView = dialog.titleView ?: return@setOnShowListener
                (titleView.parent as? View ?: titleView).background =
                    SharedResourceUtil.makeAccountBackgroundDrawable2(accountColor)
                (titleView as? TextView)?.setTextColor(SharedResourceUtil.getTextColorOfBackgroundColor(accountColor))
            }
        }

        setAccountIconWithDelay(dialog, context, lifecycleScope, screenNameWIN, account.serviceType, account.accountIdWIN)
        return dialog
    }

    /**
     * The dialog shows at once; the account's icon replaces its icon when it has been loaded
     * (from the cache or the network). Without an icon the dialog keeps the one it has.
     */
    fun setAccountIconWithDelay(
        dialog: MyAlertDialog,
        context: Context,
        coroutineScope: CoroutineScope,
        screenNameWIN: ScreenNameWIN,
        serviceType: ServiceType,
        accountIdWIN: AccountIdWIN,
    ) {
        setAccountIconWithDelay(dialog.alertDialog, context, coroutineScope, screenNameWIN, serviceType, accountIdWIN)
    }

    fun setAccountIconWithDelay(
        dialog: AlertDialog,
        context: Context,
        coroutineScope: CoroutineScope,
        screenNameWIN: ScreenNameWIN,
        serviceType: ServiceType,
        accountIdWIN: AccountIdWIN,
    ) {
        coroutineScope.launch {
            val logger = MyLogger("TPDialogUtil")
            val drawable = AccountIconLoader(context, logger)
                .loadAccountIconDrawableAsync(accountIdWIN, screenNameWIN, serviceType)
            if (drawable != null) {
                dialog.setIcon(drawable)
            } else {
                logger.dd { "no icon[$screenNameWIN]" }
            }
        }
    }

    /**
     * The dialog shows at once; the image at imageUrl (a server's icon, say) replaces its icon once
     * loaded. If it can't be loaded the dialog keeps the icon it has.
     */
    fun setImageIconWithDelay(
        dialog: MyAlertDialog,
        context: Context,
        coroutineScope: CoroutineScope,
        imageUrl: String,
    ) {
        setImageIconWithDelay(dialog.alertDialog, context, coroutineScope, imageUrl)
    }

    fun setImageIconWithDelay(
        dialog: AlertDialog,
        context: Context,
        coroutineScope: CoroutineScope,
        imageUrl: String,
    ) {
        coroutineScope.launch {
            val logger = MyLogger("TPDialogUtil")
            val drawable = AccountIconLoader(context, logger)
                .loadAccountIconDrawable(imageUrl, IconSize(36).toPixel(context), null)
            if (drawable != null) {
                dialog.setIcon(drawable)
            } else {
                logger.dd { "no icon[$imageUrl]" }
            }
        }
    }
}
