/*
 * Configures the main screen's bottom toolbar from the settings held in BottomToolbar and
 * BottomToolbarUtil. setupToolbar sets the bar's height, background and overflow menu button, then
 * hands each configured slot to setupToolbarButton. That method maps the slot's numeric function
 * code to click and long-click handlers, hides slots whose function is only offered on the home
 * screen, and then sets the icon and content description. Most handlers first pass the tap to the
 * current fragment if it implements BottomToolbarListener, and otherwise fall back to switching
 * tabs or starting a new screen. doUpdateToolbarImageDescription and
 * mySetReloadButtonImageDrawable walk the same slot lists again, so they expect setupToolbar to
 * have already run on the inflated layout.
 */
package com.fennoria.main.presenter

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

import c.b.a.a.a.a_2
import c.b.a.a.a.d_2

import com.fennoria.FennoRia
import com.fennoria.config_api.BottomToolbarUtil
import com.fennoria.core.bridge.CoreBridge
import com.fennoria.domain.AccountId
import com.fennoria.domain.BottomToolbar
import com.fennoria.domain.IconSize
import com.fennoria.domain.PaneType
import com.fennoria.domain.TPColor
import com.fennoria.domain.ThemeColor
import com.fennoria.domain.FennoRiaType
import com.fennoria.icon_api.IconUtil
import com.fennoria.main.R
import com.fennoria.pf_api.BottomToolbarListener

import jp.quasatro.util.TkUtil

/**
 * Wires the bottom toolbar to the FennoRia activity. Slot i is described by index i of getButtons,
 * getButtonLayouts, getFunctionButtons and getColors, so these lists must stay in step and be at
 * least as long as getButtons.
 */
internal class BottomToolbarHelper(
    @JvmField val mFennoRia: FennoRia
) {
    private fun onClickToolbarDMButton() {
        mFennoRia.mainUseCaseProvider.moveTabPresenter(mFennoRia).moveToDMTab()
    }

    private fun onClickToolbarHomeButton() {
        // The !! throws if the activity has no ViewPager yet, so this handler only works once the
        // pager exists.
        val currentItem = mFennoRia.mViewPager!!.currentItem
        // Panes are scanned in list order and only the first default-account timeline is used. If
        // no pane qualifies, the tap does nothing.
        for (i in mFennoRia.mPaneInfoList.indices) {
            val info = mFennoRia.mPaneInfoList[i]
            if (!info.isDefaultAccountTimeline) {
                continue
            }
            // ホームを見つけた
            val pageIndex = i
            if (currentItem != pageIndex) {
                // For example, if the current page is 2 and home is page 0, the jump is posted to
                // run 100 ms later; if page 0 is already showing, the tab list drawer opens
                // instead.
                mFennoRia.mHandler.postDelayed({ mFennoRia.jumpToTabPage(pageIndex) }, 100)
            } else {
                // ホームタブが選択されている場合、再度タップでタブリスト表示
                mFennoRia.showTabListDrawer()
            }
            // 1つめのみ対応
            break
        }
    }

    private fun onClickToolbarListsButton() {
        // When moveToPage returns false, a new FennoRia screen of type MYLISTS is started for the
        // default account.
        if (!mFennoRia.mainUseCaseProvider.moveTabPresenter(mFennoRia)
                .moveToPage(PaneType.LISTS, AccountId.DEFAULT)) {
            // The pane type checked is LISTS, but the screen that is started has type MYLISTS.
            val pane = CoreBridge.createFennoRiaIntent(mFennoRia, FennoRiaType.MYLISTS, AccountId.DEFAULT)
            mFennoRia.startActivity(pane)
        }
    }

    private fun onClickToolbarNewTweetButton() {
        // ツイートボタン
        if (mFennoRia.mEnableShowcaseView) {
            // While the showcase view flag is set the tap is dropped; the overflow menu button
            // checks the same flag.
            return
        }
        // A null result, meaning no current fragment implements the listener, makes the tap a
        // no-op through the safe call.
        val t = mFennoRia.getCurrentFragmentAs(BottomToolbarListener::class.java)
        t?.onClickToolbarNewTweetButton()
    }

    private fun onClickToolbarScrollToBottomButton() {
        val t = mFennoRia.getCurrentFragmentAs(BottomToolbarListener::class.java)
        t?.onClickToolbarScrollToBottomButton()
    }

    private fun onClickToolbarScrollToTopButton() {
        val t = mFennoRia.getCurrentFragmentAs(BottomToolbarListener::class.java)
        t?.onClickToolbarScrollToTopButton()

        // アニメーションしておく(リスト表示時対応)
        mFennoRia.showAppBarLayoutToolbar(true)
    }

    private fun onClickToolbarSearchButton() {
        val t = mFennoRia.getCurrentFragmentAs(BottomToolbarListener::class.java)
        // If no current fragment implements BottomToolbarListener, the search page is opened.
        // A fragment returning true takes over the tap.
        if (t?.onClickToolbarSearchButton() == true) {
            return
        }

        // Passes null to moveToSearchPage.
        mFennoRia.mainUseCaseProvider.moveTabPresenter(mFennoRia)
            .moveToSearchPage(null)
    }

    private fun onClickToolbarTrendButton() {
        // Uses the same fallback as the lists button: if no TREND page can be reached in the
        // existing panes, a new TREND screen is started for the default account.
        if (!mFennoRia.mainUseCaseProvider.moveTabPresenter(mFennoRia)
                .moveToPage(PaneType.TREND, AccountId.DEFAULT)) {
            val pane = CoreBridge.createFennoRiaIntent(mFennoRia, FennoRiaType.TREND, AccountId.DEFAULT)
            mFennoRia.startActivity(pane)
        }
    }

    private fun onClickToolbarUpdateButton() {
        val t = mFennoRia.getCurrentFragmentAs(BottomToolbarListener::class.java)
        // There is no fallback here; without a listening fragment nothing is refreshed.
        t?.onClickToolbarUpdateButton()
    }

    private fun onLongClickToolbarSearchButton(): Boolean {
        val t = mFennoRia.getCurrentFragmentAs(BottomToolbarListener::class.java)
        // When no listening fragment exists, this skips the plugin branch as well and returns
        // false, so the long press is reported as not consumed.
        t?.let {
            if (it.onLongClickToolbarSearchButton()) {
                return true
            }

            // 表示内容別の処理
            // - 検索, トレンドページの場合は、Twiccaのトレンドプラグインを開く
            val pageType = mFennoRia.currentPaneType
            // This is reached only when the fragment returned false, and on any other pane type
            // the long press falls through to false.
            if (pageType == PaneType.SEARCH || pageType == PaneType.TREND) {
                mFennoRia.mainUseCaseProvider.showTwiccaTrendPlugin(mFennoRia)
                return true
            }
        }

        return false
    }

    private fun onLongClickToolbarUpdateButton(): Boolean {
        val t = mFennoRia.getCurrentFragmentAs(BottomToolbarListener::class.java)
        // Returns false when there is no listener, so the system treats the long press as not
        // handled.
        return t?.onLongClickToolbarUpdateButton() ?: false
    }

    private fun setupToolbarButton(
        buttonId: Int,
        buttonLayoutId: Int,
        functionType: Int,
        color: TPColor,
        isHomeTabOrListTab: Boolean
    ) {
        // The result is not null-checked, so buttonId must name an ImageButton in the current
        // layout.
        val button = mFennoRia.findViewById<ImageButton>(buttonId)
        button.setBackgroundResource(
                if (BottomToolbar.transparent) R.drawable.toolbar_button_bg_transparent else R.drawable.toolbar_button_bg
        )

        // 各ボタンの機能登録
        var hideLayout = false
        // Codes that are limited to the home screen set hideLayout when isHomeTabOrListTab is
        // false. For example, code 4 (reply) on a non-home screen leaves no listener and gets
        // hidden. Code 0 and unknown codes keep the button visible with no listener attached.
        when (functionType) {
            0 -> {
            }
            1 -> // 新規ツイート
                button.setOnClickListener { onClickToolbarNewTweetButton() }

            // Search is the only limited code that also stays active on a SEARCH screen.
            2 -> {
                // 検索、ホームでも検索画面でもなければ非表示とする
                if (isHomeTabOrListTab || mFennoRia.fennoRiaType === FennoRiaType.SEARCH) {
                    // 検索ボタン
                    button.setOnClickListener { onClickToolbarSearchButton() }

                    button.setOnLongClickListener { onLongClickToolbarSearchButton() }
                } else {
                    hideLayout = true
                }
            }
            3 -> {
                // ホームボタン
                if (isHomeTabOrListTab) {
                    button.setOnClickListener { onClickToolbarHomeButton() }

                    // 長押しでタブドロワー表示
                    button.setOnLongClickListener {
                        mFennoRia.showTabListDrawer()
                        true
                    }
                } else {
                    hideLayout = true
                }
            }

            4 -> {
                // 返信ボタン
                if (isHomeTabOrListTab) {
                    button.setOnClickListener { onClickToolbarReplyButton() }
                } else {
                    hideLayout = true
                }
            }

            5 -> {
                // 更新ボタン
                button.setOnClickListener { onClickToolbarUpdateButton() }
                button.setOnLongClickListener { onLongClickToolbarUpdateButton() }
            }

            6 -> {
                // Code 6 is hidden on every screen.
                hideLayout = true
            }
            7 -> {
                // リストボタン
                if (isHomeTabOrListTab) {
                    button.setOnClickListener { onClickToolbarListsButton() }
                } else {
                    hideLayout = true
                }
            }

            8 -> {
                // トップへボタン
                button.setOnClickListener { onClickToolbarScrollToTopButton() }

                // 長押しで一番下へ
                button.setOnLongClickListener {
                    // Codes 8 and 9 mirror each other: the tap scrolls one way and the long press
                    // scrolls the other, and both long presses report the event as consumed.
                    onClickToolbarScrollToBottomButton()
                    true
                }
            }

            9 -> {
                // 一番下へボタン
                button.setOnClickListener { onClickToolbarScrollToBottomButton() }

                // 長押しでトップへ
                button.setOnLongClickListener {
                    onClickToolbarScrollToTopButton()
                    true
                }
            }

            10 -> {
                // 画像のみモード
                button.setOnClickListener { mFennoRia.switchImageOnlyMode() }
            }

            11 -> {
                // トレンドボタン
                if (isHomeTabOrListTab) {
                    button.setOnClickListener { onClickToolbarTrendButton() }

                    // 長押しで Twicca トレンドプラグインを開く
                    button.setOnLongClickListener {
                        mFennoRia.mainUseCaseProvider.showTwiccaTrendPlugin(mFennoRia)
                        true
                    }
                } else {
                    hideLayout = true
                }
            }

            12 -> {
                // DM ボタン
                if (isHomeTabOrListTab) {
                    button.setOnClickListener { onClickToolbarDMButton() }
                } else {
                    hideLayout = true
                }
            }

            else -> {
            }
        }

        // タイムライン種別によるボタンの表示非表示
        if (hideLayout) {
            // The whole slot layout is hidden, not just the button, so the remaining slots take
            // its space.
            val layoutView = mFennoRia.findViewById<View>(buttonLayoutId)
            layoutView.visibility = View.GONE
        }

        // ボタンのcontentDescription
        setupToolbarImageDescription(buttonLayoutId, functionType, color, button)
    }

    /**
     * This must run after any hiding in setupToolbarButton, because the limited codes below read
     * the layout's visibility. Codes 0 and 6, and any code not listed, leave the button's icon and
     * description as they are.
     */
    private fun setupToolbarImageDescription(
        buttonLayoutId: Int,
        functionType: Int,
        color: TPColor,
        button: ImageButton
    ) {
        when (functionType) {
            0, 6 -> return

            5, 8, 9, 10 -> {
                // 更新、トップへ、一番下へ、画像のみボタンは常に変更する
                BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionType, button, color)
            }

            // The code-1 icon depends on the pane type of the current page. On a DM event thread
            // page it becomes the a_2.MAIL drawable with the reply description; on any other page
            // it gets its configured image. The !! and the index assume the pager and
            // mPaneInfoList are in step.
            1 ->
                // DMスレッド画面の場合のみ返信アイコンを表示させる
                when (mFennoRia.mPaneInfoList[mFennoRia.mViewPager!!.currentItem].type) {
                    PaneType.DM_EVENT_THREAD -> {
                        button.setImageDrawable(
                            IconUtil.createIconicFontDrawable(
                                mFennoRia,
                                a_2.MAIL,
                                IconSize.DEFAULT_DIP,
                                color
                            )
                        )
                        button.contentDescription = mFennoRia.getString(R.string.menu_reply)
                    }
                    else -> BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionType, button, color)
                }

            // A hidden slot keeps whatever image it had, so only visible limited buttons are
            // restyled.
            2, 3, 4, 7, 11, 12 ->
                // ホーム、返信、検索、リスト、トレンド、DM はレイアウトがgoneの場合は変更しない
                if (mFennoRia.findViewById<View>(buttonLayoutId).visibility == View.VISIBLE) {
                    BottomToolbarUtil.setButtonImageDescription(mFennoRia, functionType, button, color)
                }
        }
    }

    /**
     * Re-applies only the page-dependent code-1 choice for every slot that has that code.
     * Listeners and all other slots are left unchanged.
     */
    fun doUpdateToolbarImageDescription() {
        val functionList = BottomToolbarUtil.getFunctionButtons()
        val colorList = BottomToolbarUtil.getColors()
        // Indices come from getButtons, so functionList, colorList and getButtonLayouts must be at
        // least that long, or indexing throws.
        for (i in BottomToolbarUtil.getButtons().indices) {
            when (functionList[i]) {
                1 -> {
                    // ツイートボタン限定
                    val button = mFennoRia.findViewById<ImageButton>(BottomToolbarUtil.getButtons()[i])
                    setupToolbarImageDescription(
                            BottomToolbarUtil.getButtonLayouts()[i],
                            functionList[i],
                            colorList[i],
                            button
                    )
                }

                else -> {
                }
            }
        }
    }

    /**
     * ツールバーの更新ボタンのアイコン変更専用
     */
    fun mySetReloadButtonImageDrawable(icon: d_2) {
        val functionList = BottomToolbarUtil.getFunctionButtons()
        val colorList = BottomToolbarUtil.getColors()
        for (i in BottomToolbarUtil.getButtons().indices) {
            when (functionList[i]) {
                5 -> {
                    // 更新ボタン限定
                    val button = mFennoRia.findViewById<ImageButton>(BottomToolbarUtil.getButtons()[i])
                    // Every code-5 slot gets the given glyph in its own configured color. The
                    // content description is not changed.
                    button.setImageDrawable(IconUtil.createIconicFontDrawable(mFennoRia, icon, IconSize.DEFAULT_DIP, colorList[i]))
                }

                else -> {
                }
            }
        }
    }

    /**
     * Public so that callers outside the toolbar can start a reply. A fragment that returns true
     * handles the reply itself; otherwise, or with no listener, the reply tab is opened.
     */
    fun onClickToolbarReplyButton() {
        val t = mFennoRia.getCurrentFragmentAs(BottomToolbarListener::class.java)
        t?.let {
            if (it.onClickToolbarReplyButton()) {
                return
            }
        }
        mFennoRia.mainUseCaseProvider.moveTabPresenter(mFennoRia).moveToReplyTab()
    }

    fun setupToolbar() {
        // ツールバーの高さ
        val toolbarLayout = mFennoRia.findViewById<LinearLayout>(R.id.toolbar)
        val toolbarLayoutParams = toolbarLayout.layoutParams
        // The setting is in dip and is converted to pixels for the layout params, which must be
        // reassigned for the change to apply.
        toolbarLayoutParams.height = TkUtil.dipToPixel(mFennoRia, BottomToolbar.height)
        toolbarLayout.layoutParams = toolbarLayoutParams

        // マージン無し
        if (BottomToolbar.transparent) {
            // Both branches clear the pager's padding; only the divider's visibility depends on
            // transparency.
            mFennoRia.mViewPager!!.setPadding(0, 0, 0, 0)
            mFennoRia.findViewById<View>(R.id.my_list_divider).visibility = View.GONE
        } else {
            mFennoRia.mViewPager!!.setPadding(0, 0, 0, 0)
            mFennoRia.findViewById<View>(R.id.my_list_divider).visibility = View.VISIBLE
        }

        // ツールバーの背景色
        if (!BottomToolbar.transparent) {
            val layoutView = mFennoRia.findViewById<View>(R.id.bottom_toolbar_wrapper)
            // The background is set only for the opaque toolbar, using the current theme's
            // background color.
            val backgroundColor: TPColor = ThemeColor.getBackgroundColorForTheme(ThemeColor.theme)
            layoutView.setBackgroundColor(backgroundColor.value)
        }

        // オプションメニューボタン
        val menuButton = mFennoRia.findViewById<ImageButton>(R.id.menu_button)
        // Picks the light or dark overflow icon from the theme.
        menuButton.setImageResource(
                if (ThemeColor.isLightTheme(ThemeColor.theme)) R.drawable.ic_menu_moreoverflow_normal_holo_light else R.drawable.ic_menu_moreoverflow_normal_holo_dark
        )

        // オプションメニュー表示
        menuButton.setOnClickListener { v ->
            if (mFennoRia.mEnableShowcaseView) {
                return@setOnClickListener
            }
            // Each tap creates a new presenter.
            ShowMainOptionMenuPresenter(mFennoRia).show(v)
        }

        // ボタンの背景
        menuButton.setBackgroundResource(if (BottomToolbar.transparent) R.drawable.toolbar_button_bg_transparent else R.drawable.toolbar_button_bg)

        // ホームフラグ
        val isHomeTabOrListTab = mFennoRia.fennoRiaType === FennoRiaType.HOME

        // 機能割り当て、リスナー登録
        val functionList = BottomToolbarUtil.getFunctionButtons()
        val colorList = BottomToolbarUtil.getColors()
        // Listeners are added but never cleared, so calling setupToolbar again on the same views
        // replaces each slot's listener without resetting layouts hidden earlier.
        for (i in BottomToolbarUtil.getButtons().indices) {
            setupToolbarButton(
                    BottomToolbarUtil.getButtons()[i],
                    BottomToolbarUtil.getButtonLayouts()[i],
                    functionList[i],
                    colorList[i],
                    isHomeTabOrListTab
            )
        }
    }
}
