/*
 * Shows the panes of the current deck as rows on the tab-editing screen, reading
 * `mActivity.mDeck.value` live on every count and bind, so a null deck gives an empty list. Each
 * row shows the pane's icon and title, an account or instance label, a gradient background in the
 * account's color, and a marker and distinct color for the startup pane. Taps and long presses on
 * every row go to this one adapter, which turns the view back into a position and passes it to the
 * subclass's position-based handlers. Touching a row's drag handle starts an `ItemTouchHelper`
 * drag.
 */
package com.fennoria.tab_edit

import android.annotation.SuppressLint
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.fennoria.core.ui.adapter.CoreRendererDelegate
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawableWithBounds
import com.fennoria.shared_core.util.SharedColorUtil
import com.fennoria.shared_core.util.SharedResourceUtil
import com.fennoria.shared_core.util.getAccountAliasOrScreenName
import com.fennoria.shared_core.util.isNotMainAccountId
import com.fennoria.shared_core.util.setForegroundColorSpan
import com.fennoria.tab_edit.databinding.TabEditListRowBinding
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger

/**
 * Subclasses supply only the position-based click handlers, since the adapter itself is the
 * listener registered on every row.
 */
internal abstract class TabEditAdapter(private val mActivity: TabEditActivity) : RecyclerView.Adapter<TabEditAdapter.ViewHolder>(),
    View.OnClickListener, View.OnLongClickListener {

    class ViewHolder(val binding: TabEditListRowBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Set through `setItemTouchHelper`, and dereferenced without a null check when a drag handle
     * is pressed.
     */
    private var mItemTouchHelper: ItemTouchHelper? = null

    /**
     * Held only between attach and detach, and used by `getItemPosition` to resolve a row view.
     */
    private var mRecyclerView: RecyclerView? = null

    /**
     * Returns -1 when there is no deck; otherwise the delegate maps the view to a position,
     * bounded by the deck size. Callers treat any negative value as no row.
     */
    private fun getItemPosition(view: View): Int {
        val deck = mActivity.mDeck.value ?: return -1
        return CoreRendererDelegate.getItemPosition(view, mRecyclerView, deck.size, MyLogger(""))
    }

    @SuppressLint("SetTextI18n")
    private fun render(holder: ViewHolder, position: Int) {
        // Returns without changing the row when the deck is null or the position is out of range,
        // for example after the deck shrank.
        val deck = mActivity.mDeck.value ?: return
        if (position < 0 || position >= deck.size) {
            return
        }

        val paneInfo = deck.value[position]

        // アイコン
        val icon = IconWithColor(
            paneInfo.iconId,
            paneInfo.getColorOrDefaultIconColor(TPColor.DEFAULT_TAB_ICON_COLOR)
        ).toDrawableWithBounds(mActivity, IconSize(48))
        holder.binding.icon.setImageDrawable(icon)

        // スタートアップページかどうかを判定
        val isStartupPane = if (deck.startupPaneIndex == -1) {
            // 未登録の場合
            when {
                // ツイペンリサーチ版の場合
                mActivity.editionDetector.editionType.isついぺんリサーチ() -> {
                    // デフォルトアカウントのホームタブを表示させる
                    paneInfo.isDefaultAccountHomeTab && paneInfo.type == PaneType.TW_SEARCH_EDITION_HOME
                }
                // 通常版の場合
                else -> {
                    // デフォルトアカウントのホームタブを表示させる
                    paneInfo.isDefaultAccountHomeTab
                }
            }
        } else {
            // 登録済みの場合
            paneInfo.isStartupPane
        }

        val builder = SpannableStringBuilder()

        val context = holder.binding.label.context
        builder.append(paneInfo.getDefaultPageTitle(mActivity.applicationContext))

        // テキストを設定
        val color = when {
            // スタートアップページの場合は色を変える
            isStartupPane -> {
                // The startup pane is green on a light theme and yellow on a dark one. This color
                // is also the fallback label color and the whole label's base text color.
                if (Theme.currentTheme.isLightTheme) {
                    TPColor.COLOR_GREEN.value
                } else {
                    TPColor.COLOR_YELLOW.value
                }
            }

            // 通常時の色
            else -> Theme.currentTheme.systemTextColor.value
        }

        // 指定アカウントの色（背景に使う）
        var accountColor: Int? = null

        // ラベルの後ろ
        if (paneInfo.isMastodonVirtualAccount) {
            // *** Mastodonのインスタンスの抽象タブの場合 ***
            // "*" とインスタンス名を追加する
            builder.append("*")
            // A null instance name becomes an empty string, so the bordered label is still
            // appended.
            val tabAccountInstanceName = paneInfo.tabAccountInstanceName?.toString() ?: ""
            SharedResourceUtil.appendWithRoundedBorder(context, builder, null, tabAccountInstanceName, TPColor(color))
            builder.setForegroundColorSpan(TPColor(color), 0)
        } else {
            // *** 通常処理（アカウント未指定かあるいはアカウント指定有り）***
            // アカウント名を追加する
            val accountIdRaw = paneInfo.accountIdWIN
            // Only non-main account ids are looked up. A main account id gives null, so that tab
            // shows its title in the theme color on a transparent background.
            val account = when {
                accountIdRaw.accountId.isNotMainAccountId() -> {
                    mActivity.accountRepository.getAccountByAccountId(accountIdRaw)
                }
                else -> {
                    null
                }
            }
            if (account != null) {
                val aliasOrScreenName = account.getAccountAliasOrScreenName()

                // 背景色
                accountColor = account.accountColor
                // With an account color, the text color is picked to suit that background. Without
                // one, the text falls back to `color`.
                val textColor = accountColor?.let {
                    SharedResourceUtil.getTextColorOfBackgroundColor(it)
                } ?: color

                // 枠線付きの背景色で表示
                SharedResourceUtil.appendWithRoundedBorder(context, builder, textColor, aliasOrScreenName)
                builder.setForegroundColorSpan(TPColor(textColor), 0)
            } else {
                builder.setForegroundColorSpan(TPColor(color), 0)
            }
        }

        // アカウント色の背景
        if (accountColor != null) {
            // グラデーションで背景に表示
            val gradientDrawable = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    SharedColorUtil.darkenColor(accountColor, 0.7f),
                    accountColor
                )
            )
            // The gradient runs from the account color darkened with factor 0.7 on the left to the
            // plain account color on the right. It is wrapped so the row still shows selection
            // feedback.
            val drawable = SharedResourceUtil.makeSelectableItemBackgroundWithDrawable(context, gradientDrawable)
            holder.binding.backgroundColorView.background = drawable
        } else {
            // This explicit reset matters because rows are recycled, so a gradient from a
            // previously bound pane would otherwise stay.
            holder.binding.backgroundColorView.setBackgroundColor(TPColor.COLOR_TRANSPARENT.value)
        }

        // スタートアップ
        if (isStartupPane) {
            // The marker is appended last, so it follows any account or instance label.
            builder.append("[S]")
        }

        holder.binding.label.text = builder
        // This sets the base color for the whole label, and the foreground spans override it where
        // applied.
        holder.binding.label.setTextColor(color)
    }

    /**
     * A null deck counts as zero items, which matches the guard in `render`.
     */
    override fun getItemCount(): Int {
        return mActivity.mDeck.value?.size ?: 0
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun onClick(v: View) {
        val position = getItemPosition(v)
        // A click on a view that can't be resolved to a row is ignored.
        if (position < 0) return

        MyLog.dd("[$position]")

        onClick(position, v)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        mRecyclerView = null
    }

    override fun onLongClick(v: View): Boolean {
        val position = getItemPosition(v)
        // Returns false when the row can't be resolved, so the long press is not consumed.
        if (position < 0) return false

        MyLog.dd("[$position]")

        return onLongClick(position, v)
    }

    abstract fun onClick(position: Int, view: View)

    abstract fun onLongClick(position: Int, view: View): Boolean

    /**
     * This must be called before any drag handle is touched, because the handle's touch listener
     * uses the helper with `!!`.
     */
    fun setItemTouchHelper(itemTouchHelper: ItemTouchHelper) {
        mItemTouchHelper = itemTouchHelper
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        render(holder, position)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing false leaves attaching the row to the RecyclerView.
        val binding = TabEditListRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val viewHolder = ViewHolder(binding)

        // The position is not captured here. It is looked up on each click, so it stays correct
        // after rows move or are rebound.
        viewHolder.binding.root.setOnClickListener(this)
        viewHolder.binding.root.setOnLongClickListener(this)
        viewHolder.binding.dragHandle.setOnTouchListener { _, event ->
            MyLog.dd("dragHandle, event[$event]")

            // ドラッグを開始する
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                MyLog.dd("masked dragHandle, event[$event]")
                // The drag starts on the first touch-down, with no long press needed.
                mItemTouchHelper!!.startDrag(viewHolder)
            }
            // Returning false leaves the event unconsumed, so the view's normal touch handling
            // continues.
            false
        }

        return viewHolder
    }
}
