/*
 * Lets the user pick rows from a shared static list of timeline items and reports the choice back
 * through the activity result. Callers fill sStatusList and launch with createIntent, whose extras
 * give the scroll position and whether follow counts show; onCreate reads them before building the
 * list. Tapping a row flips its selected flag and updates the count in the title. OK either
 * finishes at once when nothing is selected, or opens a menu: reply and favorite return the
 * selected ids with an action code, and the label entry recolors the selected statuses' users.
 * Cancel finishes without setting a result.
 */
package com.fennoria.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button

import com.b.a.a.a.a_2
import com.b.a.a.a.e_2
import com.fennoria.AccountConfig
import com.fennoria.R
import com.fennoria.compose.ComposeActivityBase
import com.fennoria.core.data.ListData
import com.fennoria.core.data.StatusListData
import com.fennoria.core.ui.MyImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.core.ui.adapter.MyRowAdapterForTimeline
import com.fennoria.core.util.FavLikeSelector
import com.fennoria.core.util.IconAlertDialogUtil
import com.fennoria.core.util.IconUtil
import com.fennoria.core.util.PrefUtil
import com.fennoria.core.util.TPCoreUtil
import com.fennoria.domain.FuncColor
import com.fennoria.domain.LabelColor
import com.fennoria.ui.adapter.TimelineRendererImpl

import java.util.LinkedList

import jp.quasatro.util.AppLog
import jp.quasatro.ui.DialogHelper

class TweetSelectActivity : AppCompatActivity() {

    /**
     * Read from the SHOW_FOLLOW_COUNT extra and copied into the row adapter config in
     * setupStatusList.
     */
    private var mShowFollowCount = false

    /**
     * App config and theme are applied before super.onCreate and setContentView, so the inflated
     * layout uses the chosen theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // app setup
        TPCoreUtil.setupApplicationConfig(this)

        // theme
        ComposeActivityBase.mySetTheme(this)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tweet_select)

        // intent
        val intent = intent
        val extras = intent.extras
        // This must run before setupStatusList, which copies these fields into the config and
        // scroll call. With no extras, the -1 and false defaults stay.
        extras?.let {
            this.mFirstVisiblePosition = extras.getInt("FIRST_VISIBLE_POSITION", -1)
            this.mPositionY = extras.getInt("POSITION_Y", -1)
            this.mShowFollowCount = extras.getBoolean("SHOW_FOLLOW_COUNT", false)
        }

        val recyclerView = findViewById<View>(R.id.list) as RecyclerView
        setupStatusList(recyclerView)

        val okButton = findViewById<View>(R.id.ok_button) as Button
        okButton.setOnClickListener { showMenu() }

        val cancelButton = findViewById<View>(R.id.cancel_button) as Button
        cancelButton.setOnClickListener { finish() }

        myUpdateTitle()
    }

    /**
     * Counts selected rows across the whole static list, not only the visible ones. For example,
     * three selected rows give a title ending in " [3]".
     */
    private fun myUpdateTitle() {
        val count = sStatusList.filter { it.selected }.size
        val newTitle = getString(R.string.title_activity_tweet_select) + " [" + count + "]"
        val supportActionBar = supportActionBar

        supportActionBar?.setTitle(newTitle)
    }

    private fun setupStatusList(recyclerView: RecyclerView) {
        val config = MyRowAdapterForTimeline.Config()
        // Passes -1 as the fallback value to AccountConfig.getMyUserId.
        config.myUserId = AccountConfig.getMyUserId(this, (-1).toLong())
        config.disableMute = false
        config.showSelection = true
        config.showFollowCount = this.mShowFollowCount

        val adapter = MyRowAdapterForTimeline(
                this,
                TimelineRendererImpl(
                        this,
                        null,
                        (-1).toLong(),
                        sStatusList,
                        config))

        // The adapter is attached first. The image getter and row click listener are put on the
        // same config object afterwards.
        RecyclerViewUtil.setupRecyclerView(recyclerView, this)
        recyclerView.setAdapter(adapter)

        config.mImageGetter = MyImageGetterForRowAdapter(this, adapter)
        config.onRowClickListener = object : MyRowAdapterForTimeline.OnRowClickListener {
            override fun onClick(rowData: ListData, position: Int, view: View) {
                val recyclerView1 = findViewById<View>(R.id.list) as RecyclerView
                val adapter1 = recyclerView1.adapter as MyRowAdapterForTimeline?
                if (adapter1 == null) {
                    AppLog.warn("mAdapter is null")
                    return
                }

                // The row is looked up again through the adapter's renderer at this position
                // rather than taken from rowData. The title count only changes if these are the
                // same objects held in sStatusList.
                val rowData1 = adapter1.renderer.items[position] as ListData
                rowData1.selected = !rowData1.selected
                myUpdateTitle()
                // Redraws every row so the selection mark of the toggled row is shown.
                adapter1.notifyDataSetChanged()
            }

            override fun onLongClick(rowData: ListData, position: Int, view: View): Boolean {
                return false
            }

            override fun onClickThumbnail(rowData: ListData, position: Int) {
                // do nothing
            }

            override fun onLongClickThumbnail(rowData: ListData, position: Int): Boolean {
                return false
            }

            override fun onClickQuoteArea(rowData: ListData, position: Int) {
                // do nothing
            }

            override fun onClickReplyThumbnail(rowData: ListData, position: Int) {
                // do nothing
            }

            override fun onClickPicture(v: View, rowData: ListData, position: Int, pictureIndex: Int) {
                // do nothing
            }

            override fun onLongClickPicture(v: View, rowData: ListData, position: Int, pictureIndex: Int): Boolean {
                return false
            }
        }

        // リストの設定が完了してからオフセットを設定する
        AppLog.debug("scrollToPositionWithOffset[$mFirstVisiblePosition][$mPositionY]")
        // Scrolling happens after the adapter and config are set. If the extras were missing, both
        // values are -1.
        RecyclerViewUtil.scrollToPositionWithOffset(recyclerView, mFirstVisiblePosition, mPositionY)
    }

    private fun showMenu() {
        // 選択されたIDリストの生成
        val idArray = sStatusList.filter { it.selected }.map { it.id }.toLongArray()

        // 選択されたものがなければ終了
        if (idArray.isEmpty()) {
            // With nothing selected, the result is RESULT_OK with no intent, so the caller gets no
            // ACTION or SELECTED_ID_LIST extras.
            setResult(RESULT_OK)
            finish()
            return
        }

        // 選択されたものがあればメニューを表示
        val builder = DialogHelper.Builder(this)
        val menuItemList = ArrayList<Any>()
        // The order of the items must match the which values in the listener below: 0 is reply, 1
        // is favorite, 2 is the color label.
        menuItemList.add(IconUtil.createIconItem(this@TweetSelectActivity, R.string.menu_reply, a_2.REPLY, FuncColor.twitterAction))
        menuItemList.add(IconUtil.createIconItem(this@TweetSelectActivity
                , FavLikeSelector.favOrLike(R.string.menu_create_favorite_favorite)
                , FavLikeSelector.getLikeIcon()
                , FavLikeSelector.getLikeIconColor(FuncColor.twitterAction, true)))

        menuItemList.add(IconUtil.createIconItem(this@TweetSelectActivity
                , R.string.menu_set_color_label_dots
                , a_2.LAYOUT
                , -16737980))

        // Both result branches send the same idArray built above, captured when the menu opened.
        // Each adds an action code that tells the caller what to do with it.
        val listener = DialogInterface.OnClickListener { _, which ->
            when (which) {
                0 -> {
                    val responseIntent = Intent()
                    responseIntent.putExtra("SELECTED_ID_LIST", idArray)
                    responseIntent.putExtra("ACTION", ACTION_REPLY)
                    setResult(RESULT_OK, responseIntent)
                    finish()
                }
                1 -> {
                    val responseIntent = Intent()
                    responseIntent.putExtra("SELECTED_ID_LIST", idArray)
                    responseIntent.putExtra("ACTION", ACTION_FAVORITE)
                    setResult(RESULT_OK, responseIntent)
                    finish()
                }
                2 -> showColorLabelSettings()
            }
        }

        if (menuItemList.size == 0) {
            AppLog.debug("showListItemClickMenu: no items")
        } else {
            builder.setAdapter(IconAlertDialogUtil.createAdapter(this@TweetSelectActivity, menuItemList), listener)
            builder.create().show()
        }
    }

    private fun showColorLabelSettings() {
        val builder = DialogHelper.Builder(this@TweetSelectActivity)
        val menuItems = ArrayList<Any>()
        // Entry 0 is the cancel item, so each color entry sits one place after its allColorInfo
        // index. For example, which = 3 selects allColorInfo[2].
        menuItems.add(IconUtil.createIconItem(this@TweetSelectActivity, R.string.menu_cancel_color_label_short, e_2.STOP, 0))

        val prefs = PrefUtil.getSharedPreferences(this@TweetSelectActivity)
        val allColorInfo = LabelColor.getAllColorInfo()
        for (colorInfo in allColorInfo) {
            val name = colorInfo.getColorName(this@TweetSelectActivity, prefs)
            val colorCode = colorInfo.color
            menuItems.add(IconUtil.createIconItem(this@TweetSelectActivity, name, e_2.STOP, colorCode))
        }
        builder.setAdapter(IconAlertDialogUtil.createAdapter(this@TweetSelectActivity, menuItems)) { _, which ->
            val list = ArrayList<Long>()
            for (statusList in sStatusList) {
                if (statusList.selected && statusList.type == ListData.Type.STATUS) {
                    // Rows of other types are skipped even if selected, so only tweet authors are
                    // labelled.
                    val status = statusList.`as`(StatusListData::class.java).getStatus(this@TweetSelectActivity)
                    if (status != null) {
                        val user = status.user
                        list.add(user.id)
                    }
                }
            }
            // which == 0 removes the label from every collected user. Any other value gives all of
            // them the chosen color's id.
            if (which == 0) {
                // 選択キャンセル
                for (userId in list) {
                    LabelColor.removeUserColor(userId)
                }
            } else {
                // 色選択
                val which2 = allColorInfo[which - 1].colorId
                for (userId in list) {
                    LabelColor.setUserColor(userId, which2)
                }
            }

            // 変更を保存
            LabelColor.saveUsers(this@TweetSelectActivity)

            // Unlike reply and favorite, this result carries only the ACTION code and no id list.
            val responseIntent = Intent()
            responseIntent.putExtra("ACTION", ACTION_SET_COLORLABELS)
            setResult(RESULT_OK, responseIntent)
            finish()   // 今回は結果に関わらずすぐ終了する
        }
        builder.create().show()
    }

    companion object {
        @Suppress("MemberVisibilityCanPrivate")
        const val ACTION_INVALID = -1
        /**
         * These codes go into the ACTION extra of the result intent. Declared with var, they can
         * still be reassigned.
         */
        @JvmField
        var ACTION_REPLY = 1
        @JvmField
        var ACTION_FAVORITE = 2
        @JvmField
        var ACTION_SET_COLORLABELS = 3

        // 選択対象の一覧
        @JvmField
        val sStatusList = LinkedList<ListData>()

        /**
         * Builds the launch intent with the three extras that onCreate reads. Fill sStatusList
         * before starting the activity, because the list is shown from that shared field and not
         * from the intent.
         */
        @JvmStatic
        fun createIntent(context: Context, firstVisiblePosition: Int, positionY: Int, showFollowCount: Boolean): Intent {
            val intent = Intent(context, TweetSelectActivity::class.java)
            intent.putExtra("FIRST_VISIBLE_POSITION", firstVisiblePosition)
            intent.putExtra("POSITION_Y", positionY)
            intent.putExtra("SHOW_FOLLOW_COUNT", showFollowCount)
            return intent
        }
    }

    /**
     * These fields are declared after the companion object but start at -1 like the extras'
     * defaults. onCreate overwrites them when extras are present.
     */
    private var mPositionY = -1
    private var mFirstVisiblePosition = -1
}
