package com.fennoria.pf_timeline_fragment_api

import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.TranslatedText
import com.fennoria.pf_api.PagerFragmentViewModel
import misskey4j.entity.Emoji
import java.util.ArrayList
import java.util.HashMap

/**
 * The view model of a timeline page, in the property form its Kotlin implementers override.
 */
interface TimelineFragmentViewModel {
    val debugInfo: String
    val statusListSize: Int
    fun notifyListDataChanged()
    fun notifyListDataChanged(posStartChanged: Int)
    fun notifyListDataChangedWithComplementaryRendering(positions: ArrayList<Int>)
    fun setAllPagerObjectsNotLoading(type: ListData.Type)
    val translatedTextByMLKitMap: HashMap<Long, TranslatedText>
    val translatedTextByGoogleCloudMap: HashMap<Long, TranslatedText>
    val translatedTextByDeepLMap: HashMap<Long, TranslatedText>

    /**
     * The custom emojis of the tab's Misskey server, once loaded.
     */
    var misskeyCachedEmojiMap: Map<String, Emoji>?

    val mMediaOnlyMode: Boolean
    fun toggleMediaOnlyMode()
    val mShowFirstRTOnlyMode: Boolean
    fun toggleFirstRTOnlyMode()

    val pagerFragmentViewModel: PagerFragmentViewModel

    /**
     * Null when index is out of range.
     */
    fun getStatusList(index: Int): ListData?
}
