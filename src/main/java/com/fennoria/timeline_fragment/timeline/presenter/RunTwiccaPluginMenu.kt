/*
 * Adds twicca plugin entries and shortcut buttons to a status tap menu as an extension of
 * ShowStatusClickMenuPresenter, using its fragment, resolve-info list, dialog and button ids.
 * Plugin icons are loaded on Dispatchers.Default. If the fragment is still alive, one menu item is
 * added for each resolve info and the dialog is refreshed. Each configured shortcut slot whose
 * action is TWICCA_PLUGIN is then set up.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import android.app.Activity
import android.view.View
import android.widget.ImageButton

import com.fennoria.shared_core.TPConfig
import com.fennoria.domain.TapMenuShortCutButtonAction
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.timeline_fragment.util.FragmentUtil

import jp.quasatro.util.MyLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import twitter4j.User

@Suppress("MagicNumber")
suspend fun ShowStatusClickMenuPresenter.runTwiccaPluginMenu(
    activity: Activity,
    dialogBuilder: IconAlertDialogBuilder,
    fromUser: User,
    status: twitter4j.Status,
    rawStatus: twitter4j.Status,
    customView: View,
    isRetweet: Boolean
) {
    // twicca プラグインのメニュー項目を追加
    MyLog.dd("twicca 対応アプリアイコン取得")
    val drawables = withContext(Dispatchers.Default) {
        // Any failure while building the icons becomes null, so the menu simply gets no plugin
        // items.
        runCatching {
            TwiccaPluginUtil.createMenuItemDrawableList(mFragment.activity, mResolveInfoList, 96)
        }.getOrNull()
    }
    MyLog.dd("twicca 対応アプリアイコン取得完了(${drawables?.size}, ${mResolveInfoList?.size})")

    // This is checked after the suspension because the fragment can go away while the icons load.
    if (!mFragment.isFragmentAlive()) {
        // フラグメントが生きていなければ何もしない
        return
    }

    if (drawables != null) {
        val packageManager = activity.packageManager
        // drawables is indexed in parallel with mResolveInfoList, so entry i gets icon i.
        for (i in mResolveInfoList!!.indices) {
            val info = mResolveInfoList!![i]
            dialogBuilder.addMenu(info.loadLabel(packageManager).toString(), drawables[i]) {
                onTwiccaMenuItemSelected(info)
            }
        }

        // Items are added after the dialog was built, so the dialog has to be notified before they
        // appear.
        mDialog.notifyDataSetChanged()
    }

    // ボタンの構築 と 各ボタンの初期状態設定
    val targetUserId = mFragment.getTabAccountUserId()
    // This is computed once and shared by every button set up below.
    val retweetedByMe = FragmentUtil.isRetweetedByMe(rawStatus, targetUserId)
    val fragmentActivity = mFragment.activity
    // A button's position in buttonIds selects its action from TPConfig.tapMenuButtonFunctions,
    // and only TWICCA_PLUGIN slots are handled here.
    for ((index, buttonId) in buttonIds.withIndex()) {
        @Suppress("UnnecessaryVariable")
        val buttonIndex = index
        val action = TPConfig.tapMenuButtonFunctions[buttonIndex]
        if (action != TapMenuShortCutButtonAction.TWICCA_PLUGIN) {
            continue
        }
        val button = customView.findViewById<View>(buttonId) as ImageButton
        setupBottomShortcutButton(
            buttonIndex,
            rawStatus,
            status,
            fromUser,
            fragmentActivity,
            action,
            button,
            isRetweet,
            retweetedByMe
        )
    }
}
