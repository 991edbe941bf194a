/*
 * Builds the pager that fetches Mastodon statuses or Misskey notes newer than an already loaded
 * list by choosing a since ID and a fetch count. Both public methods pass a platform-specific
 * AbstractMakePagerWrapper into the shared makeNewPagerIn. That method reads at most the first
 * three list elements and calls back into the wrapper to detect the user's own boost or renote,
 * read an ID and build the pager. Mastodon favorites and bookmarks, Misskey pinned notes and
 * Misskey fetches that must start from the latest skip this shared path and get a plain count. In
 * Auto mode for Misskey, isUseSinceIdForMisskey decides by the age of the first note in the list.
 */
package com.fennoria.core_fediverse

import com.fennoria.shared_core.util.Mastodon4jUtil

import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_fediverse.util.headingText
import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.ListData.Type
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.createdAtAsDate
import com.fennoria.domain_fediverse.isRenoteByMe
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPDateTimeUtil

import java.util.LinkedList

import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLogger

import mastodon4j.api.Range

class FediverseMakeNewPagerUseCase(private val logger: MyLogger) {

    /**
     * Callbacks that keep makeNewPagerIn free of platform types. extractSinceId returns null for
     * elements with no usable ID, and makeNewPagerIn reads that null as "no since point here".
     */
    abstract class AbstractMakePagerWrapper<TPager> {
        abstract fun extractSinceId(data: ListData): String?
        abstract fun isRenote(data: ListData): Boolean
        abstract fun makeNewPager(count: Int, sinceId: String?): TPager
    }

    fun makeNewPagerForMastodon(
        paneInfo: PaneInfo,
        mStatusList: List<ListData>,
        myAccountIdWIN: AccountIdWIN
    ): MstPager {
        val tweetGetCount = TPConfig(logger).tweetGetCount
        return when (paneInfo.type) {
            // The limit is capped at 50, so a configured count of 80 gives 50 and a count of 20
            // stays 20.
            PaneType.MST_FAVORITE, PaneType.MST_BOOKMARK -> {
                // Favorite, Bookmarks は取得済み(mStatusList)を無視して単純な limit 指定とする
                if (tweetGetCount > 50) MstPager(Range(null, null, 50))
                else MstPager(Range(null, null, tweetGetCount))
            }

            else -> {
                makeNewPagerIn(
                    paneInfo, mStatusList, Type.MST_PAGER,
                    object : AbstractMakePagerWrapper<MstPager>() {
                        override fun extractSinceId(data: ListData): String? {
                            var sinceId: String? = null
                            // Non-status elements such as pager rows, and statuses whose status is
                            // null, give null here.
                            if (data.type == Type.MST_STATUS) {
                                data.castAs(MstStatusListData::class.java).status?.let {
                                    sinceId = it.id
                                }
                            }
                            return sinceId
                        }

                        // Only a status boosted by the user's own account counts, and that makes
                        // makeNewPagerIn step past the head element.
                        override fun isRenote(data: ListData): Boolean {
                            return (data.type == Type.MST_STATUS
                                    && Mastodon4jUtil.isBoostedByMe(data.castAs(MstStatusListData::class.java).status, myAccountIdWIN))
                        }

                        // The count passed in carries the +1 correction from makeNewPagerIn.
                        override fun makeNewPager(count: Int, sinceId: String?): MstPager {
                            logger.dd { "新規取得用ページャ sinceId[$sinceId] maxId[${null}] limit[${count}]" }

                            // maxId stays null, matching the log line above, so only sinceId and
                            // count bound the request.
                            return MstPager(Range(null, sinceId, count))
                        }
                    }
                )
            }
        }
    }

    fun makeNewPagerForMisskey(paneInfo: PaneInfo, mStatusList: LinkedList<ListData>, myAccountIdWIN: AccountIdWIN, direction: MisskeyFetcherDirection): MkyPager {
        when {
            // Pinned notes always get MkyPager(0), before any direction handling and without a
            // since ID.
            paneInfo.type == PaneType.MKY_USER_PINNED_NOTES -> {
                return MkyPager(0)
            }
        }
        // true means fetch the newest notes without a since ID. FromContinued always links onto
        // the loaded list, FromLatest never does, and Auto defers to the age check in
        // isUseSinceIdForMisskey.
        val forceNoSinceId = when (direction) {

            // 方向を問わず連結する
            MisskeyFetcherDirection.FromContinued -> false

            // 方向を問わず最新を取得する
            MisskeyFetcherDirection.FromLatest -> true

            // 状況に応じて自動判定
            MisskeyFetcherDirection.Auto -> !isUseSinceIdForMisskey(mStatusList)
        }
        if (forceNoSinceId) {
            val tweetGetCount = TPConfig(logger).tweetGetCount
            // No wrapper is involved here, so the loaded list is ignored and the count gets no +1
            // correction.
            return MkyPager(tweetGetCount.toLong())
        }

        return makeNewPagerIn(
            paneInfo, mStatusList, Type.MKY_PAGER,
            object : AbstractMakePagerWrapper<MkyPager>() {
                override fun extractSinceId(data: ListData): String? {
                    var sinceId: String? = null
                    if (data.type == Type.MKY_NOTE) {
                        data.castAs(MkyNoteListData::class.java).note?.let {
                            sinceId = it.id
                        }
                    }
                    return sinceId
                }

                override fun isRenote(data: ListData): Boolean {
                    if (data.type == Type.MKY_NOTE) {
                        data.castAs(MkyNoteListData::class.java).note?.let {
                            // Returns true only for a non-null note that the user's own account
                            // renoted, and false for every other element.
                            if (it.isRenoteByMe(myAccountIdWIN)) {
                                return true
                            }
                        }
                    }
                    return false
                }

                override fun makeNewPager(count: Int, sinceId: String?): MkyPager {
                    return MkyPager(count.toLong(), sinceId)
                }
            }
        )
    }

    // 取得済みリストの先頭付近の要素から sinceId と取得件数を決めてページャを作る
    private fun <TPager> makeNewPagerIn(
        paneInfo: PaneInfo,
        mStatusList: List<ListData>,
        pagerType: Type,
        makePagerWrapper: AbstractMakePagerWrapper<TPager>
    ): TPager {
        // count starts at the configured fetch count and may be raised by one below.
        val tweetGetCount = TPConfig(logger).tweetGetCount

        // 取得件数
        var count = tweetGetCount

        // 取得済みリストの要素から sinceId を取り出す
        var sinceId: String? = null
        // With two or more elements, the since point is normally the second element, not the head.
        if (mStatusList.size >= 2) {

            run {
                // 0番目以降
                val pos = 0

                val headListData = mStatusList[pos]
                val targetPos = when {
                    // The skip needs a third element. For example, [own boost, X, Y] takes Y,
                    // while [own boost, X] falls back to X.
                    mStatusList.size >= 3 && makePagerWrapper.isRenote(headListData) -> {
                        logger.dd { "先頭が自分のRTなので3番目の要素をsinceとする" }
                        2
                    }
                    else -> 1
                }
                val targetListData = mStatusList[targetPos]

                // count grows by pos + 1, which is one because pos is fixed at 0, and only when
                // the chosen element yields an ID. A configured 40 then requests 41.
                sinceId = makePagerWrapper.extractSinceId(targetListData).also {
                    // targetPos のIDを sinceId とする
                    if (it != null) {
                        // カウント数を補正する
                        count += pos + 1
                    }
                }

                // 対象要素がページャの場合
                if (targetListData.type == pagerType) {
                    // ID は 0番目を使う
                    val newSinceId = makePagerWrapper.extractSinceId(headListData)
                    // A pager row of this platform yields no ID from extractSinceId, so the head's
                    // ID takes its place and count keeps its uncorrected value.
                    if (newSinceId != null) {
                        sinceId = newSinceId
                    }
                }
            }
        } else if (mStatusList.size >= 1) {
            // 0番目が可能性あり
            val targetPos = 0
            // A single element is used directly as the since point, with no boost check and no
            // count correction. An empty list leaves sinceId null.
            val targetListData = mStatusList[targetPos]

            val newSinceId = makePagerWrapper.extractSinceId(targetListData)
            if (newSinceId != null) {
                sinceId = newSinceId
            }
        }

        logger.dd { "新規取得用ページャ sinceId[$sinceId], count[$count]" }
        return makePagerWrapper.makeNewPager(count, sinceId)
    }

    private fun isUseSinceIdForMisskey(mStatusList: LinkedList<ListData>): Boolean {
        // The first note element anywhere in the list counts as the head, so leading rows that are
        // not notes, such as pagers, are skipped.
        val headNote = mStatusList.find { it.type == Type.MKY_NOTE }?.castAs(MkyNoteListData::class.java)?.note
        if (headNote == null) {
            logger.dd { "先頭が不明なので強制的に「sinceIdなし」にする" }
            return false
        }

        val nowTime = System.currentTimeMillis()

        val headNoteTime = headNote.createdAtAsDate
        if (headNoteTime == null) {
            logger.dd { "先頭のノートの作成日時が不明なので強制的に「sinceIdなし」にする" }
            return false
        }
        val diffTime = nowTime - headNoteTime.time
        // Integer division truncates. With a limit of 6, a note 6 h 59 min old gives diffHours 6,
        // which is not greater than 6, so the since ID is used. A note 7 h or more old does not
        // use it.
        val diffHours = diffTime / 1000 / 3600

        logger.dd {
            "先頭のノート: ${headNote.id} [${headNote.headingText()}] (${
                TPDateTimeUtil.formatDateTimeText(
                    context = MyContext.getContext(),
                    date = headNoteTime
                )
            }) 経過時間: ${diffTime / 1000}秒 (${diffHours}時間)"
        }

        val useSinceIdIfBefore = TPConfig.misskeyUseSinceIdLimitHours.value.toInt()
        // A setting of 0 makes Auto always fetch the latest.
        if (useSinceIdIfBefore == 0) {
            logger.dd { "「続きから」にする時間の設定が0なので強制的に最新を取得する" }
            return false
        }
        if (diffHours > useSinceIdIfBefore) {
            logger.dd { " 先頭のノートが${useSinceIdIfBefore}時間以上前(${diffHours})なので、最新を取得する" }
            return false
        } else {
            logger.dd { " 先頭のノートが${useSinceIdIfBefore}時間以内(${diffHours})なので、続きから取得する" }
            return true
        }
    }
}
