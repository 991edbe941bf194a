/*
 * Builds the rows of the menu shown when a timeline item is tapped: user rows, an add-to-list row,
 * hashtag rows, and link and media rows, all appended to an IconAlertDialogBuilder. One set of
 * screen names in mData is shared by addUserMenu, addUserItems and addMentionUsers, and it is
 * never cleared, so within one manager the first call to add a name wins and later steps skip it.
 * User rows find a User from the argument, the memory cache or the profile cache file to choose an
 * icon and colour. addURLMediaItems keeps its own ordered set of URLs so a link already shown as a
 * quote permalink or media entity is not listed again.
 */
package com.fennoria.timeline_fragment.timeline.presenter

import android.content.Context

import c.b.a.a.a.a_2
import c.b.a.a.a.c_2
import c.b.a.a.a.e_2

import com.fennoria.core.C
import com.fennoria.shared_core.TPConfig
import com.fennoria.core.ui.adapter.MyRowAdapterUtil
import com.fennoria.db_api.DBCache
import com.fennoria.domain.FuncColor
import com.fennoria.domain.LabelColor
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScreenNameUser
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconItem
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.timeline_fragment.R
import com.fennoria.timeline_fragment.timeline.TimelineFragment
import com.fennoria.timeline_fragment.timeline.usecase.ListUseCase
import com.fennoria.timeline_fragment.util.FragmentUtil

import java.util.HashSet
import java.util.LinkedHashSet

import jp.quasatro.util.MyLog
import jp.quasatro.util.StringUtil

import twitter4j.EntitySupport
import twitter4j.MediaEntity
import twitter4j.Status
import twitter4j.User
import twitter4j.UserMentionEntity

class ListItemClickMenuManager(val mFragment: TimelineFragment) {

    /**
     * Holds the screen names already given a row, so the same user is not listed twice in one
     * menu.
     */
    private inner class ClickMenuData {
        var userScreenNamesHash: HashSet<String> = HashSet()
    }

    private val mData = ClickMenuData()

    /**
     * Adds rows in this order: the tapped user, then mentioned users, the retweeting user, the
     * quoted user, the author of the first status URL, and finally add-to-list. Each step checks
     * the shared set, so a name listed earlier is skipped later.
     */
    fun addUserItems(ab: IconAlertDialogBuilder, user: User?, entity: EntitySupport, orgStatus: Status?) {
        addUserMenu(ab, user)

        // メンションユーザー
        addMentionUsers(ab, entity.userMentionEntities)

        // リツイートの場合は先にリツイートしたユーザーを追加する
        if (orgStatus != null && orgStatus.isRetweet) {
            val rtUser = orgStatus.user
            if (rtUser != null) {
                // The outer Status's user is the retweeter; the retweeted author reaches this
                // method only through the user argument.
                val rtUserScreenName = rtUser.screenName
                if (!mData.userScreenNamesHash.contains(rtUserScreenName)) {
                    val screenNameUser = ScreenNameUser(rtUser)
                    mData.userScreenNamesHash.add(rtUserScreenName)
                    addUserMenuWithRightIconByScreenNameUser(ab, screenNameUser)
                }
            }
        }

        // 引用 RT ユーザー
        if (orgStatus != null) {
            // Quote RT
            val status =
                if (orgStatus.isRetweet) orgStatus.retweetedStatus else orgStatus
            // quotedStatus is null when nothing is quoted, which adds no row.
            val quotedStatus = status.quotedStatus
            if (quotedStatus != null) {
                val quotedUser = quotedStatus.user
                val qUserScreenName = quotedUser.screenName
                if (!mData.userScreenNamesHash.contains(qUserScreenName)) {
                    mData.userScreenNamesHash.add(qUserScreenName)
                    val screenNameUser = ScreenNameUser(quotedUser)
                    addUserMenuWithRightIconByScreenNameUser(ab, screenNameUser)
                }
            }
        }

        val urlEntities = entity.urlEntities
        for (ue in urlEntities) {
            // twitter.com でステータスURLの形式なら引用元Tweetがあるものとみなす
            val targetUserScreenName = StringUtil.extractMatchString("https?://twitter.com/([^/]+)/status/[0-9]+$", ue.expandedURL, null)
                ?: continue
            // A URL whose expandedURL does not match the pattern is skipped by continue above, so
            // the loop only reaches here for a status link.
            if (!mData.userScreenNamesHash.contains(targetUserScreenName)) {
                mData.userScreenNamesHash.add(targetUserScreenName)
                // The id is -1 and the User is null, so addUserIconItem has to look the user up in
                // its caches.
                val user = ScreenNameUser(targetUserScreenName, -1L, null)
                addUserMenuWithRightIconByScreenNameUser(ab, user)
            }
            // The loop stops after the first status URL, even when its user was already listed and
            // no row was added.
            break // 複数あっても最初の1つのみ
        }


        // リストに追加
        if (user != null) {
            // Shown only when a User object exists, because ListUseCase.addToList needs it.
            ab.addMenu(R.string.menu_add_list, a_2.ADD_TO_LIST, FuncColor.twitterAction)
                { ListUseCase(mFragment).addToList(user) }
        }
    }


    /**
     * Each mention gets a row unless its screen name is already in the set; the mention's id is
     * passed so the colour can be chosen even when no cached User is found.
     */
    private fun addMentionUsers(
        ab: IconAlertDialogBuilder,
        mentionEntities: Array<UserMentionEntity>
    ) {

        for (userMentionEntity in mentionEntities) {
            val screenName = userMentionEntity.screenName
            if (!mData.userScreenNamesHash.contains(screenName)) {
                val user = ScreenNameUser(
                    screenName,
                    userMentionEntity.id,
                    null
                )
                mData.userScreenNamesHash.add(screenName)
                addUserMenuWithRightIconByScreenNameUser(ab, user)
            }
        }
    }

    /**
     * A tap on the row opens that user's timeline and closes the dialog. A tap on the right icon
     * opens a sub menu and leaves the dialog open.
     */
    private fun addUserMenuWithRightIconByScreenNameUser(ab: IconAlertDialogBuilder, snu: ScreenNameUser) {
        addUserIconItem(
            ab,
            mFragment.requireContext(),
            snu.screenName,
            snu.userId,
            snu.user,
        ) {
            // アイコンやアイテムをタップした場合
            MyLog.dd("click: -> [" + snu.screenName + "]")
            ShowUserTimelinePresenter(mFragment).showUserTimeline(snu)
            mFragment.safeCloseCurrentDialog()
        }.setRightIcon {
            MyLog.dd("right icon click -> [" + snu.screenName + "]")
            ShowUserSubMenuPresenter(mFragment).showUserSubMenu(snu)
        }
    }


    /**
     * Resolves a User in this order: the argument, the memory cache keyed by screen name, then the
     * profile cache file. A file hit is written back to memory. The result chooses between a photo
     * row and a generic user-icon row.
     */
    private fun addUserIconItem(
        ab: IconAlertDialogBuilder,
        context: Context,
        userScreenName: String,
        userId: Long,
        userOrg: User?,
        function: () -> Unit
    ): IconItem {
        var user = userOrg
        var userIdLocal = userId

        // Used only for the photo row. The fallback row builds the same text inline.
        val friendScreenName = "@" + userScreenName

        if (user == null) {
            // ユーザー情報が渡されていない場合はキャッシュから取得
            user = DBCache.sUserCacheByScreenName[userScreenName]
            if (user == null) {
                // メモリにキャッシュが無い場合はファイルキャッシュから取得
                user = MyRowAdapterUtil.loadProfileCacheFile(
                    context,
                    mFragment.paneInfo.accountId,
                    userScreenName,
                    mFragment.accountProvider
                )
                if (user != null) {
                    // Storing the file result in memory lets later rows for this name skip the
                    // file read.
                    DBCache.sUserCacheByScreenName[userScreenName] = user
                }
            }
        }

        if (user != null) {
            // The resolved user's id replaces the id argument, so a row created with -1 still gets
            // that user's colour once the user is found.
            userIdLocal = user.id
            val photo = FragmentUtil.getUserIconForMenuFromCache(context, user)
            // When no icon is cached for the user, it falls through to the generic row below,
            // which still uses the resolved id.
            if (photo != null) {
                return ab.addMenu(friendScreenName, photo, function)
                    .also {
                        it.leftLabelColor = LabelColor.getUserColor(userIdLocal)
                        it.leftIconRounded = TPConfig.useRoundedThumbnail
                    }
            }
        }

        // Fallback row with the generic USER icon. Its colour comes from the id or falls back to
        // FuncColor.view, and leftIconUrl is taken from ProfileImage for the user, which may still
        // be null here.
        return ab.addMenu(
            "@$userScreenName",
            a_2.USER,
            LabelColor.getUserColorOrDefaultMenuColor(userIdLocal, FuncColor.view)
        ) { function() }.also {
            it.leftLabelColor = LabelColor.getUserColor(userIdLocal)
            it.leftIconUrl = ProfileImage.getUrlByQualitySetting(user)
            it.leftIconRounded = TPConfig.useRoundedThumbnail
        }
    }

    /**
     * Adds the row without checking the set and only records the name afterwards. Calling it twice
     * for the same user adds two rows.
     */
    fun addUserMenu(ab: IconAlertDialogBuilder, user: User?) {
        if (user != null) {
            val screenName = user.screenName
            addUserMenuWithRightIconByScreenNameUser(ab, ScreenNameUser(user))
            mData.userScreenNamesHash.add(screenName)
        }
    }

    /**
     * Hashtags are not deduplicated: each entity adds a row, even when the text repeats. A tap
     * opens hashtag search and the right icon opens hashtag actions.
     */
    fun addHashtagItems(
        ab: IconAlertDialogBuilder,
        entity: EntitySupport
    ) {
        val hashtags = entity.hashtagEntities

        for (hashtagEntity in hashtags) {
            val hashtag = hashtagEntity.text
            ab.addMenu("#$hashtag", e_2.HASH, FuncColor.share) {
                ShowHashtagSearchActivityPresenter(mFragment).showHashtagSearchActivity(hashtag)
            }.setRightIcon {
                ShowHashtagSubActionMenuPresenter(mFragment).showHashtagMenu(hashtag)
            }
        }
    }

    fun addURLMediaItems(ab: IconAlertDialogBuilder, entitySupport: EntitySupport) {
        // URLs already given a row. Insertion order is kept, and membership decides which
        // urlEntities are skipped.
        val menuSetUrls = LinkedHashSet<String>()

        // Without the activity there is nowhere to open links, so no link or media rows are added
        // at all.
        val fennoRiaActivity = mFragment.fennoRiaActivity ?: return

        // QuotePermalink
        (entitySupport as? Status)?.quotedStatusPermalink?.let { permalink ->
            val clickAction = {
                val targetUrl = permalink.expandedURL
                if (targetUrl != null) {
                    MediaUrlPresenter.openTweetOrExternalBrowser(fennoRiaActivity, mFragment, targetUrl)
                    mFragment.safeCloseCurrentDialog()
                }
            }
            val displayUrl = permalink.displayURL
            val color = C.COLOR_TWITTER
            // The right-icon URL sub menu is offered only when Chrome Custom Tabs is enabled;
            // otherwise it is a plain row.
            if (fennoRiaActivity.isEnableChromeCustomTabs) {
                ab.addMenu(
                    displayUrl,
                    c_2.TWITTER,
                    color
                ) { clickAction() }
                    .setRightIcon {
                        permalink.expandedURL?.let { targetUrl ->
                            mFragment.fennoRiaActivity?.mainUseCaseProvider?.showUrlSubMenu(fennoRiaActivity, targetUrl) {
                                mFragment.safeCloseCurrentDialog()
                            }
                        }
                    }
            } else {
                ab.addMenu(
                    displayUrl,
                    c_2.TWITTER,
                    color
                ) { clickAction() }
            }
            // Recorded so the matching url entity below, usually the same permalink, is not listed
            // again.
            menuSetUrls.add(permalink.expandedURL)
        }

        // Media URLs are recorded before the url entities are scanned, so a link to the same media
        // gets no separate link row.
        for (mediaEntity in entitySupport.mediaEntities) {
            menuSetUrls.add(mediaEntity.expandedURL)
        }

        // The sub menu action leaves the dialog open. The two open actions below close it after
        // opening the URL.
        val showMediaUrlSubMenuAction: (String) -> Unit = { url: String ->
            ShowMediaUrlSubMenuPresenter(mFragment).show(entitySupport, url)
        }
        // Opens the URL through the fragment's media presenter, for example a player or viewer.
        val openMediaUrlAction: (String) -> Unit = { url: String ->
            mFragment.mediaUrlPresenter.openMediaUrl(mFragment, entitySupport, url)
            mFragment.safeCloseCurrentDialog()
        }
        // Always opens the URL in the external browser, without any media handling.
        val urlClickAction: (String) -> Unit = { url: String ->
            fennoRiaActivity.openExternalBrowser(url)
            mFragment.safeCloseCurrentDialog()
        }

        val mediaUrlDispatcher = mFragment.mediaUrlDispatcher
        run {
            for (entity in entitySupport.urlEntities) {
                // Skips a URL that is already in the set, whether it came from the permalink, a
                // media entity or an earlier url entity.
                if (menuSetUrls.contains(entity.expandedURL)) {
                    MyLog.d("skip url[" + entity.expandedURL + "]")
                    continue
                }

                // The non-blocking type lookup decides the icon and actions. Video types get a sub
                // menu, EX_BROWSER gets a favicon, and the old official GIF gets neither.
                when (mediaUrlDispatcher.getMediaUrlType_NonBlocking(entity.expandedURL)) {
                    MediaUrlType.MOVIE_INTERNAL_BROWSER, MediaUrlType.MOVIE_INTERNAL_PLAYER -> {
                        // media icon (with sub menu)
                        ab.addMenu(
                            entity.displayURL,
                            a_2.VIDEO,
                            FuncColor.share
                        ) { openMediaUrlAction(entity.expandedURL) }
                            .setRightIcon { showMediaUrlSubMenuAction(entity.expandedURL) }
                    }
                    MediaUrlType.EX_BROWSER -> {
                        // external web browser
                        ab.addMenu(
                            entity.displayURL,
                            a_2.LINK,
                            FuncColor.share
                        ) { openMediaUrlAction(entity.expandedURL) }.also {
                            it.loadFaviconUrl = entity.expandedURL
                        }
                    }
                    MediaUrlType.OFFICIAL_OLD_GIF -> {
                        // official old gif without sub menu
                        ab.addMenu(
                            entity.displayURL,
                            a_2.VIDEO,
                            FuncColor.share
                        ) { openMediaUrlAction(entity.expandedURL) }
                    }
                    else -> {
                        // Anything without a special type is still checked for a media URL. If it
                        // is one it becomes a photo row; if not, a plain web link.
                        if (mediaUrlDispatcher.isMediaUrl(entity.expandedURL)) {
                            // photo icon (with sub menu)
                            ab.addMenu(
                                entity.displayURL,
                                a_2.CAMERA,
                                FuncColor.share
                            ) { openMediaUrlAction(entity.expandedURL) }
                                .setRightIcon { showMediaUrlSubMenuAction(entity.expandedURL) }
                        } else {
                            // As with the permalink, the URL sub menu is offered only when Custom
                            // Tabs is enabled. Both plain link rows load a favicon.
                            if (fennoRiaActivity.isEnableChromeCustomTabs) {
                                // Chrome Custom Tabsの場合
                                ab.addMenu(
                                    entity.displayURL,
                                    a_2.LINK,
                                    FuncColor.share
                                ) { urlClickAction(entity.expandedURL) }
                                    .setRightIcon {
                                        mFragment.fennoRiaActivity?.mainUseCaseProvider?.showUrlSubMenu(fennoRiaActivity, entity.expandedURL) {
                                            mFragment.safeCloseCurrentDialog()
                                        }
                                    }
                                    .also {
                                        it.loadFaviconUrl = entity.expandedURL
                                    }
                            } else {
                                ab.addMenu(
                                    entity.displayURL,
                                    a_2.LINK,
                                    FuncColor.share
                                ) { urlClickAction(entity.expandedURL) }
                                    .also {
                                        it.loadFaviconUrl = entity.expandedURL
                                    }
                            }
                        }
                    }
                }

                // Recorded so a repeat of this URL later in urlEntities is skipped.
                menuSetUrls.add(entity.expandedURL)
            }
        }

        // Media entities are not checked against menuSetUrls, so each one always gets a row here.
        for (entity in entitySupport.mediaEntities) {
            // From here on the row uses this converted URL, not the entity's expandedURL, for
            // opening, the sub menu and the thumbnail.
            val twitterMediaUrl = mediaUrlDispatcher.getTwitterMediaURLOrHttps(entity)

            // Non-null when the URL belongs to an animated GIF or a video, which is then shown
            // with a video icon.
            val movieMediaEntity: MediaEntity? = mediaUrlDispatcher.getMediaEntityIfAnimatedGifOrVideo(
                twitterMediaUrl,
                entitySupport.mediaEntities
            )

            // 動画か?!
            if (movieMediaEntity != null) {
                // media icon
                ab.addMenu(
                    entity.displayURL,
                    a_2.VIDEO,
                    FuncColor.share
                ) { openMediaUrlAction(twitterMediaUrl) }
                    .setRightIcon { showMediaUrlSubMenuAction(twitterMediaUrl) }
            } else if (mediaUrlDispatcher.isMediaUrl(twitterMediaUrl)) {
                // image icon
                ab.addMenu(
                    twitterMediaUrl,
                    a_2.CAMERA,
                    FuncColor.share
                ) { openMediaUrlAction(twitterMediaUrl) }
                    .setRightIcon { showMediaUrlSubMenuAction(twitterMediaUrl) }
                    .also {
                        it.leftIconUrl = twitterMediaUrl
                    }
            } else {
                // other
                ab.addMenu(
                    entity.displayURL,
                    a_2.CAMERA,
                    FuncColor.share
                ) { openMediaUrlAction(twitterMediaUrl) }
            }
        }
    }
}
