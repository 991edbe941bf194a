/*
 * Builds the pagers used to fetch items newer than what a pane already shows, for Twitter, Twitter
 * DMs, Mastodon and Misskey. Each builder reads the configured fetch count, caps it at 50 for some
 * pane types, and otherwise takes a sinceId from the head of the current list. That id comes from
 * the second item, or the third when the head is the user's own repost, and the count goes up by
 * one when that item supplies it. Mastodon and Misskey share this selection through
 * makeNewPagerIn, which reaches list items only through an AbstractMakePagerWrapper that reads
 * ids, detects own reposts and builds the platform pager. Misskey first asks
 * isUseSinceIdForMisskey whether the newest note is recent enough to continue from.
 */
package com.fennoria.core.usecase

import com.fennoria.db_api.listdata.ListData
import com.fennoria.db_api.listdata.MkyNoteListData
import com.fennoria.core_fediverse.listdata.MstStatusListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.DMPager
import com.fennoria.domain_fediverse.MkyPager
import com.fennoria.domain_fediverse.MstPager
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.PaneType
import com.fennoria.domain_fediverse.getCreatedAtAsDate
import com.fennoria.domain_fediverse.isRenoteByMe
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.shared_core.util.headingText
import java.util.LinkedList
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLogger
import mastodon4j.api.Range
import twitter4j.Paging

/**
 * Keeps no state besides the logger, and every builder reads the fetch count from a new TPConfig
 * on each call, so a changed setting applies on the next call.
 */
class MakeNewPagerUseCase(private val logger: MyLogger) {

    /**
     * Decides whether a Misskey fetch should continue from the current list or start over. It uses
     * the first MKY_NOTE found anywhere in the list, not just at index 0. It returns false when
     * there is no note, when the creation date is unknown, or when the note is older than the
     * limit.
     */
    @Suppress("ReplaceNotNullAssertionWithElvisReturn")
    private fun isUseSinceIdForMisskey(statusList: LinkedList<ListData>): Boolean {
        val note = statusList.firstOrNull { it.type == ListData.Type.MKY_NOTE }?.castAs(MkyNoteListData::class.java)?.note

        // ノートが見つからない場合は強制的に「sinceIdなし」
        if (note == null) {
            logger.dd("先頭が不明なので強制的に「sinceIdなし」にする")
            return false
        }
        // 先頭が指定時間以上前の場合も強制的に「sinceIdなし」
        val createdAtDate = note.getCreatedAtAsDate() ?: run {
            logger.dd("先頭のノートの作成日時が不明なので強制的に「sinceIdなし」にする")
            return false
        }
        val now = System.currentTimeMillis()
        // Both divisions are integer divisions, so partial hours are dropped. A note 5h59m old
        // gives elapsedHours 5 and still passes a 5-hour limit. A creation time in the future
        // gives a negative value, which always passes.
        val elapsedSeconds = (now - createdAtDate.time) / 1000
        val elapsedHours = elapsedSeconds / 3600
        logger.dd(
            "先頭のノート: ${note.id} [${note.headingText()}] (${TPDateTimeUtil.formatDateText(
                MyContext.context,
                createdAtDate
            )}) 経過時間: ${elapsedSeconds}秒 (${elapsedHours}時間)"
        )
        val limitHours = TPConfig.misskeyUseSinceIdLimitHours.value
        // The check is strictly greater than, so with a limit of 6 a note 6h50m old (6 hours)
        // still returns true, and one 7h00m old returns false.
        if (elapsedHours > limitHours) {
            logger.dd(" 先頭のノートが${limitHours}時間以上前なので、最新を取得する")
            return false
        }

        // 時間以内の場合は、続きから取得
        logger.dd(" 先頭のノートが${limitHours}時間以内なので、続きから取得する")
        return true
    }

    /**
     * makeNewPagerIn calls extractSinceId and isRenote on list items while choosing the id. It
     * then calls makeNewPager exactly once with the final count and sinceId. A null from
     * extractSinceId means the item gives no id and causes no count increase.
     */
    abstract class AbstractMakePagerWrapper<TPager> {
        abstract fun makeNewPager(tweetGetCount: Int, sinceId: String?): TPager
        abstract fun extractSinceId(tpData: ListData): String?
        abstract fun isRenote(tpData: ListData): Boolean
    }

    /**
     * Generic sinceId selection. With two or more items, the candidate is index 1, or index 2 when
     * the list has at least three items and index 0 is the user's own repost. A candidate id sets
     * sinceId and raises the count by one. If the candidate is the elementType gap marker, index
     * 0's id is used instead, with no increase. With one item, its id is used as is; with none,
     * sinceId stays null.
     */
    private fun <TPager> makeNewPagerIn(
        info: PaneInfo,
        statusList: LinkedList<ListData>,
        elementType: ListData.Type,
        w: AbstractMakePagerWrapper<TPager>
    ): TPager {
        // 設定: 取得数
        var tweetGetCount = TPConfig(logger).tweetGetCount

        // 設定: sinceId
        fun f(): String? {
            var sinceId: String? = null
            when {
                statusList.size >= 2 -> {
                    val statusDataAtZeroIndex = statusList[0]
                    // The size check guards the statusList[2] access. Example: [ownBoost, X, Y]
                    // with Y a status gives sinceId = id(Y) and the count plus one.
                    if (statusList.size >= 3 && w.isRenote(statusDataAtZeroIndex)) {
                        // 自分のRTの場合は、3番目の要素を採用
                        logger.dd("先頭が自分のRTなので3番目の要素をsinceとする")
                        val statusDataAtSecondInd = statusList[2]
                        w.extractSinceId(statusDataAtSecondInd)?.let { sinceIdCandidate ->
                            sinceId = sinceIdCandidate
                            // RTをカウントから外さないように1つ上乗せ
                            tweetGetCount++
                        }
                        // Example: [A, P] where P is the gap marker. extractSinceId(P) returns
                        // null, so the count is unchanged, and then sinceId becomes id(A).
                        if (statusDataAtSecondInd.type == elementType) {
                            w.extractSinceId(statusDataAtZeroIndex)?.let {
                                sinceId = it // ページャー: 0番を採用
                            }
                        }
                    } else {
                        val statusDataAtSecondInd = statusList[1]
                        w.extractSinceId(statusDataAtSecondInd)?.let { sinceIdCandidate ->
                            sinceId = sinceIdCandidate
                            // 1つ上乗せ
                            tweetGetCount ++
                        }
                        if (statusDataAtSecondInd.type == elementType) {
                            w.extractSinceId(statusDataAtZeroIndex)?.let {
                                sinceId = it // ページャー: 0番を採用
                            }
                        }
                    }
                }
                // With a single item the count is not raised, even when the item supplies an id.
                statusList.size >= 1 -> {
                    w.extractSinceId(statusList[0])?.let {
                        sinceId = it
                    }
                }
            }
            return sinceId
        }
        // Runs f() here so that the count logged and passed below already includes any increase.
        val sinceId = f()
        logger.dd("新規取得用ページャ sinceId[$sinceId], count[$tweetGetCount]")

        return w.makeNewPager(tweetGetCount, sinceId)
    }

    /**
     * 新規取得用 Twitter Pager クラスの作成
     *
     */
    fun makeNewPager(
        paneInfo: PaneInfo,
        mStatusList: LinkedList<ListData>,
        myUserId: AccountId
    ): Paging {
        // 設定: 固定値
        val tweetGetCount = TPConfig(logger).tweetGetCount

        // mStatusList から先頭のピン止めを除く
        var statusList = mStatusList
        // Only index 0 is checked for a pinned tweet. The head is dropped from a new LinkedList
        // copy, so the caller's mStatusList is left unchanged.
        if (statusList.isNotEmpty()) {
            val status = statusList[0] as? StatusListData
            if (status?.pinnedTweet == true) {
                val statusList2 = LinkedList(statusList)
                statusList2.removeFirst()
                statusList = statusList2
            }
        }

        // 新規取得用Pager設定
        val pager = Paging(1, tweetGetCount)
        // Likes and quoted-tweet panes get no sinceId and a count capped at 50. All other panes
        // repeat makeNewPagerIn's selection with Twitter types, setting the count to tweetGetCount
        // + 1 instead of incrementing a variable.
        when (paneInfo.type) {
            PaneType.TW_LIKE,
            PaneType.TW_QUOTED_TWEETS_OF_USER -> {
                // 取得数は最大50件まで
                if (tweetGetCount > 50) {
                    pager.count = 50
                }
            }
            else -> {
                // 設定: sinceId
                when {
                    statusList.size >= 2 -> {
                        val statusAtZeroIndex = statusList[0]
                        // Own-retweet detection applies only when index 0 is a STATUS, so castAs
                        // runs only on a matching type.
                        if (statusList.size >= 3 && statusAtZeroIndex.type == ListData.Type.STATUS &&
                            Twitter4JUtil.isRetweetedByMe(statusAtZeroIndex.castAs(StatusListData::class.java).status, myUserId)
                        ) {
                            // 自分のRTの場合は、3番目の要素を採用
                            logger.d("makeNewPager: 先頭が自分のRTなので3番目の要素をsinceとする")
                            val statusAtSecondIndex = statusList[2]
                            when (statusAtSecondIndex.type) {
                                // ツイート
                                ListData.Type.STATUS -> {
                                    statusAtSecondIndex.castAs(StatusListData::class.java).status?.let {
                                        pager.sinceId = it.id
                                        // RTをカウントから外さないように1つ上乗せ
                                        pager.count = tweetGetCount + 1
                                    }
                                }
                                // ページャー
                                ListData.Type.PAGER -> {
                                    // When the candidate is a PAGER gap, index 0 supplies sinceId
                                    // only if it is a status, and the count stays at
                                    // tweetGetCount.
                                    if (statusAtZeroIndex.type == ListData.Type.STATUS) {
                                        statusAtZeroIndex.castAs(StatusListData::class.java).status?.let {
                                            pager.sinceId = it.id
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                        } else {
                            // ３番目の要素ではない場合
                            val s = statusList[1]
                            when (s.type) {
                                // ツイート
                                ListData.Type.STATUS -> {
                                    s.castAs(StatusListData::class.java).status?.let {
                                        pager.sinceId = it.id
                                        // 1つ上乗せ
                                        pager.count = tweetGetCount + 1
                                    }
                                }
                                // ページャー
                                ListData.Type.PAGER -> {
                                    if (statusAtZeroIndex.type == ListData.Type.STATUS) {
                                        statusAtZeroIndex.castAs(StatusListData::class.java).status?.let {
                                            pager.sinceId = it.id
                                        }
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }
                    // A single non-STATUS item leaves sinceId unset, so the pager fetches the
                    // latest page.
                    statusList.size >= 1 -> {
                        statusList[0].let {
                            when (it.type) {
                                ListData.Type.STATUS -> {
                                    it.castAs(StatusListData::class.java).status?.let { status ->
                                        pager.sinceId = status.id
                                    }
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
                // This log runs only for panes that take a sinceId, not for the capped like and
                // quote panes.
                logger.d("makeNewPager: 新規取得用ページャ sinceId[${pager.sinceId}] count[${pager.count}]")
            }
        }
        return pager
    }

    /**
     * The pager never gets a cursor here. For TW_DM_EVENT the count is assigned only when the
     * configured value exceeds 50. Otherwise, and for a null info or other types, DMPager keeps
     * its own defaults.
     */
    fun makeNewPagerForDMEvent(info: PaneInfo?): DMPager {

        // 設定: 固定値
        val tweetGetCount = TPConfig(logger).tweetGetCount

        // 新規取得用Pager設定
        val pager = DMPager()
        when (info?.type) {
            PaneType.TW_DM_EVENT -> {
                // 取得数は最大50件まで
                if (tweetGetCount > 50) {
                    pager.count = 50
                }
            }
            PaneType.TW_DM_EVENT_THREAD_LIST -> {
                // IllegalAccessError is an Error, not an Exception, so callers catching only
                // Exception will not stop it.
                throw IllegalAccessError("cannot use this method for thread list")
            }
            else -> {
            }
        }
        logger.dd("新規取得用ページャ cursor[${pager.cursor}] count[${pager.count}]")
        return pager
    }

    /**
     * 新規取得用 Mastodon Pager クラスの作成
     *
     */
    fun makeNewPagerForMastodon(
        paneInfo: PaneInfo,
        mStatusList: LinkedList<ListData>,
        myAccountIdWIN: AccountIdWIN
    ): MstPager {
        // 設定: 固定値
        val tweetGetCount = TPConfig(logger).tweetGetCount

        // 新規取得用Pager設定
        return when (paneInfo.type) {
            // Favorites and bookmarks take no sinceId. The limit is the configured count capped at
            // 50, so 80 gives 50 and 30 gives 30.
            PaneType.MST_FAVORITE -> {
                if (tweetGetCount > 50) {
                    MstPager(Range(null, null, 50))
                } else {
                    MstPager(Range(null, null, tweetGetCount))
                }
            }
            PaneType.MST_BOOKMARK -> {
                if (tweetGetCount > 50) {
                    MstPager(Range(null, null, 50))
                } else {
                    MstPager(Range(null, null, tweetGetCount))
                }
            }
            else -> {
                // All other Mastodon panes use the shared selection, with MST_PAGER items treated
                // as gap markers.
                makeNewPagerIn(
                    paneInfo,
                    mStatusList,
                    ListData.Type.MST_PAGER,
                    object : AbstractMakePagerWrapper<MstPager>() {
                        // The passed tweetGetCount is used as the limit, so the +1 overlap
                        // reaches the Mastodon limit.
                        override fun makeNewPager(tweetGetCount: Int, sinceId: String?): MstPager {
                            // 設定: 取得数
                            val tweetGetCount2 = tweetGetCount
                            logger.dd("新規取得用ページャ sinceId[$sinceId] maxId[${null}] limit[$tweetGetCount2]")
                            // The second Range argument carries sinceId, and the first (maxId)
                            // stays null.
                            return MstPager(Range(null, sinceId, tweetGetCount2))
                        }

                        // Only an MST_STATUS with a non-null status yields an id. Every other item
                        // returns null, so it neither sets sinceId nor raises the count.
                        override fun extractSinceId(mTPData: ListData): String? { // 設定: sinceId
                            when (mTPData.type) {
                                ListData.Type.MST_STATUS -> {
                                    mTPData.castAs(MstStatusListData::class.java).status?.let {
                                        return it.id
                                    }
                                }
                                else -> {
                                }
                            }
                            return null
                        }

                        override fun isRenote(mTPData: ListData): Boolean {
                            // Counts as a renote only when the status was boosted by the account
                            // in myAccountIdWIN. This moves the sinceId candidate from index 1 to
                            // index 2.
                            return mTPData.type == ListData.Type.MST_STATUS &&
                                    Mastodon4jUtil.isBoostedByMe(mTPData.castAs(MstStatusListData::class.java).status, myAccountIdWIN)
                        }
                    }
                )
            }
        }
    }

    /**
     * 新規取得用 Misskey Pager クラスの作成
     *
     */
    fun makeNewPagerForMisskey(
        paneInfo: PaneInfo,
        mStatusList: LinkedList<ListData>,
        myAccountIdWIN: AccountIdWIN
    ): MkyPager {

        // Pinned-note panes return at once, built with 0 where other branches pass the fetch
        // count, and never consult the list.
        when (paneInfo.type) {
            PaneType.MKY_USER_PINNED_NOTES -> {
                return MkyPager(0)
            }
            else -> {
            }
        }

        // 設定: sinceIdを使わない？
        if (!isUseSinceIdForMisskey(mStatusList)) {
            // 設定: 固定値
            val tweetGetCount = TPConfig(logger).tweetGetCount
            // With no recent head note, only the fetch count is passed and there is no sinceId, so
            // the newest notes are fetched.
            return MkyPager(tweetGetCount.toLong())
        }

        // MKY_PAGER items act as gap markers in the shared selection.
        return makeNewPagerIn(
            paneInfo,
            mStatusList,
            ListData.Type.MKY_PAGER,
            object : AbstractMakePagerWrapper<MkyPager>() {
                override fun makeNewPager(tweetGetCount: Int, sinceId: String?): MkyPager {
                    return MkyPager(tweetGetCount.toLong(), sinceId)
                }

                // Only an MKY_NOTE with a non-null note supplies an id. Any other item returns
                // null.
                override fun extractSinceId(mTPData: ListData): String? {
                    when (mTPData.type) {
                        ListData.Type.MKY_NOTE -> {
                            mTPData.castAs(MkyNoteListData::class.java).note?.let {
                                return it.id
                            }
                        }
                        else -> {
                        }
                    }
                    return null
                }

                // A non-note item or a null note is never treated as the user's renote, so the
                // candidate stays at index 1.
                override fun isRenote(mTPData: ListData): Boolean {
                    when (mTPData.type) {
                        ListData.Type.MKY_NOTE -> {
                            mTPData.castAs(MkyNoteListData::class.java).note?.let {
                                return isRenoteByMe(it, myAccountIdWIN)
                            }
                        }
                        else -> {
                        }
                    }
                    return false
                }
            }
        )
    }
}
