/*
 * Binds DraftWithOriginalIndex items to draft list rows. Each row gets a headline built from the
 * channel name, spoiler, body and attachment URL, plus a second line with the save time, media
 * counts and type tag, a pin button and the account icon. The icon URL comes from
 * DraftPresenter.resolveImageUrl and is loaded asynchronously with Coil, with the ImageView tag
 * guarding against results landing on a recycled row. A non-null selectedItemIndexSet puts the
 * list in selection mode: rows show a check-mark state and pin clicks are not wired.
 */
package com.fennoria.publish_common.draft

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import coil.imageLoader
import coil.request.ImageRequest
import coil.target.Target
import coil.transform.CircleCropTransformation

import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.publish_common.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.AccountLoader
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.appendWith

import java.util.ArrayList
import java.util.Date
import java.util.HashSet

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil
import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater

/**
 * selectedItemIndexSet holds adapter positions; null means selection mode is off.
 */
class DraftAdapter(
    private val mActivity: Activity,
    private val mItems: ArrayList<DraftWithOriginalIndex>,
    private val mInflater: LayoutInflater,
    private val loadedAccounts: AccountLoader.Result,
    private val presenter: DraftPresenter,
    private val selectedItemIndexSet: HashSet<Int>?,
) : ArrayAdapter<DraftWithOriginalIndex>(mActivity, R.layout.layout_draft_list_item, mItems) {

    /**
     * The tag is set before enqueueing so that onSuccess can tell whether this view still wants
     * this URL. The request size is IconSize(36) converted to pixels, and a circle crop is added
     * only when rounded thumbnails are enabled in TPConfig.
     */
    private fun prepareIcon(iconImageView: ImageView, iconUrl: String) {
        val context = mActivity
        val lengthPixel = IconSize(36).toPixel(context)
        iconImageView.tag = iconUrl

        val thumbnailLoadRequest =
            ImageRequest.Builder(context).data(iconUrl).size(lengthPixel)
                .target(object : Target {
                    override fun onStart(placeholder: Drawable?) {
                    }

                    override fun onSuccess(result: Drawable) {
                        // A recycled row may have been rebound to another URL, or to the default
                        // icon with a null tag, while loading; such stale results are dropped.
                        if (iconImageView.tag == iconUrl) {
                            MyLog.dd("loaded: " + result.intrinsicWidth + "x" + result.intrinsicHeight)
                            iconImageView.setImageDrawable(result)
                        }
                    }

                    override fun onError(error: Drawable?) {
                    }
                }).apply {
                    if (TPConfig.useRoundedThumbnail.value) {
                        transformations(CircleCropTransformation())
                    }
                }.build()
        context.imageLoader.enqueue(thumbnailLoadRequest)
    }

    private fun setDefaultIcon(iconImageView: ImageView) {
        // Clearing the tag makes any load still running for this view discard its result.
        iconImageView.tag = null
        iconImageView.setImageDrawable(TPIcons.user.toDrawable(mActivity))
        iconImageView.visibility = View.VISIBLE
    }

    @SuppressLint("InflateParams")
    override fun getView(i: Int, view: View?, parent: ViewGroup): View {
        val retView = view ?: mInflater.inflate(R.layout.layout_draft_list_item, null)

        val item = mItems[i]
        val draft = item.draft

        // Hidden entirely outside selection mode. Unselected rows use INVISIBLE so they keep the
        // same layout space as selected rows.
        val selectMark: ImageView = retView.findViewById<ImageView>(R.id.tweet_select_mark)!!
        if (selectedItemIndexSet == null) {
            selectMark.visibility = View.GONE
        } else if (selectedItemIndexSet.contains(i)) {
            selectMark.visibility = View.VISIBLE
            selectMark.setImageDrawable(
                IconWithColor(TPIcons.checkIcon).toDrawable(context)
            )
        } else {
            selectMark.visibility = View.INVISIBLE
        }

        /* 文字列作成 */
        val sb = SpannableStringBuilder()
        // Drafts whose editStatusId differs from the -1 default are prefixed as edits.
        if (draft.getLong("editStatusId", -1L) != -1L) {
            sb.append("[edit] ")
        }
        draft.getString("CHANNEL_NAME")?.let {
            if (it.isNotEmpty()) {
                // Shown on its own line, shrunk to 0.65 size on a green rounded background.
                sb.appendWith(draft.getString("CHANNEL_NAME") + "\n").let {
                    it.relativeSize(0.65f)

                    // 色付き背景
                    val resources = mActivity.resources
                    it.roundedBackground(
                        resources, TPColor.COLOR_GREEN.value, TPColor.COLOR_WHITE_FF.value,
                        0.9f, 0.1f
                    )
                }
            }
        }

        // Spoiler Text
        draft.spoilerText?.let {
            if (it.isNotEmpty()) {
                sb.appendWith(it).bold()
                sb.append("\n")
            }
        }

        // Body
        val body = draft.body
        // Carriage returns and line feeds are removed, so the body appears as one run of text.
        sb.append(StringUtil.replaceAllIncludeLn(body, "[\r\n]", ""))

        // 添付URL
        draft.attachmentUrl?.let { attachmentUrl ->
            sb.append(" ")
            sb.append(attachmentUrl)
        }

        val text1 = retView.findViewById<TextView>(R.id.text1)!!
        text1.text = sb
        fixTextViewFallbackLineSpacingOnAndroid9OrLater(text1)

        // 一時保存分の色を変更
        when (draft.type) {
            Draft.Type.Pinned -> {
                text1.setTextColor(Theme.currentTheme.bodyTextColor.value)
            }
            // Only auto-saved drafts get a distinct green text colour; pinned and plain drafts
            // share the theme body colour.
            Draft.Type.AutoSave -> {
                text1.setTextColor(TPColor.COLOR_GREEN.value)
            }
            Draft.Type.Draft -> {
                text1.setTextColor(Theme.currentTheme.bodyTextColor.value)
            }
        }

        // 日付
        val date = Date(draft.savedAt)
        // The same builder is reused for the second line, starting from the formatted save time.
        sb.clear()
        sb.append(TPDateTimeUtil.formatDateTextOrElapsedTime(mActivity, date).toString())

        // status summary
        var numPhoto = 0
        var numMovie = 0
        // In slots 1 to 4, a name ending in mp4 counts as a movie, and anything else counts as a
        // photo, including a key whose value reads back as null. For example, slot1 a.jpg and
        // slot2 b.mp4 plus attached_filename give numPhoto 2 and numMovie 1, appended as "
        // [photo2][movie]".
        for (index in 1..4) {
            val key = "attached_filename$index"
            if (draft.has(key)) {
                val filename = draft.getString(key)
                if (filename != null && filename.endsWith("mp4")) {
                    numMovie++
                } else {
                    numPhoto++
                }
            }
        }
        // The unnumbered attached_filename key always adds one photo.
        if (draft.has("attached_filename")) {
            numPhoto++
        }
        // A count of 1 shows the bare tag, larger counts append the number, and 0 adds nothing.
        if (numPhoto + numMovie >= 1) {
            sb.append(" ")
            sb.append(
                if (numPhoto == 1) {
                    "[photo]"
                } else if (numPhoto > 0) {
                    "[photo$numPhoto]"
                } else {
                    ""
                }
            )
            sb.append(
                if (numMovie == 1) {
                    "[movie]"
                } else if (numMovie > 0) {
                    "[movie$numMovie]"
                } else {
                    ""
                }
            )
        }

        // 一時保存の場合は追記する
        when (draft.type) {
            Draft.Type.Pinned -> {
                sb.append(" [pinned]")
            }
            Draft.Type.AutoSave -> {
                sb.append(" [auto save]")
            }
            Draft.Type.Draft -> {
                // none
            }
        }

        // 日付
        val text2 = retView.findViewById<TextView>(R.id.text2)!!
        text2.text = sb
        text2.setTextColor(Theme.currentTheme.dateTextColor.value)


        // pin
        val pinImage: ImageView = retView.findViewById<ImageView>(R.id.pin_image_view)!!
        val pinned = draft.type == Draft.Type.Pinned
        pinImage.setImageDrawable(SharedResourceUtil.getPinnedDrawableDrawable(mActivity, pinned))
        // Outside selection mode a click forwards this row's item to onPinButtonClicked; nothing
        // happens if that callback is null.
        if (selectedItemIndexSet == null) {
            pinImage.setOnClickListener {
                presenter.onPinButtonClicked?.invoke(item)
            }
        }

        // now loading: アカウントアイコン
        val accountIcon: ImageView = retView.findViewById<ImageView>(R.id.accountIcon)!!
        val accountId = draft.accountId
        // A null URL means no icon could be resolved for the account, so the default user icon is
        // shown instead.
        val imageUrl = presenter.resolveImageUrl(accountId, draft.accountInstanceName, loadedAccounts)
        if (imageUrl != null) {
            MyLog.dd("[$i] image: $imageUrl")
            prepareIcon(accountIcon, imageUrl)
            accountIcon.visibility = View.VISIBLE
        } else {
            MyLog.dd("[$i] no image [$accountId]")
            setDefaultIcon(accountIcon)
        }

        return retView
    }
}
