/*
 * Fills the quote area of a timeline row, either with the tweet that a status quotes or with a
 * plain text message. The entry point that takes the original status first uses an embedded quoted
 * status, caching it under its id. Without one it asks Twitter4AUtil for an id and hides the area
 * on -1. Both paths reach the id-based method, which tries AppCache.sStatusCache, then
 * RawDataUtil, and as a last resort shows a loading text and starts a QuoteStatusLoadTask. Once
 * the status is found it builds the name line, applies the mute check, formats the body and photo,
 * and finishes with setQuoteBodyMargins, which must run after the photo's visibility is settled.
 */
package com.fennoria.ui.adapter

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup.MarginLayoutParams

import com.fennoria.R
import com.fennoria.core.AppCache
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.mediaurldispacher.MediaUrlDispatcher
import com.fennoria.core.ui.MyImageGetterForRowAdapter
import com.fennoria.core.ui.adapter.MyRowAdapterForTimeline
import com.fennoria.core.ui.adapter.MyRowAdapterUtil
import com.fennoria.core.ui.fragments.MyFragment
import com.fennoria.core.util.FontUtil
import com.fennoria.core.util.Twitter4AUtil
import com.fennoria.db.RawDataUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.LabelColor
import com.fennoria.domain.ThemeColor
import com.fennoria.ui.fragments.TimelineFragment
import com.fennoria.usecase.MuteChecker

import java.util.ArrayList

import jp.quasatro.util.StringResources

import twitter4a.Status

object QuoteTweetAreaRenderer {
    /**
     * Only the first media URL is shown, in quotePhotoImage1, and both photo views are hidden when
     * the thumbnail size is zero or the status has no media.
     */
    private fun prepareQuotePhotoArea(
        fragment: MyFragment,
        status: Status,
        holder: MyRowAdapterForTimeline.ViewHolder
    ) {
        val image1 = holder.quotePhotoImage1
        val videoMark = holder.quotePhotoImage1VideoMark

        // 固定のダミーURLをタグに設定
        image1.tag = "dummy image url1"

        // Both tags are overwritten before any early return, so every bind of a reused row resets
        // them.
        videoMark.tag = "dummy image url1"


        // サムネイルサイズが0なら画像表示しない
        if (TPConfig.photoSizePercent <= 0) {
            image1.visibility = View.GONE
            videoMark.visibility = View.GONE
            return
        }

        val mediaUrls = MediaUrlDispatcher.getMediaUrlsOrNull(status)
        if (mediaUrls != null && mediaUrls.size != 0) {
            val activity = fragment.activity
            if (activity != null) {
                val windowManager = activity.windowManager
                // The width left after the thumbnail plus 40 dip, halved; for example, a 1080 px
                // display at density 3 with a 48 dip thumbnail gives (1080 - 264) / 2 = 408 px.
                val display = windowManager.defaultDisplay

                // サムネイル幅を差し引いて半分にする
                val maxImageWidth = (display.width - StringResources.dipToPixel(activity, TPConfig.thumbnailSizeDip + 40)) / 2

                // 1枚目の写真エリアを準備
                TimelineRendererImpl.__prepareOnePhotoArea(activity, fragment, mediaUrls[0], image1, videoMark, maxImageWidth, holder)

                // マージンを設定
                val lp = image1.layoutParams as MarginLayoutParams
                // The right margin is applied only on the path where the activity was available
                // and the photo area was prepared.
                lp.rightMargin = fragment.resources.getDimensionPixelSize(R.dimen.quote_image_right_margin)
                image1.layoutParams = lp
            }
        } else {
            image1.visibility = View.GONE
            videoMark.visibility = View.GONE
        }
    }

    @JvmStatic
    fun prepareQuoteTweetArea(
        fragment: MyFragment?,
        isQuotedTweet: Boolean,
        originalStatus: Status,
        holder: MyRowAdapterForTimeline.ViewHolder
    ) {
        // Both conditions are needed: a non-negative id and a status already embedded in the
        // original.
        if (originalStatus.quotedStatusId >= 0 && originalStatus.quotedStatus != null) {
            // 引用ツイートあり
            val quotedStatus = originalStatus.quotedStatus
            val quotedStatusId = originalStatus.quotedStatusId

            // 引用ツイートをステータスキャッシュに追加しておく（取得済み扱い）
            AppCache.sStatusCache.put(quotedStatusId, quotedStatus)
            // Putting the embedded status in the cache first means the id-based lookup finds it
            // immediately instead of going to the database or starting a task.
            prepareQuoteTweetArea(fragment, isQuotedTweet, holder, quotedStatusId)
        } else {
            // Without an embedded status the id comes from the utility, and -1 means there is no
            // quote.
            val quotedStatusId = Twitter4AUtil.getQuoteTweetStatusId(originalStatus)
            if (quotedStatusId == -1L) {
                holder._showQuoteArea(false)
            } else {
                // Nothing is cached here, so the lookup falls through to the database or the async
                // task.
                prepareQuoteTweetArea(fragment, isQuotedTweet, holder, quotedStatusId)

                // getQuoteなんとかのときは取得済み扱いにはしない...
            }
        }
    }

    private fun setQuoteBodyMargins(
        fragment: MyFragment,
        holder: MyRowAdapterForTimeline.ViewHolder
    ) {
        val body = holder.quoteBodyText
        // An inner margin is used while the photo is not GONE (visible or invisible), and an outer
        // margin once it is GONE.
        val lp = body.layoutParams as MarginLayoutParams
        // 画像の表示状態に応じて右マージンを切り替える
        lp.rightMargin = if (holder.quotePhotoImage1.visibility != View.GONE) {
            fragment.resources.getDimensionPixelSize(R.dimen.quote_inner_margin)
        } else {
            fragment.resources.getDimensionPixelSize(R.dimen.quote_outer_margin)
        }
        body.layoutParams = lp
    }

    @SuppressLint("SetTextI18n")
    fun prepareQuoteTweetArea(
        fragment: MyFragment?,
        isQuotedTweet: Boolean,
        holder: MyRowAdapterForTimeline.ViewHolder,
        quotedStatusId: Long
    ) {
        // With no fragment the method returns without touching the views, so the row keeps
        // whatever it showed before.
        if (fragment == null) {
            return
        }

        holder.quoteAreaBorder.visibility = View.VISIBLE
        val nameLine = holder.quoteNameLineText
        val body = holder.quoteBodyText
        body.visibility = View.VISIBLE
        // The quote text is 85% of the list title size; a title size of 16 gives 13.6.
        body.textSize = FontSize.listTitleSize * 0.85f
        MyRowAdapterUtil.setBodyTextLineSpacing(body)
        // isQuotedTweet selects the body text color over the read text color.
        if (isQuotedTweet) {
            body.setTextColor(ThemeColor.bodyTextColor)
        } else {
            body.setTextColor(ThemeColor.readTextColor)
        }

        // アプリフォントの適用
        FontUtil.setAppTypeface(body);

        // キャッシュから取得を試みる
        var quotedStatus = AppCache.sStatusCache.get(quotedStatusId)

        // DBから取得を試みる
        if (quotedStatus == null) {
            val idList = ArrayList<Long>()
            idList.add(quotedStatusId)
            // The single-element id list and the cache are handed to the database loader together
            // with the id.
            quotedStatus = RawDataUtil.loadStatuses(fragment.activity, quotedStatusId, idList, AppCache.sStatusCache)
        }

        // 非同期タスクで取得
        if (quotedStatus == null) {
            nameLine.visibility = View.GONE
            holder.quotePhotoImage1.visibility = View.GONE
            holder.quotePhotoImage1VideoMark.visibility = View.GONE
            body.text = "Loading..."
            // The task receives the holder and its current position and is added to holder.tasks,
            // so the holder keeps track of the running load.
            val loadTask = QuoteStatusLoadTask(fragment, quotedStatusId, holder, holder.currentPosition)
            loadTask.parallelExecute()
            holder.tasks.add(loadTask)
            // The photo views were just set to GONE, so this resolves to the outer margin.
            setQuoteBodyMargins(fragment, holder)
            return
        }
        val user = quotedStatus.user

        // 引用ツイートの名前を表示
        if (user == null) {
            nameLine.visibility = View.GONE
        } else {
            val nameLineSpannableString = SpannableStringBuilder()
            val startPos = nameLineSpannableString.length
            nameLineSpannableString.append(user.name)
            // The name uses listDateSize converted to pixels and truncated by toInt; 12 dip at
            // density 2 gives 24 px, while the screen name below uses 10.2 dip, which becomes 20
            // px.
            var newDateSize = StringResources.dipToPixel(fragment.activity, FontSize.listDateSize).toInt()
            nameLineSpannableString.setSpan(AbsoluteSizeSpan(newDateSize), startPos, nameLineSpannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            var color = LabelColor.getUserColor(user.id)
            // When the label color returns this exact value, the theme title color is used
            // instead.
            if (color == -0x1000000) {
                color = ThemeColor.titleTextColor
            }
            nameLineSpannableString.setSpan(ForegroundColorSpan(color), startPos, nameLineSpannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // screenName
            val dateStartPos = nameLineSpannableString.length
            // The screen name is appended after the name's spans are set, so its own smaller size
            // and date color cover only the appended range.
            nameLineSpannableString.append(" @" + user.screenName)
            newDateSize = StringResources.dipToPixel(fragment.activity, FontSize.listDateSize * 0.85f).toInt()
            nameLineSpannableString.setSpan(AbsoluteSizeSpan(newDateSize), dateStartPos, nameLineSpannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            nameLineSpannableString.setSpan(ForegroundColorSpan(ThemeColor.dateTextColor), dateStartPos, nameLineSpannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            nameLine.visibility = View.VISIBLE
            // フォントサイズ変更対応
            nameLine.textSize = FontSize.listTitleSize * 0.85f

            // アプリフォントの適用
            FontUtil.setAppTypeface(nameLine);
            nameLine.text = nameLineSpannableString
        }

        // ミュートチェック
        if (MuteChecker.isMuteTweet(quotedStatus, -1L)) {
            // ミュート
            body.visibility = View.VISIBLE
            // A muted quote shows a placeholder and hides the photo views without calling
            // prepareQuotePhotoArea; MuteChecker is passed -1L.
            body.text = "(Mute)"
            holder.quotePhotoImage1.visibility = View.GONE
            holder.quotePhotoImage1VideoMark.visibility = View.GONE
        } else {
            // 引用ツイートの本文を表示

            var adapter: MyImageGetterForRowAdapter? = null
            // Only a TimelineFragment supplies an image getter; for any other fragment the
            // formatter receives null.
            if (fragment is TimelineFragment) {
                adapter = fragment.imageGetter
            }
            // The hashtag flag is true exactly when the quoted status has at least one hashtag
            // entity.
            StatusFormatter.setTextWithSpans(body, quotedStatus.text, quotedStatus, adapter, quotedStatus.hashtagEntities.isNotEmpty(), null)

            // 写真の表示
            prepareQuotePhotoArea(fragment, quotedStatus, holder)
        }
        // This runs last, after prepareQuotePhotoArea may have changed the photo visibility that
        // the margin depends on.
        setQuoteBodyMargins(fragment, holder)
    }

    /**
     * Shows the quote area with only the given text, hiding the name line and both photo views.
     */
    fun setQuoteMessage(
        fragment: MyFragment,
        holder: MyRowAdapterForTimeline.ViewHolder,
        text: String
    ) {
        holder._showQuoteArea(true)

        // name line
        val nameLine = holder.quoteNameLineText
        nameLine.visibility = View.GONE
        holder.quotePhotoImage1.visibility = View.GONE
        holder.quotePhotoImage1VideoMark.visibility = View.GONE
        // This is called after the photo is set to GONE, so the body always gets the outer margin
        // here.
        setQuoteBodyMargins(fragment, holder)


        // body
        val body = holder.quoteBodyText
        body.text = text
    }
}
