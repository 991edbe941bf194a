/*
 * Shows the shared status list with selection marks and turns the chosen rows into an activity
 * result. onCreate injects dependencies and applies config and theme before super.onCreate, reads
 * the scroll and display extras, then builds the list and wires OK and Cancel. Row taps change the
 * selected flags on the list's items themselves, so the title count, the id array in showMenu and
 * the author list for color labels all read that same state. Every path ends in finish, and
 * finishWith packs the result intent.
 */
package com.fennoria.main.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.fennoria.auth_api.AccountProvider
import com.fennoria.common.AppInjector
import com.fennoria.core.R
import com.fennoria.core.TweetSelectActivityStaticData
import com.fennoria.core.TweetSelectType
import com.fennoria.core.ui.EmojiImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.common.util.PrefUtil
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.InstanceName
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.IconProvider
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.repository.ColorLabelRepository
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.util.MyLogger

/**
 * The multi-select screen of a Twitter timeline: the timeline's rows (TweetSelectActivityStaticData,
 * only the tapped tweet selected) with a selection mark; a tap flips a row. OK asks what to do with
 * the selected tweets — reply to them, like them (the timeline does both with the returned ids) or
 * set a color label on their authors (done here) — and returns it as "ACTION"
 * (TweetSelectType.value) and "SELECTED_ID_LIST".
 */
class TweetSelectActivity : AppCompatActivity() {

    // injected by TweetSelectActivity_MembersInjector
    lateinit var sharedUtilProvider: SharedUtilProvider
    /**
     * Set by AppInjector.inject at the top of onCreate; reading any of these before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var timelineAdapterProvider: TimelineAdapterProvider
    lateinit var accountProvider: AccountProvider
    lateinit var iconProvider: IconProvider

    private val logger = MyLogger("TweetSelectActivity")

    /**
     * -1 stands for no saved scroll position; both values go unchanged to
     * RecyclerViewUtil.scrollToPositionWithOffset.
     */
    private var mPositionY = -1
    private var mFirstVisiblePosition = -1
    private var mShowFollowCount = false

    /**
     * Read when the activity is constructed; the adapter is given this same list, and selection
     * flags are read from its items.
     */
    private val sStatusList = TweetSelectActivityStaticData.sStatusList

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes first because the setup calls below use sharedUtilProvider; the theme is
        // applied before super.onCreate and setContentView so the window is built with it.
        AppInjector.inject(this)

        // app setup
        sharedUtilProvider.setupApplicationConfig(this, logger)

        // theme
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.WithToolbar)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tweet_select)

        // Missing extras keep the -1 and false defaults.
        intent.extras?.let { extras ->
            mFirstVisiblePosition = extras.getInt("FIRST_VISIBLE_POSITION", -1)
            mPositionY = extras.getInt("POSITION_Y", -1)
            mShowFollowCount = extras.getBoolean("SHOW_FOLLOW_COUNT", false)
        }

        setupStatusList(requireViewById(R.id.list))

        requireViewById<Button>(R.id.ok_button).setOnClickListener { showMenu() }
        // Cancel finishes without setResult, so the caller receives the default RESULT_CANCELED.
        requireViewById<Button>(R.id.cancel_button).setOnClickListener { finish() }

        myUpdateTitle()
    }

    private fun myUpdateTitle() {
        // The title shows how many rows are selected, for example "… [3]".
        val count = sStatusList.count { it.selected }
        supportActionBar?.title = getString(R.string.title_activity_tweet_select) + " [" + count + "]"
    }

    private fun setupStatusList(recyclerView: RecyclerView) {
        val config = TimelineAdapterConfig()
        config.myUserId = accountProvider.mainAccountIdWIN.accountId
        config.disableMute = false
        config.showSelection = true
        config.showFollowCount = mShowFollowCount

        val adapter = timelineAdapterProvider.createTimelineAdapter(
            this, null, accountProvider.mainAccountIdWIN, sStatusList, config, logger, Theme.currentTheme
        )

        RecyclerViewUtil.setupRecyclerView(recyclerView, this)
        recyclerView.adapter = adapter

        // The image getter takes the adapter as an argument, so it can only be set on the config
        // once the adapter exists; the click listener is assigned at the same point.
        config.mImageGetter = EmojiImageGetterForRowAdapter(this, adapter)
        config.onRowClickListener = object : TimelineAdapter.OnRowClickListener {
            override fun onClick(rowData: ListData, position: Int, rowView: View) {
                // The row's flag is flipped and every row redrawn so the selection marks stay in
                // step.
                val row = adapter.items[position]
                row.selected = !row.selected
                myUpdateTitle()
                adapter.notifyDataSetChanged()
            }

            // Long presses and thumbnail, picture and quote taps do nothing, so only a plain row
            // tap changes the selection; the long-press handlers return false and leave the event
            // unconsumed.
            override fun onLongClick(rowData: ListData, position: Int, rowView: View): Boolean = false
            override fun onClickThumbnail(rowData: ListData, position: Int) {}
            override fun onLongClickThumbnail(rowData: ListData, position: Int): Boolean = false
            override fun onClickReplyThumbnail(rowData: ListData, position: Int) {}
            override fun onClickPicture(v: View, rowData: ListData, position: Int, pictureIndex: Int) {}
            override fun onLongClickPicture(v: View, rowData: ListData, position: Int, pictureIndex: Int): Boolean = false
            override fun onClickQuoteArea(rowData: ListData, position: Int) {}
        }

        // リストの設定が完了してからオフセットを設定する
        logger.dd("scrollToPositionWithOffset[$mFirstVisiblePosition][$mPositionY]")
        RecyclerViewUtil.scrollToPositionWithOffset(recyclerView, mFirstVisiblePosition, mPositionY)
    }

    /**
     * Ids are collected in list order from the selected rows; with two selected rows whose ids are
     * 10 and 12, the array is [10, 12].
     */
    private fun showMenu() {
        // 選択されたIDリストの生成
        val idArray = sStatusList.filter { it.selected }.map { it.idAsLong }.toLongArray()

        // 選択されたものがなければ終了
        if (idArray.isEmpty()) {
            // With nothing selected, the result is RESULT_OK with no data intent.
            setResult(RESULT_OK)
            finish()
            return
        }

        // 選択されたものがあればメニューを表示
        val builder = createIconAlertDialogBuilderFromIconProvider(this)
        // All three choices capture the same idArray, but the color label choice does not return
        // it; it works out the authors again from the selected rows.
        builder.addMenu(MenuIcon(TPIcons.reply), R.string.menu_reply) {
            finishWith(TweetSelectType.ACTION_REPLY, idArray)
        }
        builder.addMenu(
            MenuIcon(FavLikeSelector.getAddLikeIcon()),
            FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite)
        ) {
            finishWith(TweetSelectType.ACTION_FAVORITE, idArray)
        }
        builder.addMenu(MenuIcon(EntypoIcon.LAYOUT, TPColor(-16737980)), R.string.menu_set_color_label_dots) {
            showColorLabelSettings()
        }
        builder.show()
    }

    /**
     * A null idArray is how the color label path leaves SELECTED_ID_LIST out; ACTION always
     * carries the enum's value, and the result is RESULT_OK either way.
     */
    private fun finishWith(action: TweetSelectType, idArray: LongArray?) {
        val responseIntent = Intent()
        if (idArray != null) {
            responseIntent.putExtra("SELECTED_ID_LIST", idArray)
        }
        responseIntent.putExtra("ACTION", action.value)
        setResult(RESULT_OK, responseIntent)
        finish()
    }

    private fun showColorLabelSettings() {
        // Only tweet rows with a resolvable tweet give an author; one author can come more than
        // once.
        val userIds = sStatusList
            .filter { it.selected && it.type == ListData.Type.TW_STATUS }
            .mapNotNull { (it as StatusListData).status?.user?.id?.toString() }

        val builder = createIconAlertDialogBuilderFromIconProvider(this)
        // 選択キャンセル
        builder.addMenu(MenuIcon(EntypoIcon.STOP, TPColor(0)), R.string.menu_cancel_color_label_short) {
            // The removal runs once for each entry in userIds, so an author reached through
            // several tweets is processed once per tweet.
            userIds.forEach { ColorLabel.removeUserColor(InstanceName.twitter, it) }
            saveColorLabelsAndFinish()
        }
        // getBoxName is given the shared preferences to build each box's label; one menu entry is
        // added for each box, in the order of allOrderedColorBoxes.
        val prefs = PrefUtil.sharedPreferences
        for (box in ColorLabel.allOrderedColorBoxes) {
            // 色選択
            builder.addMenu(MenuIcon(EntypoIcon.STOP, box.color), box.getBoxName(this, prefs)) {
                userIds.forEach { ColorLabel.setUserColor(InstanceName.twitter, it, box.colorBoxId) }
                saveColorLabelsAndFinish()
            }
        }
        builder.show()
    }

    private fun saveColorLabelsAndFinish() {
        // 変更を保存
        ColorLabelRepository(logger).saveUsers()
        // The result carries only ACTION, with no id list.
        finishWith(TweetSelectType.ACTION_SET_COLOR_LABELS, null)
    }
}
