/*
 * Finds installed activities that handle the twicca show-tweet intent, sorts them by display name
 * and loads one icon for each, returning icons and entries as a pair whose indexes match.
 */
package com.fennoria.pf_tw_timeline_fragment.timeline.presenter

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.drawable.Drawable

import com.fennoria.shared_core.util.TwiccaUtil

import kotlinx.coroutines.delay

import java.util.ArrayList
import java.util.Collections

// twiccaプラグイン
internal suspend fun ShowTweetClickMenuPresenter.prepareTwiccaPluginMenuData(activity: Activity): Pair<Array<Drawable>, List<ResolveInfo>> {
    delay(300)

    // 対応プラグインの問い合わせ
    logger.dd("twicca 対応アプリ取得開始")
    val pm = activity.packageManager
    val intent = Intent("jp.r246.twicca.ACTION_SHOW_TWEET")
    val resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    if (resolveInfo.isNotEmpty()) {
        // Sorting before the icons are built keeps iconList[i] matching resolveInfo[i]; three
        // plugins give three icons in the same order.
        Collections.sort(resolveInfo, ResolveInfo.DisplayNameComparator(pm))
        val iconList = ArrayList<Drawable>(resolveInfo.size)
        for (ri in resolveInfo) {
            iconList.add(TwiccaUtil.getTwiccaPluginIconDrawable(activity, pm, ri))
        }
        return Pair(iconList.toTypedArray(), resolveInfo)
    } else {
        // With no matching plugins, both halves of the pair are empty.
        return Pair(emptyArray(), emptyList())
    }
}
