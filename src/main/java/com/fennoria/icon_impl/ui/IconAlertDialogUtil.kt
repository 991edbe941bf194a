package com.fennoria.icon_impl.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.TextView
import com.fennoria.common.ImageCache
import com.fennoria.domain.ColorLabel
import com.fennoria.icon_api.IconItem
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_impl.IconItemImpl
import com.fennoria.shared_core.ui.SubIconDrawable
import com.fennoria.shared_core.util.TPImageUtil
import jp.quasatro.util.MyLog

object IconAlertDialogUtil {

    /**
     * The menu rows: left colour label, left icon (URL, drawable or resource, with its sub icon)
     * before the text, and the right icon with its own click. A tap or long press on the text
     * goes to onClick / onLongClick with the row's position.
     */
    internal fun createAdapter(
        context: Context,
        items: List<IconItemImpl>,
        onClick: (Int) -> Unit,
        onLongClick: (Int) -> Boolean,
    ): ArrayAdapter<IconItemImpl> {
        return object : ArrayAdapter<IconItemImpl>(context, R.layout.my_select_dialog_item, android.R.id.text1, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val item = items[position]
                val textView = view.findViewById<TextView>(android.R.id.text1)!!
                textView.text = item.text

                // tagは空文字にしておく (an icon load sets its URL, so a recycled row drops stale results)
                textView.tag = ""
                val leftIconUrl = item.leftIconUrl
                val iconDrawable = item.iconDrawable
                if (leftIconUrl != null) {
                    prepareLeftIcon(textView, leftIconUrl, item, item.leftIconRounded)
                } else if (iconDrawable != null) {
                    setLeftDrawable(textView, TPImageUtil.getRoundedDrawable(context, iconDrawable, item.leftIconRounded), item)
                } else {
                    textView.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0)
                }
                // favicon表示 (replaces the icon above)
                item.faviconLoadBaseUrl?.let { prepareFaviconLoad(textView, it, item) }

                val density = context.resources.displayMetrics.density
                textView.compoundDrawablePadding = (5 * density + 0.5f).toInt() * 2

                // カラーインディケータ
                val indicator = view.findViewById<View>(R.id.left_label_color_indicator)!!
                if (item.leftColorLabel == ColorLabel.LABEL_COLOR_NONE) {
                    indicator.visibility = View.INVISIBLE
                } else {
                    indicator.visibility = View.VISIBLE
                    indicator.setBackgroundColor(item.leftColorLabel.value)
                }

                val rightIcon = item.rightIcon
                val imageButton = view.findViewById<ImageButton>(android.R.id.icon1)!!
                if (rightIcon != null) {
                    imageButton.visibility = View.VISIBLE
                    imageButton.setImageDrawable(rightIcon.toDrawable(context))
                    imageButton.setOnClickListener { item.rightIconClickAction?.invoke() }
                } else {
                    imageButton.visibility = View.GONE
                }

                textView.setOnClickListener { onClick(position) }
                textView.setOnLongClickListener { onLongClick(position) }

                view.background = item.backgroundDrawable ?: item.backgroundColor?.let { ColorDrawable(it.value) }
                return view
            }
        }
    }

    private fun setLeftDrawable(textView: TextView, drawable: Drawable, item: IconItem?) {
        val impl = item as? IconItemImpl
        val sub = impl?.leftSubIconDrawable
        val left = if (impl != null && sub != null) {
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            sub.setBounds(0, 0, sub.intrinsicWidth, sub.intrinsicHeight)
            SubIconDrawable(drawable, sub, impl.leftSubIconRate)
        } else {
            drawable
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null)
    }

    /**
     * Loads the site's /favicon.ico (scheme, host and port of url); favicons are never rounded.
     */
    private fun prepareFaviconLoad(textView: TextView, url: String, item: IconItem) {
        val uri = Uri.parse(url)
        var faviconUrl = uri.scheme + "://" + uri.host
        if (uri.port != -1) {
            faviconUrl += ":" + uri.port
        }
        faviconUrl += "/favicon.ico"
        prepareLeftIcon(textView, faviconUrl, item, false)
    }

    private fun prepareLeftIcon(textView: TextView, iconImageUrl: String, item: IconItem, rounded: Boolean) {
        textView.tag = iconImageUrl
        val cachedBitmap = ImageCache.getImage(iconImageUrl)
        if (cachedBitmap == null) {
            startImageLoadTask(textView, iconImageUrl, item, rounded)
        } else if (cachedBitmap.width == cachedBitmap.height) {
            // 正方形の場合は cut mode 不要
            setImageToTextView(textView, cachedBitmap, item, rounded)
        } else {
            // 長方形の場合は cut mode: the cut image is cached under the URL plus ":cut"
            val cachedCutBitmap = ImageCache.getImage("$iconImageUrl:cut")
            if (cachedCutBitmap != null) {
                setImageToTextView(textView, cachedCutBitmap, item, rounded)
            } else {
                InscribeCutImageTaskForAlertDialogTextView(iconImageUrl, textView, cachedBitmap, item, rounded).parallelExecute()
                // とりあえずデフォルトイメージ表示
                setImageToTextView(textView, null, item, rounded)
            }
        }
    }

    private fun startImageLoadTask(textView: TextView, iconImageUrl: String, item: IconItem, rounded: Boolean) {
        // とりあえずデフォルトイメージ表示
        setImageToTextView(textView, null, item, rounded)
        try {
            val context = textView.context
            val task = ImageLoadTaskForIconAlertDialogTextView(
                context, textView, iconImageUrl, item.leftIconSizeDip.toPixel(context), 100, item, rounded
            )
            task.mInscribeCutMode = true // リスト上での使用なので内接長方形切り出しモードON
            task.parallelExecute()
        } catch (e: Throwable) {
            // The default icon stays in place
            MyLog.e(e)
        }
    }

    /**
     * リストにアイコン画像（Bitmap）をセット
     *
     * A null bitmap (still loading or failed) shows the item's own drawable or icon resource, or
     * the dummy image; a bitmap is shrunk to the item's left icon size first, and rounded when
     * asked. A bitmap needs the item for its size.
     */
    fun setImageToTextView(textView: TextView, bitmap: Bitmap?, item: IconItem?, rounded: Boolean) {
        if (bitmap == null) {
            // ダミーのアイコンをセット
            val iconDrawable = item?.iconDrawable
            if (iconDrawable != null) {
                setLeftDrawable(textView, iconDrawable, item)
            } else if (item != null && item.iconId != 0) {
                textView.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0)
            } else {
                // 初期アイコン
                textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dummy_image, 0, 0, 0)
            }
            return
        }

        // Bitmapをリサイズしてセット
        val context = textView.context
        val resized = TPImageUtil.getResizedImageForMenuItemIcon(context, bitmap, item!!.leftIconSizeDip)
        val drawable = (if (rounded) TPImageUtil.getRoundedDrawable(context.resources, resized) else null)
            ?: BitmapDrawable(context.resources, resized)
        setLeftDrawable(textView, drawable, item)
    }
}
