/*
 * Each constant pairs a string resource with a lambda that produces its icon, and
 * menuActionProvider turns a constant into a MenuAction for a given Context. Because the icon is a
 * lambda, the TPIcons value is read each time an action is built, not when the enum is first
 * loaded. Several constants share an icon and differ only in title, so a menu showing two of them
 * tells them apart by text alone.
 */
package com.fennoria.core.domain

import android.content.Context
import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.TPColor
import com.fennoria.domain.TPIcons
import com.fennoria.icon_api.MenuIcon
import com.fennoria.public_resource.R

/**
 * The actions the menus offer, each with the title and icon it is shown with wherever it appears
 * (looked up for the given context each time).
 */
enum class MenuActionType(private val titleId: Int, private val iconWithColor: () -> IconWithColor) {
    OpenBrowser(R.string.menu_open_browser, { TPIcons.shareWithBrowser }),
    Mute(R.string.menu_mute, { TPIcons.mute }),
    CopyContent(R.string.menu_copy, { TPIcons.copy }),
    ShowConversation(R.string.menu_show_conversation, { TPIcons.conversation }),
    UnblockUserDots(R.string.menu_unblock_dots, { TPIcons.block }),
    ScrollToTop(R.string.menu_scroll_to_top, { TPIcons.scrollToTop }),
    ScrollToBottom(R.string.menu_scroll_to_bottom, { TPIcons.scrollToBottom }),
    Quote(R.string.menu_quote, { TPIcons.quote }),
    /**
     * Same quote icon as Quote; only the title string differs.
     */
    QuoteDisabled(R.string.menu_quote_disabled, { TPIcons.quote }),
    Reply(R.string.menu_reply, { TPIcons.reply }),
    Repost(R.string.menu_rt, { TPIcons.retweet }),
    DeleteRepost(R.string.menu_remove_rt, { TPIcons.deleteRetweet }),
    /**
     * Unlike every other entry, the two like icons are built here from an Entypo heart and the
     * heart color rather than taken from TPIcons.
     */
    BsLike(R.string.menu_create_favorite_like, { IconWithColor(EntypoIcon.HEART, TPColor.COLOR_HEART) }),
    BsRemoveLike(R.string.menu_remove_favorite_like, { IconWithColor(EntypoIcon.HEART_EMPTY, TPColor.COLOR_HEART) }),
    Delete(R.string.common_delete, { TPIcons.delete }),
    SharePost(R.string.menu_share_post, { TPIcons.shareWithOtherApps }),
    TranslatePost(R.string.menu_translate, { TPIcons.reference }),
    Download(R.string.menu_download, { TPIcons.download }),
    PreviewImage(R.string.menu_preview_image, { TPIcons.previewImage }),
    ShowRepostedUsers(R.string.menu_show_rt_users, { TPIcons.viewRetweet }),
    ShowQuotedPosts(R.string.menu_show_quoted_posts, { TPIcons.viewQuoteTweet }),
    ShowLikedUsers(R.string.menu_show_favorite_users_like, { TPIcons.users }),
    SearchConversation(R.string.menu_search_conversation, { TPIcons.search }),
    UserSearch(R.string.menu_search_user, { TPIcons.search }),
    ShowBlocks(R.string.menu_show_block_users, { TPIcons.block }),
    BlockUser(R.string.menu_user_block, { TPIcons.block }),
    /**
     * Shares the block icon with UnblockUserDots, ShowBlocks and BlockUser.
     */
    BlockUserDots(R.string.menu_block_dots, { TPIcons.block }),
    MuteUser(R.string.menu_user_mute, { TPIcons.muteUser }),
    TemporarilyDisableMute(R.string.menu_temporarily_disable_mute, { TPIcons.mute }),
    ReturnMuteToActive(R.string.menu_return_mute_to_active, { TPIcons.mute }),
    ShowListMember(R.string.menu_show_list_member, { TPIcons.users }),
    CreateList(R.string.menu_create_list, { TPIcons.editList }),
    AddToHomeTab(R.string.menu_add_page_to_home, { TPIcons.addToHomeTab }),
    AddListToHomeTab(R.string.menu_add_user_list_to_home, { TPIcons.addToHomeTab }),
    AddSearchTabToHome(R.string.menu_add_search_tab_to_home, { TPIcons.addToHomeTab }),
    Reload(R.string.menu_refresh, { TPIcons.reload }),
    ReloadWithNewEmojis(R.string.menu_reload_with_new_emojis, { TPIcons.reload }),
    ConfigThumbnailLayout(R.string.menu_config_thumbnail_layout, { TPIcons.previewLayout }),
    ChangeSingleThumbSize(R.string.menu_change_single_thumb_size, { TPIcons.picture }),
    ChangeMultiThumbSize(R.string.menu_change_multi_thumb_size, { TPIcons.picture }),
    DesignConfig(R.string.menu_design_config, { TPIcons.previewLayout }),
    OpenBlueskyOfficialApp(R.string.menu_open_with_official_app, { TPIcons.app }),
    Debug(R.string.menu_debug, { TPIcons.debugMenu }),
    /**
     * The semicolon ends the constant list; it is required because members follow.
     */
    ;

    /**
     * The getter makes a new lambda on each access, and each call builds a new MenuActionImpl and
     * MenuIcon; for example Reply with a context gives type Reply, the TPIcons.reply icon and the
     * text of R.string.menu_reply in that context's locale.
     */
    val menuActionProvider: (Context) -> MenuAction
        get() = { context -> MenuActionImpl(this, MenuIcon(iconWithColor()), context.getString(titleId)) }
}
