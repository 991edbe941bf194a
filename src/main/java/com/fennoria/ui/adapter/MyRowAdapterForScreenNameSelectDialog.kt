/*
 * Binds a list of UserInfo entries into rows of a selection dialog, each showing a name and, for
 * real users, an "@" screen name and a profile thumbnail. getView inflates a row or reuses one and
 * keeps its child views in a ViewHolder stored as the row's tag, then render fills it. For the
 * thumbnail, render calls prepareThumbnail, which calls prepareImageView. prepareImageView checks
 * ImageCache first. A square cached image is shown as is, a non-square one is replaced by a ":cut"
 * cache entry that is made once and then reused, and a cache miss hides the view and starts an
 * asynchronous load task.
 */
package com.fennoria.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.fennoria.App
import com.fennoria.R
import com.fennoria.common.ImageCache
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.db.UserInfo
import com.fennoria.core.util.FontUtil
import com.fennoria.shared_core.util.TPImageUtil
import com.fennoria.domain.FontSize
import com.fennoria.domain.ThemeColor
import com.fennoria.ui.ImageLoadTaskForListView

import java.util.LinkedList

import jp.quasatro.util.DebugLog
import jp.quasatro.util.TkUtil

/**
 * mContext is declared nullable, but the init block dereferences it with !!, so a null context
 * fails at construction; items is the same list the ArrayAdapter base is given.
 */
class MyRowAdapterForScreenNameSelectDialog(private val mContext: Context?,
                                            resourceId: Int, private val items: LinkedList<UserInfo>) : ArrayAdapter<UserInfo>(mContext, resourceId, items) {
    private val inflater: LayoutInflater

    init {
        inflater = mContext!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    // thumbnail
    //      サムネイル取得済みなら即時表示
    //      未取得なら500ms遅延させたタスクで取得＆表示
    private fun prepareImageView(url: String, imageView: ImageView?, thumbnailImageSize: Int): Bitmap? {
        // URLをタグにセット
        imageView!!.tag = url

        // インスクライブカット済み画像は ":cut" サフィックス付きでキャッシュされる
        var roundedImage: Bitmap?
        val origRoundedImage = ImageCache.getImage(url)
        // On a cache hit this branch draws the image at once and returns the bitmap it displayed,
        // or null if cutting failed.
        if (origRoundedImage != null) {
            // 縦横のサイズが合っているかチェックする
            var isSquareThumbnail = false
            val origWidth = origRoundedImage.width
            val origHeight = origRoundedImage.height
            // A 120x96 cached image, for example, is not square, so the ":cut" variant is looked
            // up or made; a 96x96 image skips this and is used directly.
            if (origWidth != origHeight) {
                // 縦横が合っていないのでインスクライブカット画像を確認する
                roundedImage = ImageCache.getImage(url + ":cut")
                if (roundedImage == null) {
                    // インスクライブカット済み画像が存在しない場合は作成する
                    try {
                        roundedImage = TPImageUtil.getInscribeCutImage(origRoundedImage)
                        // Storing the result under url + ":cut" means later binds of the same URL
                        // find it in the else branch below and need no new cut.
                        ImageCache.setImage(url + ":cut", roundedImage)
                    } catch (e: OutOfMemoryError) {
                        DebugLog.logException(e)
                        // Setting isSquareThumbnail here records that the cut failed; the check
                        // after this block then hides the image and returns null.
                        isSquareThumbnail = true
                    } catch (e: Throwable) {
                        DebugLog.logException(e)
                        isSquareThumbnail = true
                    }

                    // Only logged when the cut succeeded, because roundedImage is assigned only in
                    // that case.
                    if (!isSquareThumbnail) {
                        DebugLog.log("prepareImageView[{elapsed}ms][" + url + "], found cache, cut ["
                                + origWidth + "," + origHeight + "] => "
                                + roundedImage!!.width + "," + roundedImage.height + "]", App.sStartedAt)
                    }
                } else {
                    DebugLog.log("prepareImageView[{elapsed}ms][" + url + "], found inscribe cut cache, no need to cut ["
                            + origWidth + "," + origHeight + "]", App.sStartedAt)
                }
            } else {
                // 縦横が合っているのでそのまま使う
                DebugLog.log("prepareImageView[{elapsed}ms][" + url + "], found cache, no need to cut ["
                        + origWidth + "," + origHeight + "]", App.sStartedAt)
                roundedImage = origRoundedImage
            }

            if (isSquareThumbnail) {
                // 例外発生
                imageView.setImageBitmap(null)
                imageView.visibility = View.INVISIBLE
                return null
            }

            // TPConfig.useRoundedThumbnail decides whether the helper draws the bitmap rounded.
            TPImageUtil.setRoundedImage(imageView, roundedImage, TPConfig.useRoundedThumbnail)
            imageView.visibility = View.VISIBLE
        } else {
            // 非同期で読み込む
            DebugLog.log("prepareImageView[{elapsed}ms][" + url + "], cache not found", App.sStartedAt)

            // A reused row may still hold the previous user's bitmap, so it is cleared and hidden
            // until the task finishes.
            imageView.setImageBitmap(null)
            imageView.visibility = View.INVISIBLE

            try {
                DebugLog.log("prepareImageView, load, delay[500]")
                // Any error while creating or starting the task is only logged, which leaves the
                // view invisible and the method returning null.
                val loadTask = ImageLoadTaskForListView(mContext, imageView, url, thumbnailImageSize, 500, TPConfig.useRoundedThumbnail)
                loadTask.setPerfLogEventTitle("ImageLoadTask ScreenName")
                loadTask.mInscribeCutMode = true
                loadTask.parallelExecute()
            } catch (e: Throwable) {
                DebugLog.logException(e)
            }

            roundedImage = null
        }
        return roundedImage
    }

    /**
     * With a URL, the image is requested at size 96 whatever the displayed size is. The view is
     * then sized square from TPConfig.thumbnailSizeDip when a context exists. With no URL, the
     * view's tag is cleared and the view collapses with GONE.
     */
    private fun prepareThumbnail(thumbImage: ImageView?, thumbnailUrl: String?) {
        val thumbnailSizeDip = TPConfig.thumbnailSizeDip

        if (thumbnailUrl != null) {
            prepareImageView(thumbnailUrl, thumbImage, 96)
            if (mContext != null) {
                val layoutParams = thumbImage!!.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.width = TkUtil.dipToPx(mContext, thumbnailSizeDip)
                // Copying the width into the height keeps the thumbnail square.
                layoutParams.height = layoutParams.width
                thumbImage.layoutParams = layoutParams
            }
        } else {
            thumbImage!!.tag = null
            thumbImage.visibility = View.GONE
        }

    }

    /**
     * Rows whose userId is 0 show only the name; every other row also gets the screen name, the
     * thumbnail and a small vertical padding on the row itself.
     */
    private fun render(holder: ViewHolder, info: UserInfo, convertView: View?) {

        // 上段
        holder.nameText.textSize = FontSize.listTitleSize
        holder.nameText.setTextColor(ThemeColor.titleTextColor)
        holder.nameText.setLines(1)
        holder.nameText.gravity = Gravity.FILL
        // Padding is a third of the title font size converted to pixels, truncated by integer
        // division. For example, 30 px gives 10 on three sides and 5 at the bottom.
        val padding = TkUtil.dipToPx(mContext, FontSize.listTitleSize.toInt()) * 1 / 3
        holder.nameText.setPadding(padding, padding, padding, padding / 2)
        holder.nameText.text = info.name
        FontUtil.setAppTypeface(holder.nameText)

        // INVISIBLE rather than GONE keeps these rows the same height as user rows.
        if (info.userId == 0L) {
            // その他の行
            holder.screenNameText.visibility = View.INVISIBLE

            holder.thumbImage.visibility = View.INVISIBLE
        } else {
            // ユーザ行

            // 下段
            holder.screenNameText.visibility = View.VISIBLE
            holder.screenNameText.textSize = FontSize.listTitleSize
            holder.screenNameText.setTextColor(ThemeColor.dateTextColor)
            holder.screenNameText.setLines(1)
            holder.screenNameText.gravity = Gravity.FILL
            val screenNamePadding = TkUtil.dipToPx(mContext, FontSize.listTitleSize.toInt()) * 1 / 3
            // This mirrors the name padding with the half-size gap on top, so the two lines sit
            // close together.
            holder.screenNameText.setPadding(screenNamePadding, screenNamePadding / 2, screenNamePadding, screenNamePadding)
            holder.screenNameText.text = "@" + info.screenName
            FontUtil.setAppTypeface(holder.screenNameText)

            prepareThumbnail(holder.thumbImage, info.profileUrl)

            // getView always passes the inflated or reused row here, so the non-null assertion
            // holds.
            convertView!!.setPadding(0, 2, 0, 2)
        }
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var convertView = convertView
        val row: ViewHolder
        // Inflating with a null parent means the layout's root layout parameters are not applied,
        // which is why InflateParams is suppressed.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_screen_name_select, null)

            row = ViewHolder()

            row.nameText = convertView!!.findViewById<View>(R.id.name_text) as TextView
            row.screenNameText = convertView.findViewById<View>(R.id.screen_name_text) as TextView
            row.thumbImage = convertView.findViewById<View>(R.id.thumb_image) as ImageView

            // The holder saved in the tag is what the else branch reads back when this view is
            // reused.
            convertView.tag = row
        } else {
            row = convertView.tag as ViewHolder
        }

        // LinkedList indexing walks the list, so each lookup costs time in proportion to position.
        val info = items[position]

        render(row, info, convertView)

        return convertView
    }

    class ViewHolder {
        lateinit var nameText: TextView
        lateinit var screenNameText: TextView
        lateinit var thumbImage: ImageView
    }
}
