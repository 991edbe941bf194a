/*
 * Lets the user pick one of an account's Misskey channels and appends a channel pane to the deck
 * held by TabEditActivity. Like the antenna and list presenters, it checks a per-account cache
 * first. On a miss it loads in the activity's lifecycle scope, and an empty result shows a toast
 * and is not cached. Loading can throw NeedReauthException; prepareReauth then offers
 * reauthentication for the main account or shows only an error for other accounts. Each menu icon
 * shows how the account relates to the channel, and choosing an entry adds an MKY_CHANNEL pane to
 * mDeck.
 */
package com.fennoria.tab_edit.presenter

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.core.PaneInfoImpl
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R
import com.fennoria.shared_core.NeedReauthException
import com.fennoria.shared_core.presenter.ShowExceptionMessagePresenter
import com.fennoria.shared_core.ui.SubIconDrawable
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.fennoria.tab_edit.TabEditActivity
import com.fennoria.tab_edit.usecase.LoadMkyChannelsUseCase
import jp.quasatro.util.fixBounds
import kotlinx.coroutines.launch
import misskey4j.entity.Channel

class AddMisskeyChannelPresenter(private val activity: TabEditActivity) {
    private val logger = activity.logger
    private val mLastLoadedChannelMap = HashMap<AccountIdWIN, List<Channel>>()

    /**
     * Both branches append the exception cause's message in brackets; when there is no cause,
     * Kotlin string concatenation writes "[null]".
     */
    private fun prepareReauth(accountIdWIN: AccountIdWIN, e: NeedReauthException) {
        val context: Context = activity
        // The main account is identified by resolving AccountIdWIN.DEFAULT through
        // orMainAccountIdWIN and comparing the result with the given account.
        if (accountIdWIN == AccountIdWIN.DEFAULT.orMainAccountIdWIN()) {
            // メインアカウントの場合は再認証ダイアログ表示
            val builder = context.createIconAlertDialogBuilderFromIconProvider()
            builder.setMessage(
                context.getString(R.string.no_channel_privileges_and_reauth_confirm) + "\n\n[" + e.cause?.message + "]"
            )
            builder.setPositiveButton(com.fennoria.common.R.string.common_yes) {
                // Hands control to the activity with request code 101; this presenter does nothing
                // more after that.
                activity.doSaveAndFinish(101)
            }
            builder.setNegativeButton(com.fennoria.common.R.string.common_cancel, null)
            builder.show()
        } else {
            // 追加アカウントの場合はエラー表示のみ
            val message = context.getString(R.string.no_channel_privileges_for_sub_account) + "\n\n[" + e.cause?.message + "]"
            ShowExceptionMessagePresenter.showErrorMessageDialog(context, message)
        }
    }

    private fun showChannelsSelectAndAddMenu(list: List<Channel>, accountIdWIN: AccountIdWIN) {
        val builder = activity.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(R.string.add_channel_tab)
        for (item in list) {
            val name = item.name
            // A channel counts as the account's own when its userId equals the account's raw id;
            // own channels get the plain icon whatever their follow or favorite state.
            val drawable = if (item.userId == accountIdWIN.accountId.rawValue) {
                // 自分の作成したチャンネル
                TPIcons.channelsView.toDrawableWithBounds(activity)
            } else {
                // Following is checked before favorited, so a channel that is both followed and
                // favorited shows the following badge.
                if (item.isFollowing) {
                    // フォロー中
                    SubIconDrawable(
                        mainDrawable = TPIcons.channelsView.toDrawableWithBounds(activity),
                        subDrawable = TPIcons.following.toDrawableWithBounds(activity)
                    )
                } else if (item.isFavorited) {
                    // お気に入り登録済み
                    SubIconDrawable(
                        mainDrawable = TPIcons.channelsView.toDrawableWithBounds(activity),
                        subDrawable = TPIcons.addFavorite.toDrawableWithBounds(activity)
                    )
                } else {
                    // フォローもお気に入り登録もしていない
                    SubIconDrawable(
                        mainDrawable = TPIcons.channelsView.toDrawableWithBounds(activity),
                        subDrawable = TPIcons.debugInfo.toDrawableWithBounds(activity)
                    )
                }
            }
            // fixBounds runs on whichever drawable was chosen, whether a plain icon or a
            // SubIconDrawable.
            drawable.fixBounds()
            builder.addMenu(MenuIcon(drawable), name) {
                val paneInfo = PaneInfoImpl(PaneType.MKY_CHANNEL)
                paneInfo.param.channelId = item.id
                paneInfo.param.channelName = item.name
                paneInfo.accountIdWIN = accountIdWIN.orMainAccountIdWIN()
                activity.mDeck.value?.add(paneInfo)
                activity.dumpDeck("channel added")

                // Reassigns the in-place-modified deck so the change is published through mDeck.
                activity.mDeck.value = activity.mDeck.value
            }
        }
        builder.create().show()
    }

    fun showChannelsSelectMenuForAccount(accountIdWIN: AccountIdWIN) {
        val lastLoadedChannelList = mLastLoadedChannelMap[accountIdWIN]
        if (lastLoadedChannelList != null) {
            showChannelsSelectAndAddMenu(lastLoadedChannelList, accountIdWIN)
        } else {
            activity.lifecycleScope.launch {
                // Only the load is inside try. A NeedReauthException ends the coroutine without
                // caching, so the next request loads again. Other exceptions are not caught here.
                val channelList = try {
                    val loadMkyChannelsUseCase = LoadMkyChannelsUseCase()
                    loadMkyChannelsUseCase.getAsync(activity, accountIdWIN, logger)
                } catch (e: NeedReauthException) {
                    prepareReauth(accountIdWIN, e)
                    return@launch
                }
                // An empty result shows a toast and is not cached, so the next request for this
                // account loads again.
                if (channelList.isEmpty()) {
                    Toast.makeText(activity, R.string.no_channels, Toast.LENGTH_SHORT).show()
                    return@launch
                }
                mLastLoadedChannelMap[accountIdWIN] = channelList
                showChannelsSelectAndAddMenu(channelList, accountIdWIN)
            }
        }
    }
}
