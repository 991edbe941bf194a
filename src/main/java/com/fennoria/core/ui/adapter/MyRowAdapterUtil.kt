/*
 * Helpers for list rows: finding the row root view, reading a cached profile, toggling row
 * dividers, showing thumbnails from cache and applying line spacing. Square thumbnails are shown
 * as they are. Other thumbnails use a center-cut copy stored in ImageCache under "<url>:cut"; when
 * that copy is missing, a background task is started and the view is cleared and hidden. Settings
 * are read from TPConfig on each call.
 */
package com.fennoria.core.ui.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fennoria.auth_api.AccountProvider
import com.fennoria.common.ImageCache
import com.fennoria.core.R
import com.fennoria.core.ui.InscribeCutImageTaskForImageView
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.AccountId
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPImageUtil
import java.util.LinkedList
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkUtil
import twitter4j.TwitterException
import twitter4j.TwitterObjectFactory
import twitter4j.User

object MyRowAdapterUtil {
    fun findRootView(v: View): View? {
        //
        // list_row_root の id を持つ View を親方向にたどって探す
        //
        var rootView = v
        // The walk starts at v itself, so v is returned when it already carries list_row_root. A
        // null parent, or a parent that is not a View, ends the search with null.
        while (R.id.list_row_root != rootView.id) {
            if (rootView.parent == null) {
                return null
            }
            // 親をたどる。親が View ではない場合は停止する
            if (rootView.parent is View) {
                rootView = rootView.parent as View
            } else {
                return null
            }
        }
        return if (R.id.list_row_root != rootView.id) {
            // 見つからなかった
            null
        } else rootView
    }

    fun loadProfileCacheFile(
        context: Context?,
        accountId: AccountId,
        screenName: String,
        accountProvider: AccountProvider
    ): User? {
        context ?: return null
        // The cache is kept per account and per name, e.g. screenName "abc" reads
        // "profile_abc.json".
        val jsonString = accountProvider.loadAccountCacheFile(accountId, "profile_$screenName.json")
        if (jsonString != null) {
            // A parse failure is logged and falls through to the final null return.
            try {
                val cachedUser = TwitterObjectFactory.createUser(jsonString)
                return cachedUser
            } catch (e: TwitterException) {
                MyLog.e(e)
            } finally {
                MyLog.d("loadProfileCacheFile: cache file loaded[$screenName]")
            }
        }
        return null
    }

    fun prepareDivider(
        dividerView: View?,
        dividerDrawable: Drawable?,
        position: Int,
        data: ListData,
        items: LinkedList<ListData>
    ) {
        dividerView?.let {
            // && binds tighter than ||, so the divider is hidden when this row is followed by a
            // trailing DUMMY_SPACER, or when this row is itself a spacer in last place. E.g. with
            // 5 items and a spacer at index 4, position 3 hides its divider. items[position + 1]
            // is only read when position is size - 2, so the index stays in range.
            if (position == items.size - 2 && items[position + 1].type === ListData.Type.DUMMY_SPACER || position == items.size - 1 && data.type === ListData.Type.DUMMY_SPACER
            ) {
                // 一番下
                dividerView.visibility = View.INVISIBLE
            } else {
                // 区切り線
                dividerView.visibility = View.VISIBLE
                TkUtil.setBackground(
                    dividerView,
                    dividerDrawable
                )
            }
        }
    }


    /**
     * 画像があらかじめキャッシュされていた場合設定する
     *
     * @return null: キャッシュは未設定
     */
    fun prepareImageViewByCache(
        imageUrl: String,
        photoImage: ImageView,
        image: Bitmap,
        enableRound: Boolean
    ): Bitmap? {
        val originalWidth = image.width
        val originalHeight = image.height
        // Rounding applies only when both enableRound and the useRoundedThumbnail setting are on.
        // E.g. a 100x100 bitmap goes straight to the view, while a 200x100 bitmap takes the cut
        // path.
        if (originalWidth == originalHeight) {
            // オリジナル画像をそのまま設定
            TPImageUtil.setRoundedImage(
                photoImage,
                image,
                enableRound && TPConfig.useRoundedThumbnail.value
            )
            photoImage.visibility = View.VISIBLE
            return image
        } else {
            val cutImage = ImageCache.getImage("$imageUrl:cut")
            if (cutImage != null) {
                // 中央カットされた画像が既に作成済みなので設定する
                TPImageUtil.setRoundedImage(
                    photoImage,
                    cutImage,
                    enableRound && TPConfig.useRoundedThumbnail.value
                )
                photoImage.visibility = View.VISIBLE
                return cutImage
            } else {
                // オリジナル画像をロードして中央カットする
                val task = InscribeCutImageTaskForImageView(imageUrl, photoImage, image)
                task.parallelExecute()
                photoImage.setImageBitmap(null)
                photoImage.visibility = View.INVISIBLE
                return null
            }
        }
    }

    fun setBodyTextLineSpacing(bodyText: TextView) {
        // 行間設定
        val lineSpacing = TPConfig.lineSpacing
        // The value is a percentage multiplier: 120 gives 1.2 times the normal spacing with no
        // extra pixels, and 0 leaves the TextView's current spacing untouched.
        if (lineSpacing.value != 0) {
            bodyText.setLineSpacing(0f, lineSpacing.value / 100.0f) // 100分率
        }
    }
}
