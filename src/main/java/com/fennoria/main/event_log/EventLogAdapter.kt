/*
 * Binds the rows of the event log list. Each row is either a pager row showing "..." or an event
 * row built from a level label and message, a date line, an account icon and an event-type icon.
 * getView reuses convertView or inflates the row layout, then branches on the item type.
 * renderEventLog fills the event row and passes the account icon to prepareIcon, which looks the
 * account up in the caller-supplied accountDrawableMap. Recycled rows keep the visibility and
 * content of their last item, so each branch sets the views it uses itself.
 */
package com.fennoria.main.event_log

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
import com.fennoria.core.event_log.EventLogAdapterUtil
import com.fennoria.domain.AccountId
import com.fennoria.domain.EventLog
import com.fennoria.domain.IconSize
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.main.R
import com.fennoria.main.event_log.ShowEventLogPresenter.EventLogListItem
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.TPDateTimeUtil
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.fixTextViewFallbackLineSpacingOnAndroid9OrLater
import jp.quasatro.util.toCommaSeparatedString

/**
 * Rows are read from mItems directly by position. accountDrawableMap is only read here, so an
 * account icon appears only if the caller has already put a drawable into the map for that
 * account.
 */
class EventLogAdapter(
    private val mActivity: Activity,
    private val mItems: ArrayList<EventLogListItem>,
    private val mInflater: LayoutInflater,
    private val logger: MyLogger,
    private val accountDrawableMap: HashMap<AccountId, Drawable>,
) : ArrayAdapter<EventLogListItem>(mActivity, R.layout.layout_event_log_list_item, mItems) {
    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Inflating with a null parent is why InflateParams is suppressed; a reused convertView
        // still shows its previous row until the branch below resets it.
        val view = convertView ?: mInflater.inflate(R.layout.layout_event_log_list_item, null)
        val item = mItems[position]
        when (item.type) {
            EventLogListItem.Type.Pager -> {
                view.findViewById<TextView>(R.id.text1)!!.apply {
                    visibility = View.VISIBLE
                    text = "..."
                }
                view.findViewById<TextView>(R.id.text2)!!.visibility = View.GONE
                // INVISIBLE rather than GONE keeps the icon's space, so the "..." lines up with
                // the text of event rows.
                view.findViewById<ImageView>(R.id.accountIcon)!!.visibility = View.INVISIBLE
                view.findViewById<ImageView>(R.id.eventIcon)!!.visibility = View.GONE
            }

            EventLogListItem.Type.EventLog -> renderEventLog(item, view, position)
        }
        return view
    }

    private fun renderEventLog(item: EventLogListItem, view: View, position: Int) {
        // Only Type.EventLog items reach here, and they must carry an eventLog; a null one throws
        // here.
        val eventLog = item.eventLog!!

        // 全文テキスト (text1)
        mActivity.also {
            val allContentSpannableString = SpannableStringBuilder()
            EventLogAdapterUtil.appendLevelLabel(allContentSpannableString, eventLog.level, it)
            // The separator between level label and message is shrunk to half size.
            allContentSpannableString.appendWith(" ").relativeSize(0.5f)
            allContentSpannableString.append(
                EventLogAdapterUtil.typeToMessage(eventLog.type, eventLog.message, it)
            )
            view.findViewById<TextView>(R.id.text1)!!.apply {
                text = allContentSpannableString
                fixTextViewFallbackLineSpacingOnAndroid9OrLater()
            }
        }

        // 日時とデバッグ情報 (text2)
        val date = Date(eventLog.createdAt)
        SpannableStringBuilder().let { spannableString ->
            spannableString.append(TPDateTimeUtil.formatDateTextOrElapsedTime(mActivity, date).toString())
            // Details only in debug mode, each in 0.8 size: count when at least 1, elapsed time in
            // ms when at least 1, and a "[url]" marker when the url is not empty.
            if (TkConfig.debugMode) {
                if (eventLog.count >= 1) {
                    spannableString.appendWith(" count=" + eventLog.count).relativeSize(0.8f)
                }
                if (eventLog.elapsedTime >= 1) {
                    spannableString.appendWith(" " + eventLog.elapsedTime.toCommaSeparatedString + "ms").relativeSize(0.8f)
                }
                if (eventLog.url.isNotEmpty()) {
                    spannableString.appendWith(" [url]").relativeSize(0.8f)
                }
            }
            view.findViewById<TextView>(R.id.text2)!!.apply {
                visibility = View.VISIBLE
                text = spannableString
                // The colour is set again on every bind, so recycled rows follow the current
                // theme.
                setTextColor(Theme.currentTheme.dateTextColor.value)
            }
        }

        // アカウントアイコン
        view.findViewById<ImageView>(R.id.accountIcon)!!.apply {
            visibility = View.VISIBLE
            prepareIcon(this, eventLog, position)
        }

        // イベント種別アイコンの表示

        val eventTypeIcon = when (eventLog.type) {
            EventLog.EventType.TweetComposeSuccess -> TPIcons.newTweet
            EventLog.EventType.TweetComposeFailed -> TPIcons.debugInfo

            EventLog.EventType.TootComposeSuccess -> TPIcons.newTweet
            EventLog.EventType.TootComposeFailed -> TPIcons.debugInfo

            EventLog.EventType.NoteComposeSuccess -> TPIcons.newTweet
            EventLog.EventType.NoteComposeFailed -> TPIcons.debugInfo

            EventLog.EventType.BsPostComposeSuccess -> TPIcons.newTweet
            EventLog.EventType.BsPostComposeFailed -> TPIcons.debugInfo

            EventLog.EventType.NewReply -> TPIcons.reply
            EventLog.EventType.NoNewReply -> TPIcons.reply

            EventLog.EventType.NewMessage -> TPIcons.dm
            EventLog.EventType.NoNewMessage -> TPIcons.dm

            EventLog.EventType.NewTweets -> TPIcons.publicList
            EventLog.EventType.NoNewTweets -> TPIcons.publicList
            EventLog.EventType.NewTweetsFailed -> TPIcons.debugInfo

            EventLog.EventType.NewTootsOrNotes -> TPIcons.publicList
            EventLog.EventType.NoNewTootsOrNotes -> TPIcons.publicList
            EventLog.EventType.NewTootsOrNotesFailed -> TPIcons.debugInfo

            EventLog.EventType.NewBsPosts -> TPIcons.publicList
            EventLog.EventType.NoNewBsPosts -> TPIcons.publicList
            EventLog.EventType.NewBsPostsFailed -> TPIcons.debugInfo

            EventLog.EventType.Unknown -> TPIcons.debugInfo
        }
        // 36 is converted to pixels for the current activity on each bind.
        val iconSize = IconSize(36)
        view.findViewById<ImageView>(R.id.eventIcon)!!.apply {
            visibility = View.VISIBLE
            setImageDrawable(eventTypeIcon.toDrawable(mActivity, iconSize.toPixel(mActivity)))
        }
    }

    private fun prepareIcon(
        view: ImageView,
        eventLog: EventLog,
        position: Int,
    ) {
        // Stays false when the account id is the default one or the map has no drawable, and the
        // generic user icon is then shown instead.
        var imageLoaded = false
        if (eventLog.accountId.isNotDefaultAccountId()) {
            accountDrawableMap[eventLog.accountId]?.let {
                logger.dd { "[$position] image for: ${eventLog.accountId}" }
                imageLoaded = true
                view.visibility = View.VISIBLE
                // The tag is set to the event log only when an account drawable was found.
                view.tag = eventLog

                view.setImageDrawable(it)
            }
        }
        if (!imageLoaded) {
            logger.dd { "[$position] no image" }
            view.setImageDrawable(TPIcons.user.toDrawable(mActivity))
            view.visibility = View.VISIBLE
        }
    }
}
