/*
 * Builds the user, hashtag and link rows of a tweet's click menu into an IconAlertDialogBuilder,
 * and wires each row's tap and right-icon tap to presenters that open timelines, searches, media
 * or a browser. User rows come from addUserMenu, addUserItems and the private mention helper. They
 * are deduplicated through one screen-name set kept in a field, so it spans every call on the same
 * delegate. Each user row goes through addUserIconItem, which takes the profile image from the
 * passed User, the in-memory screen-name cache or a profile file on storage. addURLMediaItems
 * keeps a separate per-call set of expanded URLs so a link already shown as the quoted tweet or as
 * media is not repeated as a plain URL.
 */
package com.fennoria.pf_tw.timeline.presenter

import com.fennoria.icon_api.MenuIcon
import android.content.Context
import com.fennoria.core.AppCache
import com.fennoria.core.presenter.LaunchTwMainActivityPresenter
import com.fennoria.timeline_renderer_impl.RendererDelegate
import com.fennoria.db_api.DBCache
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FuncColor
import com.fennoria.domain.InstanceName
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScreenName
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconItem
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.core_tw.mediaurldispatcher.getRenderVideoEntity
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.MediaUrlPresenterImpl
import com.fennoria.pf_tw.timeline.TwitterFragmentViewModel
import com.fennoria.shared_core.TPConfig
import com.fennoria.core_tw.util.getId
import com.fennoria.core_tw.getUrlByQualitySetting
import com.fennoria.core.ui.adapter.MyRowAdapterUtil
import com.fennoria.pf_core.MediaUrlPresenterDelegate
import com.fennoria.pf_tw.MediaUrlPresenterTwitterWrapper
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.TwitterUrlUtil
import jp.quasatro.util.MyLog
import twitter4j.EntitySupport
import twitter4j.Status
import twitter4j.User
import twitter4j.UserMentionEntity

/**
 * Holds the hosting fragment, which supplies the context, activity, account id and dialog closing
 * used by every row action, and the view model passed on to the user submenu and list presenters.
 */
class TwClickMenuDelegate(
    private val f: PagerFragmentImpl,
    private val twitterFragmentViewModel: TwitterFragmentViewModel
) {
    /**
     * Screen names already added as user rows; contains() is an exact string match, so names that
     * differ only in case each get a row.
     */
    inner class ClickMenuData {
        var userScreenNamesHash = HashSet<String>()
    }

    /**
     * One instance per delegate, so the dedup covers every menu-building call on this object.
     */
    private val mData = ClickMenuData()

    /**
     * Returns the added row so callers can attach a right icon. The User for the icon is looked up
     * in this order: the passed user, the in-memory cache by screen name, then the profile cache
     * file on storage.
     */
    private fun addUserIconItem(builder: IconAlertDialogBuilder, context: Context, name: ScreenName, userId: Long, user: User?, onClick: () -> Unit): IconItem {
        // メニュー項目追加
        val title = "@$name"
        // キャッシュUserを取得またはストレージから復元する
        val userOrCachedUser = user ?: DBCache.sUserCacheByScreenName.get(name)
        ?: MyRowAdapterUtil.loadProfileCacheFile(context, f.tabAccountId, name.value, f.accountProvider)?.apply {
            // A user read from the file is put back into the memory cache, so the next menu for
            // the same name skips the file read.
            DBCache.sUserCacheByScreenName.put(name, this)
        }

        // Both colours are keyed by the numeric id as a string, e.g. 12345L becomes "12345"; users
        // found only in a status URL are passed -1L, so their lookup key is "-1".
        val textColor = ColorLabel.getUserColorOrDefaultMenuColor(InstanceName.twitter, userId.toString(), FuncColor.view)
        val addedMenuItem = builder.addMenu(MenuIcon(TPIcons.profile.icon, textColor), title) { onClick() }

        addedMenuItem.setLeftColorLabel(ColorLabel.getUserColor(InstanceName.twitter, userId.toString()))
        addedMenuItem.setLeftIconUrl(ProfileImage.getUrlByQualitySetting(userOrCachedUser))
        addedMenuItem.setLeftIconRounded(TPConfig.useRoundedThumbnail.value)
        return addedMenuItem
    }

    /**
     * Mentions are built without a User object, so their icons come only from the caches. A name
     * is recorded before its row is added, so a name mentioned twice in one tweet yields a single
     * row.
     */
    private fun addMentionUsers(builder: IconAlertDialogBuilder, entitys: Array<UserMentionEntity>) {
        for (entity in entitys) {
            val screenName = entity.screenName
            if (!mData.userScreenNamesHash.contains(screenName)) {
                val item = com.fennoria.core.presenter.ScreenNameTwUser(ScreenName(screenName), entity.id, null)
                mData.userScreenNamesHash.add(screenName)
                addUserMenuWithRightIconByScreenNameUser(builder, item)
            }
        }
    }

    /**
     * A main tap opens that user's timeline for the tab account and closes the dialog. A
     * right-icon tap opens the user submenu and leaves this dialog open.
     */
    private fun addUserMenuWithRightIconByScreenNameUser(
        builder: IconAlertDialogBuilder,
        user: com.fennoria.core.presenter.ScreenNameTwUser
    ) {
        // requireContext() throws if the fragment is not attached, and fennoRiaActivity!! throws
        // on click if the activity is gone.
        val item = addUserIconItem(builder, f.requireContext(), user.screenName, user.userId, user.user) {
            MyLog.dd("click: -> [" + user.screenName + "]")
            LaunchTwMainActivityPresenter(f.fennoRiaActivity!!, f.tabAccountId).showUserTimeline(user)
            f.safeCloseCurrentDialog()
        }
        item.setRightIcon {
            MyLog.dd("right icon click -> [" + user.screenName + "]")
            ShowTwUserSubMenuPresenter(f, twitterFragmentViewModel).showUserSubMenu(user)
        }
    }

    /**
     * One row per hashtag in entity order, with no dedup. A tap opens the hashtag search and the
     * right icon opens the hashtag sub-action menu; neither action closes the dialog here.
     */
    fun addHashtagItems(ab: IconAlertDialogBuilder, entity: EntitySupport) {
        for (item in entity.hashtagEntities) {
            val hashtag = item.text
            val addedMenuItem = ab.addMenu(MenuIcon(TPIcons.searchHashtag), "#$hashtag") {
                val presenter = ShowHashtagSearchActivityPresenter(f)
                presenter.showHashtagSearchActivity(hashtag)
            }
            addedMenuItem.setRightIcon {
                val presenter = ShowHashtagSubActionMenuPresenter(f)
                presenter.showHashtagMenu(hashtag)
            }
        }
    }

    /**
     * Rows are added in this order: the quoted-tweet permalink, then the URL entities, then every
     * media entity. Nothing is added when the fragment has no activity.
     */
    fun addURLMediaItems(ab: IconAlertDialogBuilder, entitySupport: EntitySupport) {
        // Holds expanded URLs that are shown, or will be shown, elsewhere. Example: a quoted
        // tweet's permalink that also appears in urlEntities is listed once, with the twitter
        // icon.
        val showedItemSet = mutableSetOf<String>()
        val activity = f.fennoRiaActivity ?: return

        if (entitySupport is Status) {
            val quotedStatusPermalink = entitySupport.quotedStatusPermalink
            if (quotedStatusPermalink != null) {
                // If expandedURL is null at tap time, nothing opens and the dialog stays open.
                val clickAction = {
                    val expandedURL = quotedStatusPermalink.expandedURL
                    if (expandedURL != null) {
                        MediaUrlPresenterDelegate(activity, f, f.mediaUrlDispatcher).openTweetOrExternalBrowser(expandedURL)
                        f.safeCloseCurrentDialog()
                    }
                }
                // The URL submenu on the right icon is offered only when the Chrome Custom Tabs
                // setting is on; otherwise the row is tap-only.
                if (TPConfig.useChromeCustomTabs.value) {
                    val addedMenuItem = ab.addMenu(MenuIcon(TPIcons.twitter), quotedStatusPermalink.displayURL) { clickAction() }
                    addedMenuItem.setRightIcon {
                        val expandedURL = quotedStatusPermalink.expandedURL
                        if (expandedURL != null) {
                            f.fennoRiaActivity?.mainUseCaseProvider?.showUrlSubMenu(activity, expandedURL) {
                                f.safeCloseCurrentDialog()
                            }
                        }
                    }
                } else {
                    ab.addMenu(MenuIcon(TPIcons.twitter), quotedStatusPermalink.displayURL) { clickAction() }
                }
                showedItemSet.add(quotedStatusPermalink.expandedURL)
            }
        }
        // Registered now but listed by the last loop, so a URL entity equal to an attached photo
        // or video's expanded URL is skipped below.
        for (entity in entitySupport.mediaEntities) {
            showedItemSet.add(entity.expandedURL)
        }
        val showMediaUrlSubMenuAction: (url: String) -> Unit = { url ->
            ShowTwMediaUrlSubMenuPresenter(f).show(entitySupport, url)
        }
        // Opening media and opening the external browser both close the dialog afterwards; the
        // submenu action above does not.
        val openMediaUrlAction: (url: String) -> Unit = { url ->
            MediaUrlPresenterTwitterWrapper(f.mediaUrlPresenter).openMediaForTw(f, entitySupport, url)
            f.safeCloseCurrentDialog()
        }
        val urlClickAction: (url: String) -> Unit = { url ->
            activity.openExternalBrowser(url)
            f.safeCloseCurrentDialog()
        }
        val mediaUrlDispatcher = f.mediaUrlDispatcher
        for (entity in entitySupport.urlEntities) {
            MyLog.dd("url menu[" + entity.expandedURL + "]")
            if (showedItemSet.contains(entity.expandedURL)) {
                MyLog.dd("skip url[" + entity.expandedURL + "]")
                continue
            }
            // The dispatcher's type picks the icon and the actions. Internal-player video types
            // get a preview row with a submenu. EX_BROWSER gets a link icon and favicon but still
            // opens through the media presenter. OFFICIAL_OLD_GIF has no submenu. Any other type
            // falls back to isMediaUrl, and if that is false the row opens the external browser.
            when (mediaUrlDispatcher.getMediaUrlType_NonBlocking(entity.expandedURL)) {
                MediaUrlType.MOVIE_INTERNAL_PLAYER, MediaUrlType.MOVIE_INTERNAL_BROWSER -> {
                    ab.addMenu(MenuIcon(TPIcons.previewVideo), entity.displayURL) {
                        openMediaUrlAction(entity.expandedURL)
                    }.setRightIcon {
                        showMediaUrlSubMenuAction(entity.expandedURL)
                    }
                }
                MediaUrlType.EX_BROWSER -> {
                    ab.addMenu(MenuIcon(TPIcons.viewUrl), entity.displayURL) {
                        openMediaUrlAction(entity.expandedURL)
                    }.setFaviconBaseUrl(entity.expandedURL)
                }
                MediaUrlType.OFFICIAL_OLD_GIF -> {
                    ab.addMenu(MenuIcon(TPIcons.previewVideo), entity.displayURL) {
                        openMediaUrlAction(entity.expandedURL)
                    }

                }
                else -> {
                    if (mediaUrlDispatcher.isMediaUrl(entity.expandedURL)) {
                        ab.addMenu(MenuIcon(TPIcons.picture), entity.displayURL) {
                            openMediaUrlAction(entity.expandedURL)
                        }.setRightIcon {
                            showMediaUrlSubMenuAction(entity.expandedURL)
                        }
                    } else {
                        val addedMenuItem: IconItem
                        // The same Custom Tabs rule as the quoted permalink decides whether a URL
                        // submenu is attached.
                        if (TPConfig.useChromeCustomTabs.value) {
                            addedMenuItem = ab.addMenu(MenuIcon(TPIcons.viewUrl), entity.displayURL) {
                                urlClickAction(entity.expandedURL)
                            }.setRightIcon {
                                f.fennoRiaActivity?.mainUseCaseProvider?.showUrlSubMenu(
                                    activity,
                                    entity.expandedURL
                                ) {
                                    f.safeCloseCurrentDialog()
                                }
                            }
                        } else {
                            addedMenuItem = ab.addMenu(MenuIcon(TPIcons.viewUrl), entity.displayURL) {
                                urlClickAction(entity.expandedURL)
                            }
                        }
                        addedMenuItem.setFaviconBaseUrl(entity.expandedURL)
                    }
                }
            }
            // Recorded after the row is added, so a repeated URL entity later in the same tweet is
            // skipped.
            showedItemSet.add(entity.expandedURL)
        }
        // Media rows are not checked against showedItemSet, so every media entity gets a row.
        for (mediaEntity in entitySupport.mediaEntities) {
            MyLog.dd("media url menu[" + mediaEntity.expandedURL + "]")
            val mediaUrl = mediaEntity.mediaURLHttps
            val complementedMedias = AppCache.getComplementedMedias(entitySupport.getId())
            // A non-null result marks the media as an animated GIF or video, which gets a preview
            // row with a submenu.
            val videoEntity = mediaUrlDispatcher.getRenderVideoEntity(mediaUrl, entitySupport.mediaEntities, complementedMedias)
            if (videoEntity != null) {
                MyLog.dd(" -> animated_gif or video")
                val addedMenuItem = ab.addMenu(MenuIcon(TPIcons.previewVideo), mediaEntity.displayURL) {
                    openMediaUrlAction(mediaUrl)
                }
                addedMenuItem.setRightIcon {
                    showMediaUrlSubMenuAction(mediaUrl)
                }
            } else {
                if (mediaUrlDispatcher.isMediaUrl(mediaUrl)) {
                    MyLog.dd(" -> media url")
                    // Photo rows show the media URL itself as title and left thumbnail instead of
                    // displayURL.
                    val addedMenuItem = ab.addMenu(MenuIcon(TPIcons.picture), mediaUrl) {
                        openMediaUrlAction(mediaUrl)
                    }
                    addedMenuItem.setRightIcon {
                        showMediaUrlSubMenuAction(mediaUrl)
                    }.setLeftIconUrl(mediaUrl)
                } else {
                    MyLog.dd(" -> other url")
                    // Media the dispatcher does not recognise still opens through the media
                    // presenter, but gets no submenu.
                    ab.addMenu(MenuIcon(TPIcons.picture), mediaEntity.displayURL) {
                        openMediaUrlAction(mediaUrl)
                    }
                }
            }
        }
    }

    /**
     * Adds rows in order: the given user, mentions, the retweeter, the quoted tweet's author, the
     * user of the first status link, and finally add-to-list. Every step except the first checks
     * the shared name set.
     */
    fun addUserItems(
        ab: IconAlertDialogBuilder,
        user: User?,
        entity: EntitySupport,
        status: twitter4j.Status?
    ) {
        addUserMenu(ab, user)
        addMentionUsers(ab, entity.userMentionEntities)
        // リツイート者
        if (status != null && status.isRetweet) {
            val rtUser = status.user
            if (rtUser != null) {
                val screenName = rtUser.screenName
                if (!mData.userScreenNamesHash.contains(screenName)) {
                    val item = com.fennoria.core.presenter.ScreenNameTwUser(rtUser)
                    mData.userScreenNamesHash.add(screenName)
                    addUserMenuWithRightIconByScreenNameUser(ab, item)
                }
            }
        }
        // QT
        if (status != null) {
            // The quoted tweet is read from the retweeted status when status is a retweet,
            // otherwise from status itself.
            val rtStatus = status.getRetweetedStatusOrStatus()
            val quotedStatus = rtStatus.quotedStatus
            if (quotedStatus != null) {
                val quotedUser = quotedStatus.user!!
                val screenName = quotedUser.screenName
                if (!mData.userScreenNamesHash.contains(screenName)) {
                    mData.userScreenNamesHash.add(screenName)
                    addUserMenuWithRightIconByScreenNameUser(
                        ab,
                        com.fennoria.core.presenter.ScreenNameTwUser(
                            quotedUser
                        )
                    )
                }
            }
        }
        // URLリンクからのユーザ
        for (urlEntity in entity.urlEntities) {
            // URLs that yield no screen name are skipped. The loop stops at the first one that
            // does, even if that name already had a row. Example: links [site, status of A, status
            // of B] consider only A.
            val screenName = TwitterUrlUtil.extractScreenNameFromStatusUrl(urlEntity.expandedURL) ?: continue
            if (!mData.userScreenNamesHash.contains(screenName)) {
                mData.userScreenNamesHash.add(screenName)
                // Only the name is known from a URL, so the id is -1L and the icon depends on the
                // caches.
                addUserMenuWithRightIconByScreenNameUser(
                    ab,
                    com.fennoria.core.presenter.ScreenNameTwUser(
                        ScreenName(screenName), -1L, null
                    )
                )
            }
            break
        }
        // The add-to-list row appears only when a User object was given, and it targets that user.
        if (user != null) {
            ab.addMenu(MenuIcon(TPIcons.addToList), com.fennoria.pf_tw.R.string.menu_add_list) {
                TwListMemberPresenter(f, twitterFragmentViewModel).addListMember(user)
            }
        }
    }

    /**
     * Adds the row without checking the set, then records the name, so later user steps skip this
     * account. A null user adds nothing.
     */
    fun addUserMenu(ab: IconAlertDialogBuilder, user: User?) {
        if (user == null) return
        val screenName = user.screenName
        addUserMenuWithRightIconByScreenNameUser(ab, com.fennoria.core.presenter.ScreenNameTwUser(user))
        mData.userScreenNamesHash.add(screenName)
    }
}
