/*
 * Builds the user, hashtag and media entries of a Mastodon status click menu on an
 * IconAlertDialogBuilder owned by a pager fragment. addUserItems adds rows in a fixed order: the
 * given account, mentioned users, the boosting user, then an add-to-list entry. A screen-name set
 * in mData is shared by those steps so a user gets one row even when they appear in several
 * places. Each row runs an action on tap and usually opens a sub menu from its right icon. Nothing
 * in this class clears the set, so names stay in it for later menus built by the same delegate.
 */
package com.fennoria.pf_fediverse.mst_timeline.presenter

import android.content.Context
import android.text.SpannableStringBuilder
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.repository.MstUserRepository
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FuncColor
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.domain_fediverse.getScreenName
import com.fennoria.domain_fediverse.isBoost
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconItem
import com.fennoria.icon_api.MenuIcon
import com.fennoria.pf_fediverse.MediaUrlPresenterMastodonWrapper
import com.fennoria.pf_fediverse.mst_timeline.MastodonFragmentViewModel
import com.fennoria.pf_fediverse.R
import com.fennoria.pf_fediverse.mst_timeline.ScreenNameMstUserWIN
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.appendWith
import com.fennoria.shared_core.util.getGuessType
import jp.quasatro.util.MyLogger
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.MediaAttachment
import mastodon4j.api.entity.Mention
import mastodon4j.api.entity.Status

class MstClickMenuDelegate(
    val f: PagerFragmentImpl,
    private val mastodonFragmentViewModel: MastodonFragmentViewModel,
) {
    private val logger: MyLogger = f.logger

    /**
     * Holds the screen-name set that addUserMenu, addMentionUsers and the boost branch of
     * addUserItems all check and fill.
     */
    private val mData: ClickMenuData = ClickMenuData()

    inner class ClickMenuData {
        var userScreenNamesHash: HashSet<String> = HashSet()
    }

    private fun addUserIconItem(
        builder: IconAlertDialogBuilder,
        context: Context,
        accountIdWIN: ScreenNameWIN,
        userId: String,
        account: Account?,
        action: () -> Unit,
    ): IconItem {
        val buffer = SpannableStringBuilder()
        buffer.append("@" + accountIdWIN.screenName)
        if (accountIdWIN.instanceName != f.tabAccountIdWIN.instanceName) {
            buffer.appendWith("@" + accountIdWIN.instanceName).relativeSize(0.8f)
        }
        // Without an Account object, the avatar comes from the local repository cache by userId.
        // If the cache has no entry, the left icon URL is null.
        val accountOrCached = account ?: MstUserRepository(logger, f.tabAccountIdWIN).getFromLocalCache(userId)
        // There are two separate colour lookups. This one falls back to the default menu colour
        // for the icon, and the one below gives the raw user colour for the left label.
        val color: TPColor = ColorLabel.getUserColorOrDefaultMenuColor(f.tabAccountIdWIN.instanceName, userId, FuncColor.view)
        val item = builder.addMenu(MenuIcon(TPIcons.profile.icon, color), buffer, action)
        val colorInt = ColorLabel.getUserColor(f.pagerFragmentViewModel.tabAccountInstanceName, userId)
        item.setLeftColorLabel(colorInt)
        item.setLeftIconUrl(accountOrCached?.avatar)
        item.setLeftIconRounded(TPConfig.useRoundedThumbnail.value)
        return item
    }

    /**
     * An acct already in the set is skipped. Each new acct is added before its row is built, so a
     * repeat later in the same list is skipped as well.
     */
    private fun addMentionUsers(builder: IconAlertDialogBuilder, mentionList: List<Mention>) {
        mentionList.forEach {
            val userScreenName = it.acct
            if (mData.userScreenNamesHash.contains(userScreenName)) {
                return@forEach
            }

            val accountIdWIN = ScreenNameMstUserWIN(it, f.tabAccountIdWIN.instanceName)
            mData.userScreenNamesHash.add(userScreenName)
            addUserMenuWithRightIconByScreenNameUser(builder, accountIdWIN)
        }
    }

    /**
     * Tapping the row opens the user's timeline and closes the dialog. The right icon opens the
     * user sub menu and leaves the current dialog open.
     */
    private fun addUserMenuWithRightIconByScreenNameUser(builder: IconAlertDialogBuilder, accountIdWIN: ScreenNameMstUserWIN) {
        addUserIconItem(
            builder,
            f.requireContext(),
            accountIdWIN.screenNameWIN,
            accountIdWIN.userId,
            accountIdWIN.user,
            {
                logger.dd("click: -> [${accountIdWIN.screenNameWIN}]")
                ShowMstUserTimelinePresenter(f).showUserTimeline(accountIdWIN, false)
                f.safeCloseCurrentDialog()
            }
        ).setRightIcon {
            logger.dd("right icon click -> [${accountIdWIN.screenNameWIN}]")
            ShowMstUserSubMenuPresenter(f, mastodonFragmentViewModel).showUserSubMenu(accountIdWIN)
        }
    }

    private fun makeScreenNameUser(account: Account): ScreenNameMstUserWIN {
        return ScreenNameMstUserWIN(account, f.tabAccountIdWIN.instanceName)
    }

    fun addHashtagItems(ab: IconAlertDialogBuilder, status: Status) {
        status.tags.forEach { tag ->
            ab.addMenu(MenuIcon(TPIcons.searchHashtag), "#${tag.name}") {
                ShowMstHashtagSearchActivityPresenter(f).showHashtagSearchActivity(tag)
                f.safeCloseCurrentDialog()
            }.setRightIcon {
                ShowMstHashtagSubActionMenuPresenter(f).showHashtagMenu(tag)
            }
        }
    }

    /**
     * When the fragment has no FennoRiaInterface activity, no media rows are added at all.
     */
    fun addURLMediaItems(ab: IconAlertDialogBuilder, status: Status) {
        val activity: FennoRiaInterface = f.fennoRiaActivity ?: return
        fun showMediaUrlSubMenuAction(mediaUrl: String) {
            ShowMstMediaUrlSubMenuPresenter(f).show(status, mediaUrl)
        }
        fun openMediaUrlAction(mediaUrl: String, mediaIndex: Int) {
            MediaUrlPresenterMastodonWrapper(f.mediaUrlPresenter).openMediaForMastodon(
                f.requireActivity(), f, status, mediaIndex)
            f.safeCloseCurrentDialog()
        }

        fun urlClickAction(mediaUrl: String) {
            activity.openExternalBrowser(mediaUrl)
            f.safeCloseCurrentDialog()
        }
        status.mediaAttachments.forEachIndexed { index, mediaAttachment ->
            val mediaUrl: String = mediaAttachment.url
            logger.dd("url menu[$mediaUrl]")

            // The attachment description is the label unless it is null or empty. A description ""
            // or null shows the URL instead, while "cat photo" shows "cat photo".
            val menuLabel = mediaAttachment.description?.takeIf { it.isNotEmpty() } ?: mediaUrl
            // The branch depends on the guessed media type. Image, video and gifv open in the
            // in-app media viewer at this attachment's index, with its preview as a thumbnail.
            // Audio and unknown open the URL in an external browser.
            when (mediaAttachment.getGuessType()) {
                MediaAttachment.Type.Image,
                MediaAttachment.Type.Video,
                MediaAttachment.Type.Gifv -> {
                    val previewImageUrl = mediaAttachment.previewUrl
                    ab.addMenu(MenuIcon(TPIcons.picture), menuLabel) { openMediaUrlAction(mediaUrl, index) }.setRightIcon {
                        showMediaUrlSubMenuAction(mediaUrl)
                    }.setLeftIconUrl(previewImageUrl)
                }
                MediaAttachment.Type.Audio,
                MediaAttachment.Type.Unknown -> {
                    ab.addMenu(MenuIcon(TPIcons.viewUrl), menuLabel) { urlClickAction(mediaUrl) }.setFaviconBaseUrl(mediaUrl)
                }
            }
        }
    }

    /**
     * The account row comes first so that its screen name is in the set before mentions and the
     * booster are checked. A mention or booster that is the same user is then skipped.
     */
    fun addUserItems(ab: IconAlertDialogBuilder, account: Account?, status: Status, boostStatus: Status?) {
        // アクセスしているアカウント
        addUserMenu(ab, account)

        // メンション(返信元/返信先は除外しない)
        addMentionUsers(ab, status.mentions)

        // ブーストしたユーザー
        if (boostStatus != null && boostStatus.isBoost) {
            val boostAccount = boostStatus.account
            if (boostAccount != null) {
                val boostScreenName = boostAccount.getScreenName()
                // A booster gets a row only when boostStatus is flagged as a boost and the
                // booster's screen name is not already listed.
                if (!mData.userScreenNamesHash.contains(boostScreenName)) {
                    val accountIdWIN = makeScreenNameUser(boostAccount)
                    mData.userScreenNamesHash.add(boostScreenName)
                    addUserMenuWithRightIconByScreenNameUser(ab, accountIdWIN)
                }
            }
        }

        // The add-to-list entry always targets the passed account, not the booster or mentioned
        // users.
        if (account != null) {
            ab.addMenu(MenuIcon(TPIcons.addToList), R.string.menu_add_list) {
                MstListMemberPresenter(f, mastodonFragmentViewModel).addListMember(account)
            }
        }
    }

    /**
     * A null account adds no row and leaves the set unchanged. Otherwise the name is recorded
     * after its row is built.
     */
    fun addUserMenu(ab: IconAlertDialogBuilder, account: Account?) {
        val status = account ?: return
        val userScreenName = status.getScreenName()
        addUserMenuWithRightIconByScreenNameUser(ab, makeScreenNameUser(status))
        mData.userScreenNamesHash.add(userScreenName)
    }

}
