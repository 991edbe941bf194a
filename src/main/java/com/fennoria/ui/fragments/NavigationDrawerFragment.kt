/*
 * Builds the side-menu content for the FennoRia activity: a profile header (icon, name and screen
 * name) that opens the account list, and one tab row per pane inserted after the listDivider2
 * view. onCreateView inflates the layout and caches the tab LinearLayout. setupSideMenu then fills
 * the profile area and rebuilds the tab rows, and updateTabList later rewrites one row's title.
 * Each tab row carries its pane index as an Int tag, which the click handlers, the rebuild and the
 * title update all read back. Every method first checks activity or view and does nothing while
 * the fragment is detached or has no view.
 */
package com.fennoria.ui.fragments

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.fennoria.AccountConfig
import com.fennoria.R
import com.fennoria.FennoRia
import com.fennoria.core.AppCache
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.util.IconUtil
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ThemeColor
import com.fennoria.presenter.ShowAccountListPresenter
import com.fennoria.presenter.ShowSideMenuLongClickMenuPresenter
import com.fennoria.ui.ImageLoadTaskForListView
import com.fennoria.ui.fragments.task.ProfileLoadTaskForNavigationDrawerFragment

import jp.quasatro.util.LogUtil
import jp.quasatro.util.StringResources

/**
 * ナビドロワーフラグメント
 */
class NavigationDrawerFragment : Fragment() {

    /**
     * Assigned in onCreateView; while it is still null, setupTabList and updateTabList return
     * early.
     */
    private var mTabListLinearLayout: LinearLayout? = null

    /**
     * Fills items with one TextView per pane, in pane index order; the caller inserts them into
     * the layout. If the activity is gone, items stays empty.
     */
    private fun addSideMenuTextViewItems(items: ArrayList<TextView>) {
        // クリックリスナー生成
        val onClickListener = View.OnClickListener { v ->
            val fennoRia = activity as FennoRia?
            if (fennoRia != null) {
                // The menu closes on every click, even when the tag is not an Int and nothing is
                // dispatched.
                fennoRia.closeSideMenu()
                val tag = v.tag
                if (tag is Int) {
                    fennoRia.onClickSideMenu(tag)
                }
            }
        }

        // 長押しリスナー生成
        val onLongClickListener = View.OnLongClickListener { v ->
            val tag = v.tag
            // Returning false when the tag is not an Int or the activity is gone leaves the long
            // click unconsumed; true marks it handled.
            if (tag is Int) {
                val activity = activity as FennoRia?
                if (activity == null) {
                    return@OnLongClickListener false
                }
                ShowSideMenuLongClickMenuPresenter(activity).show(tag)
                true
            } else {
                false
            }
        }

        val fennoRia = activity as FennoRia?
        if (fennoRia != null) {

            // タブアイテムを追加
            val tabCount = fennoRia.getPaneInfoSize()
            // With zero panes the range 0..-1 is empty and no rows are built.
            for (i in 0..tabCount - 1) {

                val paneInfo = fennoRia.getPaneInfo(i)

                //タブ名を取得
                val title = fennoRia.getSideMenuItemTitle(i)

                val textView = TextView(fennoRia, null, R.style.behindMenuItemLabel)
                textView.text = title
                // This Int tag is the pane index: both listeners pass it to the activity,
                // setupTabList uses it to find old rows to remove, and updateTabList matches it
                // against its argument.
                textView.tag = Integer.valueOf(i)
                textView.setOnClickListener(onClickListener)
                textView.setOnLongClickListener(onLongClickListener)

                // カラー指定無しのデフォルトカラーを適用しておく
                var paneColor = paneInfo.color
                // A color of 0 means none was set, so the fixed fallback colors both the icon and
                // the text; paneColor is therefore never 0 past this point.
                if (paneColor == 0) {
                    paneColor = -4144960
                }

                // The icon is drawn at size 26 in the pane color and placed on the left of the
                // text.
                val iconDrawable = IconUtil.createIconicFontDrawable(fennoRia, paneInfo.iconId, 26, paneColor)
                textView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null)
                setSideMenuTextViewItemProps(textView, paneColor)

                items.add(textView)
            }
        }
    }

    /**
     * The cast works only after the TextView has been added to a LinearLayout, which gives it
     * LinearLayout.LayoutParams; that is why setupTabList calls this after addView.
     */
    private fun setSideMenuTextViewItemMargin(textView: TextView) {
        val context = activity
        val layoutParams = textView.layoutParams as LinearLayout.LayoutParams
        layoutParams.leftMargin = StringResources.dpToPx(context, 4)
        layoutParams.topMargin = StringResources.dpToPx(context, 1)
        // Top and bottom margins are both 1dp, so neighbouring rows end up 2dp apart.
        layoutParams.bottomMargin = layoutParams.topMargin
        textView.layoutParams = layoutParams
    }

    private fun setSideMenuTextViewItemProps(textView: TextView, paneColor: Int) {
        val context = activity
        // setTextAppearance resets the text color from the style, so the pane color has to be
        // applied after it, not before.
        textView.setTextAppearance(context, R.style.behindMenuItemLabel)
        // The caller in this file has already replaced 0 with the fallback, so for it this branch
        // always runs.
        if (paneColor != 0) {
            textView.setTextColor(paneColor)
        }
        val paddingPx = StringResources.dpToPx(context, 4)
        textView.setPadding(0, paddingPx, 0, paddingPx)
        // The icon-to-text gap is twice the vertical padding: 4dp padding gives an 8dp gap.
        textView.compoundDrawablePadding = paddingPx * 2
        textView.setBackgroundResource(R.drawable.navigation_drawer_text_background_colors)
        textView.gravity = Gravity.CENTER_VERTICAL
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun setupTabList() {
        LogUtil.trace("setupTabList")

        val fennoRia = activity as FennoRia?
        if (fennoRia == null) {
            return
        }

        // サイドメニューの項目群を生成
        val items = ArrayList<TextView>()
        addSideMenuTextViewItems(items)

        // 既存の項目を削除してから追加する（順番も現在の並びに対応させる）
        val tabListLinearLayout = mTabListLinearLayout ?: return

        val cc = tabListLinearLayout.childCount
        // Matching children are collected first and removed afterwards, because removing by index
        // inside the scan would shift later children and skip some.
        val removeList1 = ArrayList<View>()
        for (index in 0..cc - 1) {
            val view = tabListLinearLayout.getChildAt(index)
            // タグで判断
            if (view.tag is Int) {
                removeList1.add(view)
            }
        }
        // 既存の項目を削除する
        if (removeList1.size > 0) {
            val removeCount = removeList1.size
            for (rc in 0..removeCount - 1) {
                tabListLinearLayout.removeView(removeList1[rc])
            }
        }

        // 追加先の位置を取得
        val listDivider = tabListLinearLayout.findViewById(R.id.listDivider2)
        var pos = -1
        for (index in 0..cc - 1) {
            val view = tabListLinearLayout.getChildAt(index)
            if (view == listDivider) {
                pos = index + 1
                break
            }
        }

        // 項目を追加する（区切りが見つかった場合のみ）
        if (pos >= 0) {
            for (view in items) {
                // Inserting at an increasing position keeps pane order: with the divider at index
                // 2, rows for panes 0, 1 and 2 land at 3, 4 and 5.
                tabListLinearLayout.addView(view, pos)
                ++pos
            }
        }

        for (textView in items) {
            setSideMenuTextViewItemMargin(textView)
        }

        val view = view
        if (view != null) {
            // A non-zero fennoRiaType hides the page config button and leaves it without a
            // listener.
            if (fennoRia.fennoRiaType != 0) {
                val pageConfigButton = view.findViewById(R.id.page_config_button) as Button
                pageConfigButton.visibility = View.GONE
                return
            }
            // 画面構成変更ボタンの設定
            val pageConfigButton = view.findViewById(R.id.page_config_button) as Button
            pageConfigButton.setOnClickListener { fennoRia.startPageConfigActivity() }
            // The button text is forced to white only on API 14 and above with a dark theme;
            // otherwise the layout's color stays.
            if (Build.VERSION.SDK_INT >= 14 && !ThemeColor.isLightTheme(ThemeColor.theme)) {
                pageConfigButton.setTextColor(Color.WHITE)
            }
        }
    }

    /**
     * The profile icon, name and screen name share one listener that opens the account list when
     * the activity is attached.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        LogUtil.trace("NavigationDrawerFragment.onCreateView")

        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false)

        mTabListLinearLayout = rootView.findViewById(R.id.tabListLinearLayout) as LinearLayout

        // アカウント選択ダイアログ表示
        val profileIcon = rootView.findViewById(R.id.profileIcon) as ImageView
        val onClickListener = View.OnClickListener {
            val fennoRia = activity as FennoRia?
            if (fennoRia != null) {
                val presenter = ShowAccountListPresenter()
                presenter.show(fennoRia)
            }
        }
        profileIcon.setOnClickListener(onClickListener)
        profileIcon.isFocusable = false
        var profileName: TextView? = rootView.findViewById(R.id.profileName) as TextView
        profileName!!.setOnClickListener(onClickListener)
        profileName.isFocusable = false
        var profileScreenName: TextView? = rootView.findViewById(R.id.profileScreenName) as TextView
        profileScreenName!!.setOnClickListener(onClickListener)
        return rootView
    }

    /**
     * Clears both texts when no screen name is stored. Otherwise it reads the user from the cache
     * by screen name. On a cache miss it starts a background profile load, hides the icon and
     * shows an empty name.
     */
    @SuppressLint("ObsoleteSdkInt", "SetTextI18n")
    fun setupProfileArea() {

        val fennoRia = activity as FennoRia?
        val view = view
        if (view != null) {
            val userName = AccountConfig.getMyScreenName(fennoRia, -1)
            if (userName == null) {
                var profileScreenName: TextView? = view.findViewById(R.id.profileScreenName) as TextView
                profileScreenName!!.text = ""
                var profileName: TextView? = view.findViewById(R.id.profileName) as TextView
                profileName!!.text = ""
            } else {
                val user = AppCache.sUserCacheByScreenName.get(userName)
                if (user == null) {
                    // スレッド取得
                    ProfileLoadTaskForNavigationDrawerFragment(this, userName).parallelExecute()
                }
                val profileIcon = view.findViewById(R.id.profileIcon) as ImageView
                if (user == null) {
                    profileIcon.visibility = View.INVISIBLE
                } else {
                    // 縦向きと横向きの場合で遅延設定
                    val postDelayed = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 100 else 3000
                    // Handler() binds to the calling thread's Looper, so this method has to run on
                    // a thread that has one, such as the main thread.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            val headImageUrlString = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
                            // タグチェック
                            val tagObj = profileIcon.tag
                            // The tag holds the last requested URL, so repeated calls with the
                            // same user skip reloading the icon.
                            if (tagObj != null && headImageUrlString == tagObj) {
                                LogUtil.trace("アイコン表示スキップ")
                                return
                            }
                            // The tag is set before the load starts, so a second delayed run with
                            // the same URL is skipped even if the first load has not finished.
                            profileIcon.tag = headImageUrlString

                            // profile画像表示
                            try {
                                // Any exception thrown while creating or starting the load task is
                                // logged and swallowed, leaving the icon unchanged.
                                val t = ImageLoadTaskForListView(activity, profileIcon, headImageUrlString, 0, 10, TPConfig.useRoundedThumbnail)
                                t.perfLogEventTitle = "ImageLoadTask NavigationDrawerFragment"
                                t.parallelExecute()
                            } catch(e: Throwable) {
                                LogUtil.e(e)
                            }

                        }
                    }, postDelayed.toLong())
                }

                var profileName: TextView? = view.findViewById(R.id.profileName) as TextView
                profileName!!.text = if (user == null) "" else user.name
                if (Build.VERSION.SDK_INT >= 14) {
                    profileName.setTextColor(Color.WHITE)
                }

                var profileScreenName: TextView? = view.findViewById(R.id.profileScreenName) as TextView
                // A screen name of "abc" is shown as "@abc", even while the user itself is still
                // loading.
                profileScreenName!!.text = "@$userName"
                if (Build.VERSION.SDK_INT >= 14) {
                    profileScreenName.setTextColor(Color.WHITE)
                }

            }
        }
    }

    /**
     * Refreshes the profile header first, then rebuilds the tab rows.
     */
    fun setupSideMenu() {
        LogUtil.trace("setupSideMenu")
        setupProfileArea()
        setupTabList()
    }

    /**
     * Updates only the row whose Int tag equals index. If no row matches, nothing changes, and a
     * null title keeps the old text.
     */
    fun updateTabList(index: Int) {

        val fennoRia = activity as FennoRia?
        if (fennoRia == null) {
            return
        }

        val tabListLinearLayout = mTabListLinearLayout ?: return

        // メニュー項目を取得して、インデックスに一致する項目のテキストを更新する
        val cc = tabListLinearLayout.childCount
        for (i in 0..cc - 1) {
            val child = tabListLinearLayout.getChildAt(i)

            // インデックスチェック
            val ix = child.tag
            if (ix is Int) {
                if (ix == index) {
                    // 更新
                    val textView = child as TextView

                    val newTitle = fennoRia.getSideMenuItemTitle(ix)
                    if (newTitle != null) {
                        textView.text = newTitle
                    }
                }
            }
        }
    }
}
