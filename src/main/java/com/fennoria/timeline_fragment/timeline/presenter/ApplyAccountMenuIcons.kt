/*
 * Fetches account icon drawables off the main thread, then puts them into the menu items of an
 * icon dialog that already exists. loadAccountDrawables runs on Dispatchers.Default and shares a
 * ProgressDialog holder with it. Menu items are then updated in accountList order, each keyed by
 * account id.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import android.app.ProgressDialog
import androidx.fragment.app.FragmentActivity

import com.fennoria.domain.TPAccount
import com.fennoria.icon_api.IconAlertDialog

import jp.quasatro.util.MyLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

/**
 * メニューのアカウントアイコン登録(非同期対応)
 *
 * 非同期にアイコンを取得して、取得完了後に changeMenuItemIcon() でアイコンを設定する
 */
suspend fun applyAccountMenuIcons(
    accountList: MutableList<TPAccount>,
    activity: FragmentActivity,
    menuDialog: Ref.ObjectRef<IconAlertDialog?>
) {
    MyLog.dd("アカウントのDrawable一覧 取得開始(遅延)")
    // An empty list throws before any loading or dialog work starts.
    if (accountList.isEmpty()) {
        throw IllegalStateException("アカウント一覧がありません")
    }
    // The holder starts out null because the loading runnable shows a dialog only while it is
    // still null.
    val dialog = Ref.ObjectRef<ProgressDialog?>()
    dialog.element = null

    // アカウントアイコンを非同期で取得する
    val drawables = withContext(Dispatchers.Default) {
        loadAccountDrawables(activity, accountList, dialog)
    }
    MyLog.dd("アカウントのDrawable一覧 取得完了(${drawables.size()}/${accountList.size})")

    // アカウントアイコンをメニューに適用
    for (i in accountList.indices) {
        // Item i belongs to accountList[i]. An account with no loaded icon looks up null, and a
        // null menuDialog.element skips every update.
        menuDialog.element?.changeMenuItemIcon(i, drawables[accountList[i].accountId.value])
    }
}
