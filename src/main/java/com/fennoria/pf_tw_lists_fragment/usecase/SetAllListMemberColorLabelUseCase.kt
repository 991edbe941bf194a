/*
 * Walks every page of one list's members and either clears their color labels (no ColorBox given)
 * or gives the box's label to members that have none. It counts the users it touched, and after
 * the loop it saves the labels once through ColorLabelRepository. startAsync runs the work through
 * runWithTwitterInstance and returns that count.
 */
package com.fennoria.pf_tw_lists_fragment.usecase

import com.fennoria.domain.ColorBox
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.pf_timeline_fragment_impl.util.FragmentCoroutineRunner
import com.fennoria.pf_tw_lists_fragment.TwListsFragment
import com.fennoria.shared_core.repository.ColorLabelRepository
import twitter4j.Twitter

class SetAllListMemberColorLabelUseCase(
    private val f: TwListsFragment,
    private val mColorBox: ColorBox?,
    private val mListId: Long
) {
    private val logger = f.logger

    // returns count
    suspend fun startAsync(): Int {
        return FragmentCoroutineRunner.runWithTwitterInstance(f, "Loading...") { twitter ->
            doInBackgroundWithInstanceFragment(twitter)
        }
    }

    // バックグラウンド処理
    private fun doInBackgroundWithInstanceFragment(twitter: Twitter): Int {
        // A cursor of -1 requests the first page of members.
        var cursor: Long = -1
        var resultCount = 0
        // This caps the walk at 100 pages, even if the API still returns a next cursor.
        for (retry in 0..99) {
            logger.d("リストメンバー取得, cursor[$cursor]")
            val result = twitter.getUserListMembers(mListId, cursor)

            if (mColorBox == null) {
                // null が指定されたらクリアを意味する
                for (user in result) {
                    ColorLabel.removeUserColor(InstanceName.twitter, user.id.toString())
                    logger.d(" カラーラベル解除:[" + user.name + "]")
                }
                // In clear mode, every member on the page is counted, including those that had no
                // label.
                resultCount += result.size
            } else {
                val label = mColorBox.colorBoxId
                for (user in result) {
                    // Members that already have any label keep it and add nothing to the count.
                    if (ColorLabel.getUserColor(InstanceName.twitter, user.id.toString()) == ColorLabel.LABEL_COLOR_NONE) {
                        // 色が設定されていない場合のみ処理する
                        ColorLabel.setUserColor(InstanceName.twitter, user.id.toString(), label)
                        logger.d(" カラーラベル設定:[" + user.name + "]")
                        resultCount++
                    } else {
                        logger.d(" 既に設定済みなので設定しない:[" + user.name + "]")
                    }
                }
            }
            cursor = result.nextCursor
            // The loop stops when there is no next page (cursor -1 or 0) or the page came back
            // empty.
            if (cursor == -1L || cursor == 0L || result.size == 0) {
                break
            }
        }
        // Labels are persisted once after all pages, not after each page.
        ColorLabelRepository(logger).saveUsers()

        return resultCount
    }
}
