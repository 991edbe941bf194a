/*
 * Wires the configurable bottom toolbar of a FennoRia activity to its actions. setupToolbar sets
 * the toolbar's height, backgrounds and overflow-menu icon from BottomToolbar and ThemeColor. It
 * then walks the parallel arrays in BottomToolbarUtil (buttons, buttonLayouts, functionButtons,
 * colors) and passes each slot to setupToolbarButton, which attaches handlers by function id or
 * hides the slot, then sets the icon and content description. Most handlers first offer the event
 * to the current fragment as a MyToolbarListener and fall back to FennoRia navigation when it is
 * not handled. The helper keeps no state of its own and reads everything from the activity and
 * those shared settings.
 */
package com.fennoria.presenter

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import com.b.a.a.a.a_2
import com.b.a.a.a.d_2
import com.fennoria.MyToolbarListener
import com.fennoria.R
import com.fennoria.FennoRia
import com.fennoria.compose.TweetComposeActivity
import com.fennoria.config.util.BottomToolbarUtil
import com.fennoria.core.util.IconUtil
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.PaneType
import com.fennoria.domain.ThemeColor
import com.fennoria.ui.fragments.MessageThreadFragment
import com.fennoria.ui.fragments.SearchTimelineFragment
import com.fennoria.usecase.ReplyMessageUseCase
import jp.quasatro.util.StringResources

class BottomToolbarHelper(private val mFennoRia: FennoRia) {
    /**
     * Goes straight to the DM tab without consulting the current fragment.
     */
    private fun onClickToolbarDMButton() {
        mFennoRia.moveToDMTab()
    }

    private fun onClickToolbarHomeButton() {
        // Relies on mPaneInfoList indices matching ViewPager positions: index i in the list is
        // page i in the pager.
        val currentPagePositionInVP = mFennoRia.mViewPager!!.currentItem
        // Example: if the first default-account pane is at index 2, the drawer opens when page 2
        // is showing, and from page 0 the pager jumps to page 2 after 100 ms. With no
        // default-account pane, the tap does nothing.
        for (i in mFennoRia.mPaneInfoList.indices) {
            val paneInfo = mFennoRia.mPaneInfoList[i]
            if (!paneInfo.isDefaultAccountTimeline) {
                continue
            }

            // show Tab Drawer
            if (currentPagePositionInVP == i) {
                mFennoRia.showTabListDrawer()
            } else {
                val newVpPosition = i
                // The jump is posted through mHandler with a 100 ms delay instead of being run
                // inline.
                mFennoRia.mHandler.postDelayed({ mFennoRia.jumpToTabPage(newVpPosition) }, 100)
            }
            // Only the first default-account pane found is used; any later ones are ignored.
            break
        }
    }

    private fun onClickToolbarListsButton() {
        // moveToPage returns false when this activity has no LISTS pane. A separate FennoRia is
        // then started with type 17.
        if (!mFennoRia.moveToPage(PaneType.LISTS, -1)) {
            val intent = FennoRia.createIntent(mFennoRia, 17, -1)
            mFennoRia.startActivity(intent)
        }
    }

    private fun onClickToolbarNewTweetButton() {
        // While the showcase view is enabled, taps on this button are ignored entirely.
        if (mFennoRia.mEnableShowcaseView) {
            return
        }

        val currentItem = mFennoRia.mViewPager!!.currentItem
        // In a DM thread pane the reply goes through ReplyMessageUseCase. If the current fragment
        // is not a MessageThreadFragment, nothing happens and no compose screen opens.
        if (mFennoRia.mPaneInfoList[currentItem].type == PaneType.DM_THREAD) {
            // current is DM thread -> reply to the message
            mFennoRia.getCurrentFragmentAs(MessageThreadFragment::class.java)?.let {
                ReplyMessageUseCase(it).replyMessage()
            }
        } else {
            // open TweetComposeActivity
            val intent = TweetComposeActivity.createIntent(mFennoRia, mFennoRia.currentPaneAccountId)

            // 前画面が検索timelineの場合は引数をセット
            mFennoRia.getCurrentFragmentAs(SearchTimelineFragment::class.java)?.getSearchText()?.let { searchText ->
                intent.putExtra("BODY", searchText)
                // The cursor range selects the whole prefilled text. For example, search text
                // "kotlin" gives start 0 and end 6. These extras are added only when getSearchText
                // returns non-null.
                intent.putExtra("INIT_CURSOR_START", 0)
                intent.putExtra("INIT_CURSOR_END", searchText.length)
            }

            // Request code 2 identifies the compose result when it returns to FennoRia.
            mFennoRia.startActivityForResult(intent, 2)

            // Runs only on the compose path, after the compose activity has been started, and not
            // on the DM reply path.
            mFennoRia.doCancelTask()
        }
    }

    private fun onClickToolbarScrollToBottomButton() {
        // Has no fallback, so nothing happens unless the current fragment implements
        // MyToolbarListener.
        mFennoRia.getCurrentFragmentAs(MyToolbarListener::class.java)?.onClickToolbarScrollToBottomButton()
    }

    private fun onClickToolbarScrollToTopButton() {
        mFennoRia.getCurrentFragmentAs(MyToolbarListener::class.java)?.onClickToolbarScrollToTopButton()
        // Reveals the app bar even when no listener fragment exists. The scroll-to-bottom path
        // does not do this.
        mFennoRia.showAppBarLayoutToolbar(true)
    }

    private fun onClickToolbarSearchButton() {
        // No current fragment implementing MyToolbarListener yields false here, so the search page
        // is opened unless a listener fragment returns true.
        val result = mFennoRia.getCurrentFragmentAs(MyToolbarListener::class.java)?.onClickToolbarSearchButton() ?: false
        if (!result) {
            // フラグメントで処理されなかったので検索画面へ移動する
            mFennoRia.moveToSearchPage(null)
        }
    }

    private fun onClickToolbarTrendButton() {
        // Same pattern as the Lists button: if this activity has no TREND pane, a new FennoRia is
        // started with type 15.
        if (!mFennoRia.moveToPage(PaneType.TREND, -1)) {
            val intent = FennoRia.createIntent(mFennoRia, 15, -1)
            mFennoRia.startActivity(intent)
        }
    }

    // [update] reload. update タブ内コンテンツ
    private fun onClickToolbarUpdateButton() {
        // Has no fallback, so the reload is lost if the current fragment is not a
        // MyToolbarListener.
        mFennoRia.getCurrentFragmentAs(MyToolbarListener::class.java)?.onClickToolbarUpdateButton()
    }

    // 検索ボタンの長押しを処理する
    // @return true if handled
    private fun onLongClickToolbarSearchButton(): Boolean {
        // Even on a SEARCH or TREND pane, the result is false when the current fragment is not a
        // MyToolbarListener, because the pane-type check sits inside the null check. A false
        // return leaves the long click unconsumed.
        val f = mFennoRia.getCurrentFragmentAs(MyToolbarListener::class.java)
        if (f != null) {
            if (f.onLongClickToolbarSearchButton()) {
                return true // ここで処理済みなので以降は処理しない
            }

            // 検索・トレンド画面ならツイッカートレンドを表示する
            val paneType = mFennoRia.currentPaneType
            if (paneType == PaneType.SEARCH || paneType == PaneType.TREND) {
                ShowTwiccaTrendPluginPresenter(mFennoRia).show()
                return true
            }
        }
        return false
    }

    // リロードボタンの長押しを処理する
    // @return true if handled
    private fun onLongClickToolbarUpdateButton(): Boolean {
        val f = mFennoRia.getCurrentFragmentAs(MyToolbarListener::class.java)
        // Returns the fragment's own result unchanged, so the fragment decides whether the long
        // click is consumed.
        return if (f != null) {
            f.onLongClickToolbarUpdateButton()
        } else {
            // not handled
            false
        }
    }

    private fun setupToolbarButton(
        buttonId: Int,
        buttonLayoutId: Int,
        functionId: Int,
        color: Int,
        enableFlag: Boolean
    ) {
        // buttonId must resolve to an ImageButton, otherwise this cast throws. When a slot is
        // disabled, the enclosing buttonLayoutId view is hidden, not the button itself.
        val button = mFennoRia.findViewById<View>(buttonId) as ImageButton

        // 透過時の背景色を設定する
        if (BottomToolbar.transparent) {
            // Backgrounds are set for every function id, including hidden and unrecognised ones.
            button.setBackgroundResource(R.drawable.toolbar_button_bg_transparent)
        } else {
            button.setBackgroundResource(R.drawable.toolbar_button_bg)
        }

        // Ids 5, 1, 8, 9 and 10 get listeners whatever enableFlag is, and 6 is always hidden. Ids
        // 2, 3, 4, 7, 11 and 12 are hidden when enableFlag is false. Any other id gets no
        // listener.
        when (functionId) {
            // update
            5 -> {
                button.setOnClickListener { onClickToolbarUpdateButton() }
                button.setOnLongClickListener { onLongClickToolbarUpdateButton() }
            }
            // search
            2 -> if (!enableFlag && mFennoRia.fennoRiaType != 9) {
                // Search stays visible when fennoRiaType is 9, even though setupToolbar passes
                // enableFlag false for every type but 0.
                mFennoRia.findViewById<View>(buttonLayoutId).visibility = View.GONE
            } else {
                button.setOnClickListener { onClickToolbarSearchButton() }
                button.setOnLongClickListener { onLongClickToolbarSearchButton() }
            }
            // new tweet
            1 -> button.setOnClickListener { onClickToolbarNewTweetButton() }
            // home
            3 -> if (enableFlag) {
                button.setOnClickListener { onClickToolbarHomeButton() }
                button.setOnLongClickListener {
                    // show Tab Drawer
                    mFennoRia.showTabListDrawer()
                    // Returning true consumes the long click, so a normal click does not also
                    // fire.
                    true
                }
            } else {
                mFennoRia.findViewById<View>(buttonLayoutId).visibility = View.GONE
            }
            // reply
            4 -> if (enableFlag) {
                button.setOnClickListener { onClickToolbarReplyButton() }
            } else {
                mFennoRia.findViewById<View>(buttonLayoutId).visibility = View.GONE
            }
            // scroll to top (long: bottom)
            8 -> {
                button.setOnClickListener { onClickToolbarScrollToTopButton() }
                button.setOnLongClickListener {
                    // Long-pressing the scroll-to-top button scrolls to the bottom, and case 9
                    // mirrors this the other way round.
                    onClickToolbarScrollToBottomButton()
                    true
                }
            }
            // scroll to bottom (long: top)
            9 -> {
                button.setOnClickListener { onClickToolbarScrollToBottomButton() }
                button.setOnLongClickListener {
                    onClickToolbarScrollToTopButton()
                    true
                }
            }
            // hidden
            6 -> mFennoRia.findViewById<View>(buttonLayoutId).visibility = View.GONE
            // lists
            7 -> if (enableFlag) {
                button.setOnClickListener { onClickToolbarListsButton() }
            } else {
                mFennoRia.findViewById<View>(buttonLayoutId).visibility = View.GONE
            }
            // image only mode
            10 -> button.setOnClickListener { mFennoRia.switchImageOnlyMode() }
            // trend
            11 -> if (enableFlag) {
                button.setOnClickListener { onClickToolbarTrendButton() }
                button.setOnLongClickListener {
                    ShowTwiccaTrendPluginPresenter(mFennoRia).show()
                    true
                }
            } else {
                mFennoRia.findViewById<View>(buttonLayoutId).visibility = View.GONE
            }
            // DM
            12 -> if (enableFlag) {
                button.setOnClickListener { onClickToolbarDMButton() }
            } else {
                mFennoRia.findViewById<View>(buttonLayoutId).visibility = View.GONE
            }
        }
        // Must run after the visibility decisions above, because setupToolbarImageDescription
        // checks layout visibility for the hideable ids.
        setupToolbarImageDescription(buttonLayoutId, functionId, color, button)
    }

    private fun setupToolbarImageDescription(buttonLayoutId: Int, functionId: Int, color: Int, button: ImageButton) {
        // Ids that setupToolbarButton can hide (2, 3, 4, 7, 11, 12) get an icon only when their
        // layout is still VISIBLE. Id 6 and unlisted ids get no icon at all.
        when (functionId) {
            5 -> BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionId, button, color)
            2 -> {
                val vg = mFennoRia.findViewById<View>(buttonLayoutId)
                if (vg.visibility == View.VISIBLE) {
                    BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionId, button, color)
                }
            }
            1 -> {
                // 現在タブがダイレクトメッセージの場合はダイレクトメッセージを送る
                val currentItem = mFennoRia.mViewPager!!.currentItem
                if (mFennoRia.mPaneInfoList[currentItem].type == PaneType.DM_THREAD) {
                    button.setImageDrawable(IconUtil.createIconicFontDrawable(mFennoRia, a_2.MAIL, 32, color))
                    button.contentDescription = mFennoRia.getString(R.string.menu_reply)
                } else {
                    BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionId, button, color)
                }
            }
            3 -> {
                val vg = mFennoRia.findViewById<View>(buttonLayoutId)
                if (vg.visibility == View.VISIBLE) {
                    BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionId, button, color)
                }
            }
            4 -> {
                val vg = mFennoRia.findViewById<View>(buttonLayoutId)
                if (vg.visibility == View.VISIBLE) {
                    BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionId, button, color)
                }
            }
            8 -> BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionId, button, color)
            9 -> BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionId, button, color)
            10 -> BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionId, button, color)
            7 -> {
                val vg = mFennoRia.findViewById<View>(buttonLayoutId)
                if (vg.visibility == View.VISIBLE) {
                    BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionId, button, color)
                }
            }
            11 -> {
                val vg = mFennoRia.findViewById<View>(buttonLayoutId)
                if (vg.visibility == View.VISIBLE) {
                    BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionId, button, color)
                }
            }
            12 -> {
                val vg = mFennoRia.findViewById<View>(buttonLayoutId)
                if (vg.visibility == View.VISIBLE) {
                    BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionId, button, color)
                }
            }
        }
    }

    fun doUpdateToolbarImageDescription() {
        // Refreshes only slots with function 1, re-reading the current pane so the new-tweet icon
        // switches between the DM reply and compose forms. It assumes functionButtons, colors and
        // buttonLayouts are at least as long as buttons.
        val functions = BottomToolbarUtil.functionButtons
        val colors = BottomToolbarUtil.colors
        val buttonCount = BottomToolbarUtil.buttons.size
        for (i in 0 until buttonCount) {
            when (functions[i]) {
                1 -> {
                    // 再度ボタンを検索して処理する
                    val button = mFennoRia.findViewById<View>(BottomToolbarUtil.buttons[i]) as ImageButton
                    // The button is looked up again by id, since the helper keeps no view
                    // references.
                    setupToolbarImageDescription(BottomToolbarUtil.buttonLayouts[i], functions[i], colors[i], button)
                }
            }
        }
    }

    // 更新ボタンに表示する画像を設定する
    fun mySetReloadButtonImageDrawable(icon: d_2) {
        // Replaces the icon on every function-5 slot, using the given icon at size 32 in that
        // slot's color. The content description and all other slots are left unchanged.
        val functions = BottomToolbarUtil.functionButtons
        val colors = BottomToolbarUtil.colors
        val buttonCount = BottomToolbarUtil.buttons.size
        for (i in 0 until buttonCount) {
            when (functions[i]) {
                5 -> {
                    // 再度ボタンを検索して処理する
                    val b = mFennoRia.findViewById<View>(BottomToolbarUtil.buttons[i]) as ImageButton
                    b.setImageDrawable(
                        IconUtil.createIconicFontDrawable(
                            mFennoRia,
                            icon,
                            32,
                            colors[i]
                        )
                    )
                }
            }
        }
    }

    // [reply] 応答ボタンタップ -> 処理されなければリプライタブへ移動
    fun onClickToolbarReplyButton() {
        // Reply falls back to moveToReplyTab when there is no listener fragment, or when the
        // fragment returns false.
        val f = mFennoRia.getCurrentFragmentAs(MyToolbarListener::class.java)
        if (f != null) {
            val result = f.onClickToolbarReplyButton()
            if (!result) {
                mFennoRia.moveToReplyTab()
            }
        } else {
            mFennoRia.moveToReplyTab()
        }
    }

    // ツールバーのセットアップ
    fun setupToolbar() {
        // 設定されたツールバーの高さを設定する
        val toolbar = mFennoRia.findViewById<View>(R.id.toolbar) as LinearLayout
        // BottomToolbar.height is in dp and converted to pixels. Assigning the params back to the
        // view is what applies the new height.
        val p = toolbar.layoutParams
        p.height = StringResources.dpToPx(mFennoRia, BottomToolbar.height)
        toolbar.layoutParams = p

        // 透過設定ならツールバー区切り線を消す
        if (BottomToolbar.transparent) {
            // The pager padding is zeroed in both branches; only the divider's visibility differs.
            mFennoRia.mViewPager!!.setPadding(0, 0, 0, 0)
            val toolbarListDiv = mFennoRia.findViewById<View>(R.id.my_list_divider)
            toolbarListDiv.visibility = View.GONE
        } else {
            mFennoRia.mViewPager!!.setPadding(0, 0, 0, 0)
            val toolbarListDiv = mFennoRia.findViewById<View>(R.id.my_list_divider)
            toolbarListDiv.visibility = View.VISIBLE
        }

        // ツールバー背景色を設定する（テーマに応じて設定する）
        if (!BottomToolbar.transparent) {
            // In transparent mode this step is skipped, so the wrapper keeps the background it
            // already has.
            mFennoRia.findViewById<View>(R.id.bottom_toolbar_wrapper).setBackgroundColor(
                ThemeColor.getBackgroundColorForTheme(ThemeColor.theme))
        }

        // ツールバーのメニューボタンを設定する。
        val menuButton = mFennoRia.findViewById<View>(R.id.menu_button) as ImageButton
        // The overflow icon variant follows the theme: light theme gets the light drawable,
        // otherwise the dark one.
        menuButton.setImageResource(
            if (ThemeColor.isLightTheme(ThemeColor.theme)) R.drawable.ic_menu_moreoverflow_normal_holo_light
            else R.drawable.ic_menu_moreoverflow_normal_holo_dark)

        // ツールバーのメニューボタンを押したときの処理のセットアップ
        menuButton.setOnClickListener { v ->
            // チュートリアル実行中は無効
            if (!mFennoRia.mEnableShowcaseView) {
                // メインメニュー
                val presenter = ShowMainOptionMenuPresenter(mFennoRia)
                // The menu is anchored to the tapped view and is suppressed while the showcase
                // view is active.
                presenter.show(v)
            }
        }
        if (BottomToolbar.transparent) {
            // Uses the same transparent or opaque background choice as the variable buttons, so
            // the menu button matches them.
            menuButton.setBackgroundResource(R.drawable.toolbar_button_bg_transparent)
        } else {
            menuButton.setBackgroundResource(R.drawable.toolbar_button_bg)
        }

        // 可変ボタン設定
        val enabled = mFennoRia.fennoRiaType == 0
        val functions = BottomToolbarUtil.functionButtons
        val colors = BottomToolbarUtil.colors
        val buttonCount = BottomToolbarUtil.buttons.size
        // enabled is true only when fennoRiaType is 0. In every other FennoRia type the gated
        // buttons are hidden, except search in type 9.
        for (i in 0 until buttonCount) {
            val buttonId = BottomToolbarUtil.buttons[i]
            val layoutId = BottomToolbarUtil.buttonLayouts[i]
            setupToolbarButton(buttonId, layoutId, functions[i], colors[i], enabled)
        }
    }
}
