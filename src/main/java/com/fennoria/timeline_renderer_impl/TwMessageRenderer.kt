/*
 * Binds one direct-message row of a timeline list to a view holder. render picks the DirectMessage
 * out of the list item according to its type, and renderMessage fills the holder: mute check,
 * colour label, thumbnails, name line, date, body with spans and an optional inline translation
 * link, and hidden tweet-only areas. Users are looked up through the fragment first when it is a
 * message timeline, otherwise through the repository. Thread-list rows are rendered the same way,
 * then their name line is overwritten with a message count and a direction arrow.
 */
package com.fennoria.timeline_renderer_impl

import android.view.View

import com.fennoria.core.inline_translation.InlineTranslationDelegate
import com.fennoria.core.usecase.MuteChecker
import com.fennoria.core.util.RoughLanguageDetector
import com.fennoria.db_api.RawDataRepository
import com.fennoria.db_api.listdata.DMEventListData
import com.fennoria.db_api.listdata.DMEventThreadData
import com.fennoria.db_api.listdata.DMEventThreadListData
import com.fennoria.db_api.listdata.ListData
import com.fennoria.domain.FontSize
import com.fennoria.domain.InstanceName
import com.fennoria.domain.MuteCheckResult
import com.fennoria.domain.ScreenName
import com.fennoria.pf_timeline_fragment_api.MessageTimelineFragmentInterface
import com.fennoria.pf_api.PagerFragment
import com.fennoria.pf_timeline_fragment_api.TimelineFragmentInterface
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.getOtherPersonUserId

import qg.KoinComponent
import qg.inject

import twitter4j.DirectMessage
import twitter4j.User

import yg.parametersOf

class TwMessageRenderer(
    private val parentRenderer: TimelineRenderer
) : KoinComponent {
    /**
     * The repository is resolved through Koin and receives this renderer's logger as its injection
     * parameter.
     */
    private val rawDataRepository: RawDataRepository by inject { parametersOf(logger) }
    /**
     * These four values are read from the parent once, at construction; a later reassignment on
     * the parent is not seen here.
     */
    private val fragment = parentRenderer.mFragment
    private val config = parentRenderer.config
    private val logger = parentRenderer.logger
    private val rendererDelegate = parentRenderer.rendererDelegate

    /**
     * Uses the fragment's getOrLoadUser only for a MessageTimelineFragmentInterface; a null from
     * it, or any other or null fragment, falls back to the repository, which may also return null.
     */
    private fun loadDmUser(fragment: PagerFragment?, userId: Long): User? {
        if (fragment is MessageTimelineFragmentInterface) {
            fragment.getOrLoadUser(parentRenderer.mActivity, userId)?.let { return it }
        }
        return rawDataRepository.loadUser(userId)
    }

    private fun renderMessage(dm: DirectMessage, holder: TimelineAdapterViewHolder) {
        val senderUser = loadDmUser(fragment, dm.senderId)
        val recipientUser = loadDmUser(fragment, dm.recipientId)

        val otherPersonUser = if (dm.senderId == config.myUserId.valueAsLong) {
            recipientUser
        } else {
            senderUser
        }

        // ミュート判定
        if (config.enableMute) {
            // Any result other than None mutes the holder and returns at once, so none of the
            // remaining views are bound.
            if (MuteChecker.isMuteMessage(dm, otherPersonUser, config.myUserId, logger) != MuteCheckResult.None) {
                // ミュート対象
                holder.mute()
                return
            }
        }

        // [L]アカウントラベル
        rendererDelegate.renderLeftColorLabelIndicator(InstanceName.twitter, dm.senderId.toString(), holder.binding.leftColorLabelIndicator)

        // サムネイル
        parentRenderer.__prepareThumbArea(senderUser, holder)

        // reply thumb icon
        holder.binding.replyUserThumbIcon.let { replyUserThumbIcon ->
            if (recipientUser != null) {
                // The tag carries the recipient's screen name; the else branch clears it so a
                // value from an earlier binding does not stay on the view.
                replyUserThumbIcon.tag = ScreenName(recipientUser.screenName)
                rendererDelegate.setReplyUserIconMargin(holder.binding.replyUserThumbIcon)
                // The reply icon is half the configured thumbnail size, e.g. 48 dip gives 24 dip.
                rendererDelegate.prepareIconImageViewForTwitter(
                    holder.binding.replyUserThumbIcon,
                    recipientUser,
                    TPConfig.thumbnailSizeDip.value / 2,
                    parentRenderer.lifecycleOwner,
                    fragment
                )
            } else {
                replyUserThumbIcon.tag = null
                holder.binding.replyUserThumbIcon.visibility = View.GONE
            }
        }

        // pinned icon
        holder.binding.pinnedTweetLineText.visibility = View.GONE

        // user name + screen name
        if (senderUser == null) {
            // Without a sender user there is nothing to show, so the name line is hidden.
            holder.binding.nameLineText.visibility = View.GONE
        } else {
            parentRenderer.___prepareNameLineTextForTwitter(true, senderUser, holder, false)
        }

        holder.binding.dateText.let {
            it.visibility = View.VISIBLE
            it.textSize = FontSize.listDateSize
            it.setTextColor(parentRenderer.theme.dateTextColor.value)
            val dateStr = TPDateTimeUtil.formatDateTextOrElapsedTime(parentRenderer.mActivity, dm.createdAt)
            it.text = dateStr
        }

        // body
        holder.binding.bodyText.apply {
            textSize = FontSize.listTitleSize
            setTextColor(parentRenderer.theme.bodyTextColor.value)
            val text = dm.text
            // Plain text is set first; setTextWithSpans then formats it, and its callback can
            // append to the span builder.
            setText(text)
            // 特定パターンの置換
            parentRenderer.statusFormatter.setTextWithSpans(this, text, dm, parentRenderer.config.mImageGetter, dm.hashtagEntities.isNotEmpty(), null) { ssb ->
                // 発言インライン翻訳リンク
                if (fragment != null && TPConfig.showInlineTranslationLink.value) {
                    val tfi = fragment as? TimelineFragmentInterface
                    val translatedTextByMLKit = tfi?.viewModel?.translatedTextByMLKitMap?.get(dm.id)
                    val translatedTextByGoogleCloud = tfi?.viewModel?.translatedTextByGoogleCloudMap?.get(dm.id)
                    val translatedTextByDeepL = tfi?.viewModel?.translatedTextByDeepLMap?.get(dm.id)
                    // The language is guessed from the raw message text, not from the formatted
                    // spans.
                    val language = RoughLanguageDetector(dm.text).detectLanguage()
                    InlineTranslationDelegate.addTranslationLinkOrTranslatedText(ssb, parentRenderer.theme, language, dm.id, translatedTextByMLKit, translatedTextByGoogleCloud, translatedTextByDeepL, context)
                }
            }
        }

        // Vote, link-image, favourite-source, spoiler and retweet areas are hidden on every DM
        // row.
        holder.binding.voteAreaBorder.visibility = View.GONE
        holder.binding.voteText.visibility = View.GONE

        // リンク画像境界線・テキスト
        holder.showLinkImageTextArea(false)

        // ふぁぼ元行
        holder.binding.favoriteSourceLineText.visibility = View.GONE

        // spoiler button
        holder.binding.spoilerFlexbox.visibility = View.GONE

        // photo
        parentRenderer.__preparePhotoArea(dm.id, dm, holder, senderUser?.screenName ?: "")

        // RT、ふぁぼありの場合のアイコン＋数Flexbox
        holder.binding.retweetIcon.visibility = View.GONE
        holder.binding.retweetUserIcon.visibility = View.GONE
        holder.binding.retweetFollowCountLineText.visibility = View.GONE
    }

    fun render(data: ListData, holder: TimelineAdapterViewHolder) {
        // DM_EVENT and DM_EVENT_THREAD_DATA produce a message that is rendered at the end; a null
        // message returns with nothing bound; any other type throws IllegalStateException.
        val dm = when (data.type) {
            ListData.Type.DM_EVENT -> {
                (data as DMEventListData).dmEvent ?: return
            }
            ListData.Type.DM_EVENT_THREAD_LIST -> {
                (data as DMEventThreadListData).let {
                    it.dm?.let { dm ->
                        renderMessage(dm, holder)
                        // This overwrite runs after renderMessage, even when that call muted the
                        // row and returned early.
                        holder.binding.nameLineText.apply {
                            val currentAccountId = parentRenderer.currentAccountId
                            val userId = getOtherPersonUserId(dm, currentAccountId)
                            val otherPersonUser = rawDataRepository.loadUser(userId)
                            // "<-" marks a received message and "->" a sent one; with count 3 and
                            // a received message the line reads "(3) <- " followed by the other
                            // user's name, or nothing if unknown.
                            val arrow = if (dm.recipientId == currentAccountId.valueAsLong) "<-" else "->"
                            text = "(${it.count}) $arrow ${otherPersonUser?.name ?: ""}"
                            textSize = FontSize.listTitleSize
                        }
                        // Returning here skips the final renderMessage call, so the message is not
                        // bound twice.
                        return
                    } ?: return
                }
            }
            ListData.Type.DM_EVENT_THREAD_DATA -> {
                (data as DMEventThreadData).dm ?: return
            }
            else -> error("wrong type [${data.type}]")
        }

        // Reached only for the two single-message types.
        renderMessage(dm, holder)
    }
}
