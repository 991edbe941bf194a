/*
 * Finds apps that handle the twicca show-tweet intent and stores them in the presenter's
 * mResolveInfoList, sorted by display name. It returns their icons in that same order, so each
 * icon's index matches its ResolveInfo, or it returns null when no app matches.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable
import com.fennoria.core.util.TwiccaUtil
import jp.quasatro.util.MyLog
import kotlinx.coroutines.delay

class TwiccaDrawablesLoader(
    private val presenter: ShowStatusClickMenuPresenter,
    private val activity: Activity,
    ) {
    suspend fun load(): List<Drawable>? {
        delay(300)
        MyLog.dd("twicca 対応アプリ取得開始")
        val pm = activity.packageManager
        val intent = Intent("jp.r246.twicca.ACTION_SHOW_TWEET")
        // The list is written to the presenter before the empty check, so an empty list stays
        // there even when null is returned.
        presenter.mResolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (presenter.mResolveInfoList!!.isEmpty()) {
            // 取得できなかった
            return null
        }

        // アプリ名でソート
        presenter.mResolveInfoList!!.sortWith(ResolveInfo.DisplayNameComparator(pm))

        // twicca 対応アプリのアイコンリストを取得
        return presenter.mResolveInfoList!!.map { info ->
            val pair = TwiccaUtil.getTwiccaPluginIconDrawable(activity, pm, info)
            pair
        }
    }
}
