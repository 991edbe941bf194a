/*
 * Fills the quote-tweet area of a timeline row. The status-based prepareQuoteTweetArea finds the
 * quoted id. It caches an embedded quoted status, hides the area when no id exists, and hands the
 * id to the id-based overload. That overload styles the body and looks the status up in DBCache,
 * then the repository. If neither has it, the row shows "Loading..." and starts a
 * QuoteStatusLoadTask. Otherwise it builds the name line and either a mute marker or the body text
 * and one thumbnail. setQuoteBodyMargins runs last on each path where the fragment is non-null, so
 * the body margin follows the final photo visibility.
 */
package com.fennoria.timeline_renderer

import android.annotation.SuppressLint
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.ui.adapter.MyRowAdapterUtil
import com.fennoria.core.ui.fragments.MyFragment
import com.fennoria.core.util.FontUtil
import com.fennoria.shared_core.util.Twitter4JUtil
import com.fennoria.db_api.DBCache
import com.fennoria.domain.AccountId
import com.fennoria.domain.FontSize
import com.fennoria.domain.LabelColor
import com.fennoria.domain.ThemeColor
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.timeline_renderer.util.MuteChecker
import com.fennoria.timeline_renderer_api.TimelineAdapterViewHolder
import jp.quasatro.util.TkUtil
import twitter4j.Status

/**
 * Holds no state of its own; media URLs, the single-photo setup, the repository and the status
 * formatter all come from parentRenderer.
 */
class QuoteTweetAreaRenderer(val parentRenderer: TimelineRendererImpl) {

    private fun prepareQuotePhotoArea(
        fragment: MyFragment,
        status: Status,
        holder: TimelineAdapterViewHolder
    ) {
        val quotePhotoImage1 = holder.quotePhotoImage1
        val quotePhotoImage1VideoMark = holder.quotePhotoImage1VideoMark

        // 画像が読みに行かれるのを一旦抑制する
        quotePhotoImage1.tag = "dummy image url1"
        quotePhotoImage1VideoMark.tag = quotePhotoImage1.tag

        // サムネイルを使用しない場合は消してリターン
        if (TPConfig.photoSizePercent <= 0) {
            quotePhotoImage1.visibility = View.GONE
            quotePhotoImage1VideoMark.visibility = View.GONE
            return
        }

        // 表示可能な画像URL一覧を取得
        val urls = parentRenderer.mediaUrlDispatcher.getMediaUrls(status)
        if (urls.isEmpty()) {
            quotePhotoImage1.visibility = View.GONE
            quotePhotoImage1VideoMark.visibility = View.GONE
            return
        }

        // Activity から Display 情報をとってくる
        val activity = fragment.activity ?: return
        val wm = activity.windowManager

        val display = wm.defaultDisplay
        var w = display.width

        // margin をひく
        val viewMarginDip = 40
        // Example: on a 1080px-wide display, if thumbnailSizeDip is 48, then 88dip is subtracted.
        // If that is 264px, w becomes 816, and halving below gives 408.
        w -= TkUtil.dipToPixel(activity, TPConfig.thumbnailSizeDip + viewMarginDip)

        // 左右の分、さらに半分
        w /= 2

        // Only the first URL is shown; any further media of the quoted status are not displayed
        // here.
        parentRenderer.__prepareOnePhotoArea(urls[0], quotePhotoImage1, quotePhotoImage1VideoMark, w, holder)

        // 引用ツイートエリアの photo は近づける
        run {
            val layoutParams = quotePhotoImage1.layoutParams as ViewGroup.MarginLayoutParams
            // This runs after __prepareOnePhotoArea, so this right margin is what the image ends
            // up with.
            layoutParams.rightMargin = fragment.resources.getDimensionPixelSize(R.dimen.quote_image_right_margin)
            quotePhotoImage1.layoutParams = layoutParams
        }
    }

    @SuppressLint("SetTextI18n")
    fun prepareQuoteTweetArea(
        f: MyFragment?,
        setBackground: Boolean,
        holder: TimelineAdapterViewHolder,
        targetStatusId: Long
    ) {
        // A null fragment leaves the holder untouched, including its margins.
        if (f == null) return

        // Quote の枠を表示する
        holder.quoteAreaBorder.visibility = View.VISIBLE

        val quoteNameLineText = holder.quoteNameLineText
        val quoteBodyText = holder.quoteBodyText
        quoteBodyText.visibility = View.VISIBLE

        // 本文フォントサイズ
        val fontSize = FontSize.listTitleSize * 0.85f
        // The factor 0.85 scales the title size: a list title size of 16 gives a body size of
        // 13.6.
        quoteBodyText.textSize = fontSize

        // 本文 Spacing
        MyRowAdapterUtil.setBodyTextLineSpacing(quoteBodyText)

        // テキスト色
        val textColor = (if (setBackground) ThemeColor.bodyTextColor else ThemeColor.readTextColor).value

        quoteBodyText.setTextColor(textColor)

        // 書体
        FontUtil.setAppTypeface(quoteBodyText)

        var status = DBCache.sStatusCache[targetStatusId]   // 同期(キャッシュから)
        if (status == null) {   // load することになっても loadStatuses は null を返してくることがある
            val targetStatusIdList = ArrayList<Long>()
            targetStatusIdList.add(targetStatusId)
            // The status comes back directly from the repository, which is given the single id and
            // the status cache. A null result means no status could be obtained, so the async path
            // below runs.
            val list = parentRenderer.rawDataRepository.loadStatuses(targetStatusId, targetStatusIdList, DBCache.sStatusCache)
            status = list
            if (list == null) {
                // ステータス情報が取得できなかった場合
                quoteNameLineText.visibility = View.GONE
                holder.quotePhotoImage1.visibility = View.GONE
                holder.quotePhotoImage1VideoMark.visibility = View.GONE
                quoteBodyText.text = "Loading..."

                // 非同期でネットワークに取りに行く
                val quoteStatusLoadTask = QuoteStatusLoadTask(
                    f, targetStatusId, holder, holder.currentPosition, this,
                    parentRenderer.rawDataRepository
                )

                // The task gets the row's position at this moment and this renderer, and is kept
                // in holder.tasks alongside the holder's other pending tasks.
                quoteStatusLoadTask.parallelExecute()
                // 処理待ちタスクに登録
                holder.tasks.add(quoteStatusLoadTask)

                // リターンする前に余白を調整する
                setQuoteBodyMargins(f, holder)
                return
            }
        }

        // Without user data only the name line is hidden; the body and photo are still filled
        // below.
        if (status.user == null) {
            // ユーザー情報が取れない場合は非表示にする
            quoteNameLineText.visibility = View.GONE
        } else {
            // 名前部分の表示
            val sb = SpannableStringBuilder()

            // Two span ranges are built on one builder. If the name is "Ann", range 0–3 gets
            // listDateSize in the user's label colour. Then " @ann" covers 3–8 at 85% of that size
            // in dateTextColor.
            val from1 = sb.length
            sb.append(status.user.name)
            sb.setSpan(
                AbsoluteSizeSpan(TkUtil.spToPixel(f.activity, FontSize.listDateSize).toInt()),
                from1,
                sb.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            sb.setSpan(
                ForegroundColorSpan(
                    (LabelColor.getUserColor(status.user.id).let { if (it == LabelColor.LABEL_COLOR_NONE) ThemeColor.titleTextColor else it }).value),
                from1,
                sb.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            val from = sb.length
            sb.append(" @" + status.user.screenName)
            sb.setSpan(
                AbsoluteSizeSpan(TkUtil.spToPixel(f.activity, FontSize.listDateSize * 0.85f).toInt()),
                from,
                sb.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            sb.setSpan(
                ForegroundColorSpan(ThemeColor.dateTextColor.value),
                from,
                sb.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // 名前のフォントサイズ、書体、表示
            quoteNameLineText.visibility = View.VISIBLE
            val nameTextSize = FontSize.listTitleSize * 0.85f
            quoteNameLineText.textSize = nameTextSize
            FontUtil.setAppTypeface(quoteNameLineText)
            quoteNameLineText.text = sb
        }

        // Muting is judged against AccountId.DEFAULT; a muted quote replaces the text with
        // "(Mute)" and hides the thumbnail.
        val isMuteTweet = MuteChecker.isMuteTweet(status, AccountId.DEFAULT)
        if (isMuteTweet) {
            quoteBodyText.visibility = View.VISIBLE
            quoteBodyText.text = "(Mute)"
            holder.quotePhotoImage1.visibility = View.GONE
            holder.quotePhotoImage1VideoMark.visibility = View.GONE

        } else {
            // The image getter is null when the fragment does not implement
            // TimelineFragmentInterface.
            val imgGetter = (f as? TimelineFragmentInterface)?.getImageGetter()

            // 本文(簡易表示)
            parentRenderer.statusFormatter.setTextWithSpans(
                quoteBodyText, status.text, status,
                imgGetter, status.hashtagEntities.isNotEmpty(), null
            )

            //----------------------------------------------------------------------
            // 画像
            //----------------------------------------------------------------------
            prepareQuotePhotoArea(f, status, holder)
        }

        // 余白を調整する
        setQuoteBodyMargins(f, holder)
    }

    fun prepareQuoteTweetArea(f: MyFragment?, setBackground: Boolean, originalStatus: Status, holder: TimelineAdapterViewHolder) {
        val targetStatusId: Long
        // Both a non-negative id and an embedded quoted status are needed. Caching it here lets
        // the overload's cache lookup succeed without the repository.
        if (originalStatus.quotedStatusId >= 0 && originalStatus.quotedStatus != null) {
            // Tweet 本体の "quoted_status" もここで処理する
            targetStatusId = originalStatus.quotedStatusId
            // キャッシュに登録しておく
            DBCache.sStatusCache.put(targetStatusId, originalStatus.quotedStatus)
        } else {
            // When there is no embedded status, the id is derived from the tweet itself; -1 means
            // the tweet quotes nothing.
            targetStatusId = Twitter4JUtil.getQuoteTweetStatusId(originalStatus)

            if (targetStatusId == -1L) {
                // 引用ツイートIDがなければ無条件で引用を非表示にし、
                // 即リターンする
                holder.showQuoteArea(false)
                return
            }
        }
        prepareQuoteTweetArea(f, setBackground, holder, targetStatusId)
    }

    companion object {
        /**
         * Checks only whether the photo is GONE: a visible or invisible photo gives
         * quote_inner_margin, a gone one gives quote_outer_margin.
         */
        private fun setQuoteBodyMargins(f: MyFragment, holder: TimelineAdapterViewHolder) {
            val quoteBodyText = holder.quoteBodyText

            // 本文のレイアウトを調整(photo があるときは右側に寄せる)
            val layoutParams = quoteBodyText.layoutParams as ViewGroup.MarginLayoutParams

            var rightMargin =
                if (holder.quotePhotoImage1.visibility != View.GONE) {
                    R.dimen.quote_inner_margin
                } else {
                    R.dimen.quote_outer_margin
                }
            layoutParams.rightMargin = f.resources.getDimensionPixelSize(rightMargin)

            quoteBodyText.layoutParams = layoutParams
        }

        /**
         * カスタムメッセージを表示する.
         */
        fun setQuoteMessage(f: MyFragment, holder: TimelineAdapterViewHolder, text: String) {
            // Quote の枠を表示する
            holder.showQuoteArea(true)

            // Quote 内容は非表示にする
            holder.quoteNameLineText.visibility = View.GONE
            holder.quotePhotoImage1.visibility = View.GONE
            holder.quotePhotoImage1VideoMark.visibility = View.GONE

            // 本文だけ表示
            setQuoteBodyMargins(f, holder)
            // The photo was hidden just before the margins were set, so the body here always gets
            // quote_outer_margin.
            holder.quoteBodyText.text = text
        }
    }
}
