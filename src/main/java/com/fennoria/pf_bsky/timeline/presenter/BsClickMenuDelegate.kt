/*
 * Builds the entries of a tap menu for one Bluesky timeline post, appending them to a
 * caller-supplied IconAlertDialogBuilder: hashtag search items, media or URL items, and items for
 * the users involved in the post. A normal tap acts and then closes the current dialog through the
 * fragment, while the right icon opens a sub menu instead. The delegate keeps a set of account
 * strings across calls, so each account gets at most one user item for the lifetime of one
 * instance, and the first call that reaches it wins.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.content.Context
import com.fennoria.core_bsky.BsRenderMediaUtil
import com.fennoria.core_bsky.getHandleWithoutDefaultDomain
import com.fennoria.core_bsky.getScreenNameWIN
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.domain.ColorLabel
import com.fennoria.domain.FuncColor
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.IconItem
import com.fennoria.icon_api.MenuIcon
import com.fennoria.pf_bsky.MediaUrlPresenterBlueskyWrapper
import com.fennoria.pf_bsky.timeline.BsTimelineFragmentViewModel
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.public_resource.R
import com.fennoria.shared_api.RenderMediaEntity
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.TkUtil
import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordView
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordViewRecord
import work.socialhub.kbsky.model.app.bsky.embed.EmbedRecordWithMediaView
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.richtext.RichtextFacetTag

/**
 * Holds the pager fragment, which supplies the activity, account, logger and dialog closing, and
 * the timeline view model, which supplies parent lookup and list info.
 */
class BsClickMenuDelegate(
    private val f: PagerFragmentImpl,
    private val viewModel: BsTimelineFragmentViewModel
) {
    private val logger = f.logger
    /**
     * This state belongs to the instance and is never cleared here, so the same delegate reused
     * for another menu would still skip accounts it has already added.
     */
    private val clickMenuData: ClickMenuData = ClickMenuData()
    inner class ClickMenuData {
        // Keys are the toAcct form of each user's ScreenNameWIN, which is how addUserMenu detects
        // duplicates.
        var userScreenNamesHash: HashSet<String> = HashSet()
    }

    /**
     * Adds nothing when the record, its feed-post view or its facets are null. Each
     * RichtextFacetTag feature with a non-empty tag becomes one item, so a facet tag "kotlin"
     * gives the label and search query "#kotlin".
     */
    fun addHashtagItems(ab: IconAlertDialogBuilder, status: FeedDefsFeedViewPost) {
        // ハッシュタグを追加
        status.post.record?.asFeedPost?.facets?.apply {
            forEach { facet ->
                facet.features?.forEach {
                    if (it is RichtextFacetTag) {
                        val tag = it.tag
                        val tagLength = tag.length
                        if (tagLength > 0) {
                            // The tap launches a search for the tag and then closes the dialog.
                            // The right icon opens the hashtag sub menu with the tag and the
                            // post's author.
                            ab.addMenu(MenuIcon(TPIcons.searchHashtag), "#$tag") {
                                // 検索
                                run {
                                    // activity
                                    val activity = f.fennoRiaActivity!!
                                    val launcher = LaunchBsMainActivityPresenter(
                                        activity,
                                        f.tabAccountIdWIN
                                    )
                                    //bsky
                                    launcher.showSearch("#$tag", null)
                                }
                                f.safeCloseCurrentDialog()
                            }.setRightIcon {
                                val author = status.post.author
                                ShowBsHashtagSubMenuPresenter(f).show(tag, author)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns without adding anything if no media list can be collected or the fragment has no
     * activity. Otherwise it adds one item per entry, in list order.
     */
    fun addURLMediaItems(ab: IconAlertDialogBuilder, status: FeedDefsFeedViewPost) {
        val list = BsRenderMediaUtil.collectRenderMediaEntities(status)
            ?: return
        val activity = f.fennoRiaActivity ?: return
        list.forEachIndexed { index, renderMediaEntity ->
            logger.dd { "url menu[${renderMediaEntity.url}]" }

            // Alt text is used only when it is non-null and non-empty. An empty alt text falls
            // back to the URL, and either value is shortened to a 30-character heading.
            val caption = (renderMediaEntity.extAltText?.takeIf { it.isNotEmpty() } ?: renderMediaEntity.url).let {
                TkUtil.getHeadingTextWithDots(it, 30)
            }
            // Photo, video and animated GIF entries open the media viewer with the whole list and
            // the post. Web, APNG and unknown entries open an external browser.
            when (renderMediaEntity.type) {
                RenderMediaEntity.Type.Photo,
                RenderMediaEntity.Type.Video,
                RenderMediaEntity.Type.AnimatedGif -> {
                    ab.addMenu(
                        MenuIcon(TPIcons.picture),
                        caption
                    ) {
                        val wrapper =
                            MediaUrlPresenterBlueskyWrapper(f.mediaUrlPresenter)
                        wrapper.openMediaForBluesky(
                            f.requireActivity(),
                            f,
                            renderMediaEntity.url,
                            list,
                            status
                        ).also {
                            f.safeCloseCurrentDialog()
                        }
                    }.setRightIcon {
                        // サブメニュー表示
                        ShowBsMediaUrlSubMenuPresenter(f).show(status, list.indexOfFirst {
                            renderMediaEntity.url == it.url
                        })
                    }.setLeftIconUrl(renderMediaEntity.url)
                }

                RenderMediaEntity.Type.Web,
                RenderMediaEntity.Type.APNG,
                RenderMediaEntity.Type.Unknown ->{
                    ab.addMenu(
                        MenuIcon(TPIcons.viewUrl),
                        caption
                    ) {
                        activity.openExternalBrowser(renderMediaEntity.url)
                        f.safeCloseCurrentDialog()
                    }.setFaviconBaseUrl(renderMediaEntity.url)
                }
            }
        }
    }

    /**
     * Users are offered in a fixed order: the given user, then the parent-or-request author, then
     * the reposter, then the quoted post's author. Because addUserMenu skips duplicates, a
     * reposter who is also the given user appears once, at the first position.
     */
    fun addUserItems(ab: IconAlertDialogBuilder, basic: ActorDefsProfileViewBasic?, feed: FeedDefsFeedViewPost) {
        // 固定ユーザを追加
        addUserMenu(ab, basic)

        // RT 相手を追加
        val parentOrRequestUser = viewModel.getParentOrRequest(feed, false)
        addUserMenu(ab, parentOrRequestUser?.author)
        addUserMenu(ab, feed.reason?.asReasonRepost?.by)

        // 引用 RT 相手を追加
        (feed.post.embed).let {
            // Record views resolve to their record, and record-with-media views resolve to the
            // nested record. Either `!!` throws if that record is null. An author is added only
            // when the result is an EmbedRecordViewRecord, and any other embed adds nothing.
            when (it) {
                is EmbedRecordView -> {
                    it.record!!
                }
                is EmbedRecordWithMediaView -> {
                    it.record!!.record!!
                }
                else -> {
                    null
                }
            }
        }.let {
            if(it is EmbedRecordViewRecord) {
                it.author?.also { user->
                    addUserMenu(ab, user)
                }
            }
        }

        // リスト追加
        basic?.also { user ->
            ab.addMenu(MenuIcon(TPIcons.addToList), R.string.menu_add_list) {
                // リスト追加
                BsListMemberPresenter(f, viewModel.listInfo)
                    .addListMember(user)
            }
        }
    }

    /**
     * Builds one profile item labelled "@" plus the handle without the default domain. The icon
     * colour is the user's colour or the default menu colour for the view function, the left label
     * gets the user colour, and the avatar is the left icon, rounded when the config says so.
     */
    private fun addUserIconItem(
        builder: IconAlertDialogBuilder,
        context: Context,
        screenName: ScreenNameWIN,
        userId: String,
        basicUser: ActorDefsProfileViewBasic,
        onClick: () -> Unit
    ): IconItem {
        val iconAttr = FuncColor.view

        val label = "@${basicUser.getHandleWithoutDefaultDomain()}"
        val userMenuColor = ColorLabel.getUserColorOrDefaultMenuColor(
            f.tabAccountIdWIN.instanceName,
            userId,
            iconAttr
        )
        val iconType = TPIcons.profile
        val item = builder.addMenu(MenuIcon(iconType.icon, userMenuColor), label, onClick)
        item.setLeftColorLabel(
            ColorLabel.getUserColor(f.pagerFragmentViewModel.tabAccountInstanceName, userId)
        )
        item.setLeftIconUrl(basicUser.avatar)
        item.setLeftIconRounded(TPConfig.useRoundedThumbnail.value)
        return item
    }

    /**
     * The tap opens the user's timeline by user id and screen name and then closes the dialog. The
     * right icon opens the user sub menu for the same wrapped user.
     */
    private fun addUserMenuWithRightIconByScreenNameUser(
        builder: IconAlertDialogBuilder,
        screenNameUserBasic: ScreenNameBsUserBasicWIN
    ) {
        // メニュー追加
        addUserIconItem(
            builder,
            f.requireContext(),
            screenNameUserBasic.screenNameWIN,
            screenNameUserBasic.userId,
            screenNameUserBasic.user
        ) {
            // タップ
            logger.dd { "click: -> [${screenNameUserBasic.screenNameWIN}]" }
            run {
                // activity
                val activity = f.fennoRiaActivity!!
                val launcher = LaunchBsMainActivityPresenter(
                    activity,
                    f.tabAccountIdWIN
                )

                launcher.showUserTimeline(
                    screenNameUserBasic.userId,
                    screenNameUserBasic.screenNameWIN,
                    false
                )
            }
            f.safeCloseCurrentDialog()
        }.also { item ->
            // 右アイコンタップ
            item.setRightIcon {
                logger.dd { "right icon click -> [${screenNameUserBasic.screenNameWIN}]" }
                ShowBsUserSubMenuPresenter(f, viewModel)
                    .showUserSubMenu(screenNameUserBasic)
            }
        }
    }

    /**
     * A null user adds nothing. The key is added only after the item is built, so calling this
     * twice with the same actor adds one item, and the second call does nothing.
     */
    fun addUserMenu(ab: IconAlertDialogBuilder, basic: ActorDefsProfileViewBasic?) {
        basic ?: return

        // The wrapper is built before the duplicate check, so it is also created for users that
        // end up skipped.
        val screenNameUser = makeScreenNameUser(basic)

        // 既に追加済みの相手は追加しない(ScreenName単位で判定);
        if (!clickMenuData.userScreenNamesHash.contains(basic.getScreenNameWIN().toAcct)) {
            addUserMenuWithRightIconByScreenNameUser(ab, screenNameUser)

            clickMenuData.userScreenNamesHash.add(basic.getScreenNameWIN().toAcct)
        }
    }

    private fun makeScreenNameUser(basicUser: ActorDefsProfileViewBasic): ScreenNameBsUserBasicWIN {
        return ScreenNameBsUserBasicWIN(basicUser)
    }

}
