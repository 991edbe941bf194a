/*
 * Fills an IconAlertDialogBuilder with the rows of a tweet's click menu: user rows, then URL and
 * media rows, then hashtag rows, each wired to presenters built from the owning fragment. User
 * rows are kept unique by a screen-name set held in mData. That set is shared by every user-adding
 * method and lives as long as this delegate, so the order of calls decides which source claims a
 * name first. URL and media rows are kept unique by a set that is local to each addURLMediaItems
 * call. Most row clicks open something and then call safeCloseCurrentDialog; right icons open a
 * submenu instead.
 */
package com.fennoria.timeline_fragment_impl.timeline.presenter

import android.content.Context

import com.fennoria.core.AppCache
import com.fennoria.core.ui.adapter.RendererDelegate
import com.fennoria.db_api.DBCache
import com.fennoria.domain.FuncColor
import com.fennoria.domain.LabelColor
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.ScreenNameUser
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconItem
import com.fennoria.mediaurldispatcher_api.MediaUrlType
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.getId
import com.fennoria.shared_core.util.getRetweetedStatusOrStatus
import com.fennoria.shared_core.util.TwitterUrlUtil
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.timeline_fragment_impl.R

import java.util.HashSet

import jp.quasatro.util.MyLog

import twitter4j.EntitySupport
import twitter4j.Status
import twitter4j.User
import twitter4j.UserMentionEntity

class ClickMenuDelegate(private val mFragment: PagerFragmentImpl) {

    /**
     * The screen-name set is never cleared in this class, so a second addUserItems call on the
     * same delegate skips every user already listed by an earlier call.
     */
    private val mData = ClickMenuData()

    /**
     * Adds user rows in a fixed order: the given user, the mentioned users, the status user of a
     * retweet, the quoted tweet's user, and the first user found in a status URL. Each later
     * source is skipped when its screen name is already in the set. Ends with an "add to list" row
     * for the given user.
     */
    fun addUserItems(
        ab: IconAlertDialogBuilder,
        user: User?,
        entity: EntitySupport,
        status: Status?
    ) {
        // show user previews
        addUserMenu(ab, user)

        // メンション
        val entitys = entity.userMentionEntities
        // Mentions come from the entity, not from the status, so they are listed even when status
        // is null.
        addMentionUsers(ab, entitys)

        // リツイート元
        if (status != null && status.isRetweet) {
            // For a retweet this uses the status's own user, wrapped whole in ScreenNameUser, so
            // the row gets a real User and needs no cache lookup.
            status.user?.let {
                val screenName = it.screenName
                if (!mData.userScreenNamesHash.contains(screenName)) {
                    val userNew = ScreenNameUser(it)
                    mData.userScreenNamesHash.add(screenName)
                    addUserMenuWithRightIconByScreenNameUser(ab, userNew)
                }
            }
        }

        // 引用ツイートの引用元
        status?.let {
            // RT は解決済みにする
            val statusResolved = it.getRetweetedStatusOrStatus()
            // The quote is read from the resolved status, so for a retweet of a quote tweet the
            // row belongs to the inner tweet's quoted author.
            val quotedStatus = statusResolved.quotedStatus
            if (quotedStatus != null) {
                val quotedUser = quotedStatus.user!!
                val screenName = quotedUser.screenName
                if (mData.userScreenNamesHash.contains(screenName).not()) {
                    mData.userScreenNamesHash.add(screenName)
                    addUserMenuWithRightIconByScreenNameUser(ab, ScreenNameUser(quotedUser))
                }
            }
        }

        // ユーザのツイートへのURLからユーザを抽出してメニューを追加する（リツイートとか引用とか）
        for (urlEntity in entity.urlEntities) {
            // Example: if the first URL is not a status URL, it hits continue; if the second is a
            // status URL for "abc", a row is added unless "abc" is already in the set. The loop
            // then breaks even when the name was a duplicate.
            val url = urlEntity.expandedURL
            val screenName = TwitterUrlUtil.extractScreenNameFromStatusUrl(url) ?: continue

            if (mData.userScreenNamesHash.contains(screenName).not()) {
                mData.userScreenNamesHash.add(screenName)
                // The id is -1 and the user is null, so addUserIconItem must find the icon through
                // the screen-name caches.
                addUserMenuWithRightIconByScreenNameUser(ab, ScreenNameUser(screenName, -1, null))
            }
            break // 先頭のみ
        }

        // 「リストに追加」メニュー
        if (user != null) {
            // Only the given user can be added to a list. Mentioned, retweet and quoted users get
            // no such row.
            ab.addMenu(R.string.menu_add_list, TPIcons.addToList) {
                ListMemberPresenter(mFragment).addListMember(user)
            }
        }
    }

    private fun addUserIconItem(
        ab: IconAlertDialogBuilder,
        context: Context,
        screenName: String,
        userId: Long,
        user: User?,
        onClick: () -> Unit
    ): IconItem {
        // ２行的なアイテムとして追加（アイコン付き）
        val label = "@$screenName"

        // When both lookups miss, userX stays null and is still passed on to the icon URL lookup.
        var userX = user ?: run {
            // userがnullの場合はスクリーン名用のユーザキャッシュから取得してみる
            var userWork: User? = DBCache.sUserCacheByScreenName[screenName]
            if (userWork == null) {
                // ファイルにも該当ユーザが無ければ何もしない
                userWork = RendererDelegate.loadProfileCacheFile(
                    context,
                    mFragment.tabAccountId,
                    screenName,
                )
                // Only a hit from the file is written back to the memory cache, so later rows for
                // the same name skip the file read.
                if (userWork != null) {
                    // スクリーン名のキャッシュを更新する
                    DBCache.sUserCacheByScreenName.put(screenName, userWork)
                }
            }
            userWork
        }

        // Both colours are looked up by userId, so rows made from a URL share the id -1 no matter
        // which screen name they show.
        val labelColor = LabelColor.getUserColorOrDefaultMenuColor(userId, FuncColor.view)
        val item = ab.addMenu(label, TPIcons.profile.icon, labelColor, onClick = onClick).apply {
            setLeftLabelColor(LabelColor.getUserColor(userId))
            setLeftIconUrl(ProfileImage.getUrlByQualitySetting(userX))
            setLeftIconRounded(TPConfig.useRoundedThumbnail.value)
        }

        return item
    }

    /**
     * A row click opens that user's timeline and closes the dialog. A right-icon click opens the
     * user submenu and leaves the dialog open.
     */
    private fun addUserMenuWithRightIconByScreenNameUser(ab: IconAlertDialogBuilder, user: ScreenNameUser) {
        // ２行的なアイテムとして追加（アイコン付き）
        val item = addUserIconItem(ab, mFragment.requireContext(), user.screenName, user.userId, user.user) {
            MyLog.dd("click: -> [" + user.screenName + "]")
            ShowUserTimelinePresenter(mFragment).showUserTimeline(user)
            mFragment.safeCloseCurrentDialog()
        }

        // 右アイコンを追加
        item.setRightIcon {
            MyLog.dd("right icon click -> [" + user.screenName + "]")
            ShowUserSubMenuPresenter(mFragment).showUserSubMenu(user)
        }
    }

    /**
     * Each mention is checked against the set and added to it. The same name repeated in the array
     * therefore gives one row.
     */
    private fun addMentionUsers(ab: IconAlertDialogBuilder, entities: Array<UserMentionEntity>) {
        for (entity in entities) {
            val screenName = entity.screenName
            if (mData.userScreenNamesHash.contains(screenName).not()) {
                val user = ScreenNameUser(screenName, entity.id, null)
                mData.userScreenNamesHash.add(screenName)
                addUserMenuWithRightIconByScreenNameUser(ab, user)
            }
        }
    }

    /**
     * Unlike the other sources, this adds the row without checking the set. It records the name
     * only afterwards, which is why addUserItems calls it first.
     */
    fun addUserMenu(ab: IconAlertDialogBuilder, user: User?) {
        if (user == null) {
            return
        }

        val screenName = user.screenName
        addUserMenuWithRightIconByScreenNameUser(ab, ScreenNameUser(user))
        mData.userScreenNamesHash.add(screenName)
    }

    /**
     * Returns without adding anything when the fragment has no activity. termsUrl holds the
     * expanded URLs that already have a row or are left to the media loop.
     */
    fun addURLMediaItems(ab: IconAlertDialogBuilder, entitySupport: EntitySupport) {
        val termsUrl = mutableSetOf<String>()
        val fennoRiaActivity = mFragment.fennoRiaActivity ?: return

        // 引用ツイートのURL
        if (entitySupport is Status) {
            // The quoted-tweet permalink gets its own row. If expandedURL is null, the click
            // returns early and the dialog stays open.
            entitySupport.quotedStatusPermalink?.let { quotedStatusPermalink ->
                // URL Menu (Quoted Status)
                val clickAction = action@{
                    val url = quotedStatusPermalink.expandedURL ?: return@action
                    MediaUrlPresenterImpl.openTweetOrExternalBrowser(
                        fennoRiaActivity,
                        mFragment,
                        url
                    )
                    mFragment.safeCloseCurrentDialog()
                }
                // The right-icon URL submenu is offered only when custom tabs are enabled.
                // Otherwise the row is click-only.
                if (fennoRiaActivity.isEnableChromeCustomTabs) {
                    ab.addMenu(
                        quotedStatusPermalink.displayURL,
                        TPIcons.twitter,
                        onClick = clickAction
                    ).setRightIcon {
                        val url = quotedStatusPermalink.expandedURL ?: return@setRightIcon
                        mFragment.fennoRiaActivity?.mainUseCaseProvider?.showUrlSubMenu(
                            fennoRiaActivity,
                            url
                        ) {
                            mFragment.safeCloseCurrentDialog()
                        }
                    }
                } else {
                    ab.addMenu(quotedStatusPermalink.displayURL, TPIcons.twitter,
                        onClick = clickAction
                    )
                }
                // 表示済みにする
                termsUrl.add(quotedStatusPermalink.expandedURL)
            }
        }

        // Media URLs are pre-marked so the URL loop below skips them. They get their own rows in
        // the last loop.
        entitySupport.mediaEntities.forEach {
            termsUrl.add(it.expandedURL)
        }

        /**
         * Media URL Sub Menu を開く
         */
        val showMediaUrlSubMenuAction: (url: String) -> Unit = { url ->
            ShowMediaUrlSubMenuPresenter(mFragment).show(entitySupport, url)
        }

        /**
         * Media URL を開く
         */
        val openMediaUrlAction: (url: String) -> Unit = { url ->
            mFragment.mediaUrlPresenter.openMedia(mFragment, entitySupport, url)
            mFragment.safeCloseCurrentDialog()
        }

        /**
         * external browser で URL を開く
         */
        val openExternalBrowserUrlAction: (url: String) -> Unit = { url ->
            fennoRiaActivity.openExternalBrowser(url)
            mFragment.safeCloseCurrentDialog()
        }

        // Each URL entity is checked against termsUrl, classified without blocking, and given a
        // row whose icon and actions depend on its type. It is marked after the when, so a repeat
        // of the same expanded URL later in the array is skipped.
        val mediaUrlDispatcher = mFragment.mediaUrlDispatcher
        for (urlEntity in entitySupport.urlEntities) {
            MyLog.dd("url menu[" + urlEntity.expandedURL + "]")

            // 処理済みの場合は何もしない
            if (termsUrl.contains(urlEntity.expandedURL)) {
                MyLog.dd("skip url[" + urlEntity.expandedURL + "]")
                continue
            }

            // URLの種類をチェックする
            val urlType = mediaUrlDispatcher.getMediaUrlType_NonBlocking(urlEntity.expandedURL)
            when (urlType) {
                // Both movie types get a video row with a media submenu on the right icon.
                MediaUrlType.MOVIE_INTERNAL_BROWSER, MediaUrlType.MOVIE_INTERNAL_PLAYER -> {
                    // 動画メニューを追加

                    // -> ２行的なアイテムにしてサブメニュー追加
                    ab.addMenu(
                        urlEntity.displayURL, TPIcons.previewVideo,
                        onClick = { openMediaUrlAction(urlEntity.expandedURL) }
                    )
                        .setRightIcon { showMediaUrlSubMenuAction(urlEntity.expandedURL) }
                }
                // This type still opens through openMediaUrlAction, the same action as media rows,
                // and shows the site favicon.
                MediaUrlType.EX_BROWSER -> {
                    // External Browser で開くアイテムを追加

                    // シンプルアイテムを追加
                    ab.addMenu(
                        urlEntity.displayURL, TPIcons.viewUrl,
                        onClick = { openMediaUrlAction(urlEntity.expandedURL) }
                    )
                        .setFaviconBaseUrl(urlEntity.expandedURL) // ファビコンあり
                }
                // The old GIF type gets a video icon but no right icon.
                MediaUrlType.OFFICIAL_OLD_GIF -> {
                    ab.addMenu(
                        urlEntity.displayURL, TPIcons.previewVideo,
                        onClick = { openMediaUrlAction(urlEntity.expandedURL) }
                    )
                }
                else -> {
                    // Any other type is checked again with isMediaUrl. A media URL gets a picture
                    // row with a submenu; any other URL opens in the external browser, with the
                    // URL submenu only when custom tabs are enabled.
                    if (mediaUrlDispatcher.isMediaUrl(urlEntity.expandedURL)) {
                        // Normal Media URL -> ２行的なアイテムにしてサブメニュー追加
                        ab.addMenu(urlEntity.displayURL, TPIcons.picture, onClick = { openMediaUrlAction(urlEntity.expandedURL) })
                            .setRightIcon { showMediaUrlSubMenuAction(urlEntity.expandedURL) }
                    } else {
                        // Other URL
                        if (fennoRiaActivity.isEnableChromeCustomTabs) {
                            // ２行的なアイテムにしてサブメニュー追加
                            ab.addMenu(
                                urlEntity.displayURL, TPIcons.viewUrl,
                                onClick = {
                                    openExternalBrowserUrlAction(urlEntity.expandedURL)
                                }
                            )
                                .setRightIcon {
                                    mFragment.fennoRiaActivity?.mainUseCaseProvider?.showUrlSubMenu(
                                        fennoRiaActivity,
                                        urlEntity.expandedURL
                                    ) {
                                        mFragment.safeCloseCurrentDialog()
                                    }
                                }
                                .setFaviconBaseUrl(urlEntity.expandedURL) // ファビコンあり
                        } else {
                            // シンプルアイテムを追加
                            ab.addMenu(
                                urlEntity.displayURL, TPIcons.viewUrl,
                                onClick = { openExternalBrowserUrlAction(urlEntity.expandedURL) }
                            )
                                .setFaviconBaseUrl(urlEntity.expandedURL) // ファビコンあり
                        }
                    }
                }
            }

            // 処理済みにする
            termsUrl.add(urlEntity.expandedURL)
        }
        // Every media entity gets a row here, without checking termsUrl. The complemented media
        // for the entity id is fetched again on each pass.
        for (mediaEntity in entitySupport.mediaEntities) {
            MyLog.dd("media url menu[" + mediaEntity.expandedURL + "]")
            val mediaUrlHttps = mediaEntity.mediaURLHttps

            // search animated gif or video
            val mediaComplementEntities = AppCache.getComplementedMedias(entitySupport.getId())
            val videoEntity = mediaUrlDispatcher.getRenderVideoEntity(
                mediaUrlHttps,
                entitySupport.mediaEntities,
                mediaComplementEntities
            )
            // A found video or animated GIF gets a video row, and continue skips the picture
            // checks.
            if (videoEntity != null) {
                MyLog.dd(" -> animated_gif or video")
                // 動画メニューを追加して次へ

                // -> ２行的なアイテムにしてサブメニュー追加
                ab.addMenu(
                    mediaEntity.displayURL, TPIcons.previewVideo,
                    onClick = { openMediaUrlAction(mediaUrlHttps) }
                )
                    .setRightIcon { showMediaUrlSubMenuAction(mediaUrlHttps) }
                continue
            }
            // A picture row is labelled with the https media URL itself rather than the display
            // URL, and shows that image as its left icon.
            if (mediaUrlDispatcher.isMediaUrl(mediaUrlHttps)) {
                // picture
                MyLog.dd(" -> media url")

                // ２行的なアイテムにしてサブメニュー追加
                // 左側にアイコンが必要
                ab.addMenu(
                    mediaUrlHttps, TPIcons.picture,
                    onClick = { openMediaUrlAction(mediaUrlHttps) }
                )
                    .setRightIcon { showMediaUrlSubMenuAction(mediaUrlHttps) }
                    .setLeftIconUrl(mediaUrlHttps) // 画像アイコンあり
            } else {
                // A media entity that is neither video nor a recognised media URL gets a plain row
                // with no submenu. A click still opens it through openMediaUrlAction.
                MyLog.dd(" -> other url")
                ab.addMenu(
                    mediaEntity.displayURL, TPIcons.picture,
                    onClick = { openMediaUrlAction(mediaUrlHttps) }
                )
            }
        }
    }

    /**
     * One row per hashtag entity, with no de-duplication. The click opens hashtag search without
     * closing the dialog here, and the right icon opens the hashtag action menu.
     */
    fun addHashtagItems(ab: IconAlertDialogBuilder, entity: EntitySupport) {
        // ハッシュタグメニュー追加
        for (hashtagEntity in entity.hashtagEntities) {
            val hashtag = hashtagEntity.text
            ab.addMenu(
                "#$hashtag", TPIcons.searchHashtag,
                onClick = {
                    ShowHashtagSearchActivityPresenter(mFragment).showHashtagSearchActivity(hashtag)
                }
            )
                .setRightIcon { // アイコンメニュー追加
                    ShowHashtagSubActionMenuPresenter(mFragment).showHashtagMenu(hashtag)
                }
        }
    }

    /**
     * Inner class, so each instance is tied to its delegate. It only holds the mutable screen-name
     * set shared by the user-row methods.
     */
    inner class ClickMenuData {
        var userScreenNamesHash = HashSet<String>()
    }
}
