/*
 * The app's icons: each names a glyph of the Entypo icon font, most with the color of the menu
 * function they belong to (FuncColor), read when asked for so a changed color setting shows at
 * once. The *Icon members are bare glyphs for callers that color them themselves; the *Res
 * members are drawable resources.
 */
package com.fennoria.domain

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import com.fennoria.common.CommonResources

/**
 * The bare Icon vals are fixed once, when the object is initialized. Every IconWithColor member is
 * a getter that builds a new object on each read. A caller that keeps one keeps the colour of that
 * moment, so FuncColor changes made later reach only new reads.
 */
object TPIcons {
    /**
     * Bare glyphs with no colour. Several reuse glyphs of the coloured members below, so a glyph
     * alone does not tell which function an icon stands for.
     */
    val blockIcon: Icon = EntypoIcon.BLOCK
    val channelIcon: Icon = EntypoIcon.FLOW_CASCADE
    val checkIcon: Icon = EntypoIcon.CHECK
    val clipIcon: Icon = EntypoIcon.ATTACH
    val colorPickerIcon: Icon = EntypoIcon.COG
    val colorSampleIcon: Icon = EntypoIcon.STOP
    /**
     * Same CHECK glyph as checkIcon; the two differ only in name, so the checked colour sample
     * takes its colour from the caller.
     */
    val colorSampleIconChecked: Icon = EntypoIcon.CHECK
    val hashtagIcon: Icon = EntypoIcon.HASH
    val listIcon: Icon = EntypoIcon.LIST
    val personalIcon: Icon = EntypoIcon.USER
    val subMenuIcon: Icon = EntypoIcon.THREE_DOTS

    /**
     * The relation icons combine glyph and colour. Followed is ADD_USER, following is USER and
     * mutual is USERS, all in FuncColor.view. Not-mutual and is-me fall back to the default
     * colour.
     */
    val accountFollowed: IconWithColor
        get() = IconWithColor(EntypoIcon.ADD_USER, FuncColor.view)
    val accountFollowing: IconWithColor
        get() = IconWithColor(EntypoIcon.USER, FuncColor.view)
    /**
     * Same glyph and colour as accountNotMutualFollow, so the two look alike wherever they are
     * drawn.
     */
    val accountIsMe: IconWithColor
        get() = IconWithColor(EntypoIcon.USER, TPColor.ICON_DEFAULT_COLOR)
    val accountMutualFollow: IconWithColor
        get() = IconWithColor(EntypoIcon.USERS, FuncColor.view)
    /**
     * Takes the delete colour. That colour is shared by warning, spam, invalidPlugin and every
     * delete, block and mute member, so changing that one setting recolours all of them.
     */
    val accountNotAuthorized: IconWithColor
        get() = IconWithColor(EntypoIcon.WARNING, FuncColor.twitterActionDelete)
    val accountNotMutualFollow: IconWithColor
        get() = IconWithColor(EntypoIcon.USER, TPColor.ICON_DEFAULT_COLOR)
    val accounts: IconWithColor
        get() = IconWithColor(EntypoIcon.USERS, TPColor.ICON_DEFAULT_COLOR)
    val achievement: IconWithColor
        get() = IconWithColor(EntypoIcon.STAR, TPColor.ICON_DEFAULT_COLOR)
    /**
     * Same BAG glyph and config colour as cart.
     */
    val adFree: IconWithColor
        get() = IconWithColor(EntypoIcon.BAG, FuncColor.config)
    /**
     * addBookmark and deleteBookmark share the BOOKMARK glyph and differ only in colour:
     * twitterAction to add, twitterActionDelete to remove.
     */
    val addBookmark: IconWithColor
        get() = IconWithColor(EntypoIcon.BOOKMARK, FuncColor.twitterAction)
    val addButton: IconWithColor
        get() = IconWithColor(EntypoIcon.CIRCLED_PLUS, TPColor.ICON_DEFAULT_COLOR)
    /**
     * addFavorite draws STAR, while removeFavorite draws STAR_EMPTY in the delete colour.
     * achievement and review also use STAR, in the default and config colours.
     */
    val addFavorite: IconWithColor
        get() = IconWithColor(EntypoIcon.STAR, FuncColor.twitterAction)
    val addNoteToClip: IconWithColor
        get() = IconWithColor(EntypoIcon.ATTACH, FuncColor.twitterAction)
    val addToHomeTab: IconWithColor
        get() = IconWithColor(EntypoIcon.HOME, FuncColor.config)
    val addToList: IconWithColor
        get() = IconWithColor(EntypoIcon.ADD_TO_LIST, FuncColor.twitterAction)
    val antennasView: IconWithColor
        get() = IconWithColor(EntypoIcon.RSS, FuncColor.view)
    /**
     * FuncColor.twiccaDebug is a val, not a setting. apiHistory, debugInfo, debugMenu, debugText
     * and waterfallChart therefore keep their colour whatever the settings hold.
     */
    val apiHistory: IconWithColor
        get() = IconWithColor(EntypoIcon.LINE_GRAPH, FuncColor.twiccaDebug)
    val app: IconWithColor
        get() = IconWithColor(EntypoIcon.MOBILE, TPColor.ICON_DEFAULT_COLOR)
    /**
     * attach and attached share the ATTACH glyph. Only the colour changes: default before,
     * twitterAction once something is attached.
     */
    val attach: IconWithColor
        get() = IconWithColor(EntypoIcon.ATTACH, TPColor.ICON_DEFAULT_COLOR)
    val attached: IconWithColor
        get() = IconWithColor(EntypoIcon.ATTACH, FuncColor.twitterAction)
    /**
     * authorizeFollowRequest pairs CHECK with twitterAction, while rejectFollowRequest pairs CROSS
     * with the delete colour.
     */
    val authorizeFollowRequest: IconWithColor
        get() = IconWithColor(EntypoIcon.CHECK, FuncColor.twitterAction)
    val autoUpdates: IconWithColor
        get() = IconWithColor(EntypoIcon.HOURGLASS, FuncColor.config)
    val block: IconWithColor
        get() = IconWithColor(EntypoIcon.BLOCK, FuncColor.twitterActionDelete)
    val blueskyUser: IconWithColor
        get() = IconWithColor(EntypoIcon.USER, FuncColor.view)
    val blueskyUserList: IconWithColor
        get() = IconWithColor(EntypoIcon.USERS, FuncColor.view)
    val bsHideReposts: IconWithColor
        get() = IconWithColor(EntypoIcon.LOOP, FuncColor.config)
    /**
     * The threadgate pair: LOCK_OPEN without a threadgate, LOCK with one, both in the default
     * colour.
     */
    val bsPostEmptyThreadgate: IconWithColor
        get() = IconWithColor(EntypoIcon.LOCK_OPEN, TPColor.ICON_DEFAULT_COLOR)
    val bsPostHasThreadgate: IconWithColor
        get() = IconWithColor(EntypoIcon.LOCK, TPColor.ICON_DEFAULT_COLOR)
    /**
     * bsReply, taiReply and reply have the same glyph and colour and are split by service only in
     * name.
     */
    val bsReply: IconWithColor
        get() = IconWithColor(EntypoIcon.REPLY, FuncColor.twitterAction)
    val bsReposted: IconWithColor
        get() = IconWithColor(EntypoIcon.RETWEET, FuncColor.twitterAction)
    val camera: IconWithColor
        get() = IconWithColor(EntypoIcon.CAMERA, FuncColor.view)
    /**
     * cancel, clearButton and none are all CROSS in the default colour. clearButtonTapping swaps
     * in twitterAction and cancelAttach the delete colour.
     */
    val cancel: IconWithColor
        get() = IconWithColor(EntypoIcon.CROSS, TPColor.ICON_DEFAULT_COLOR)
    val cancelAttach: IconWithColor
        get() = IconWithColor(EntypoIcon.CROSS, FuncColor.twitterActionDelete)
    val cart: IconWithColor
        get() = IconWithColor(EntypoIcon.BAG, FuncColor.config)
    val changeAccountAlias: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, FuncColor.config)
    val changeListName: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, FuncColor.config)
    val channelsView: IconWithColor
        get() = IconWithColor(EntypoIcon.FLOW_CASCADE, FuncColor.view)
    /**
     * Used by checkedOrTransparentIcon as the visible mark, so its glyph and the one of
     * transparent must stay the same.
     */
    val checkIconWithDefaultColor: IconWithColor
        get() = IconWithColor(EntypoIcon.CHECK, TPColor.ICON_DEFAULT_COLOR)
    val clearButton: IconWithColor
        get() = IconWithColor(EntypoIcon.CROSS, TPColor.ICON_DEFAULT_COLOR)
    val clearButtonTapping: IconWithColor
        get() = IconWithColor(EntypoIcon.CROSS, FuncColor.twitterAction)
    val clearConfig: IconWithColor
        get() = IconWithColor(EntypoIcon.ERASE, FuncColor.twitterActionDelete)
    val clipsView: IconWithColor
        get() = IconWithColor(EntypoIcon.ATTACH, FuncColor.view)
    /**
     * This member and the FuncColor field it reads share the name config but are different things:
     * one is an icon, the other a colour.
     */
    val config: IconWithColor
        get() = IconWithColor(EntypoIcon.COG, FuncColor.config)
    val conversation: IconWithColor
        get() = IconWithColor(EntypoIcon.CHAT, FuncColor.view)
    val copy: IconWithColor
        get() = IconWithColor(EntypoIcon.DOC, FuncColor.share)
    val createClip: IconWithColor
        get() = IconWithColor(EntypoIcon.CIRCLED_PLUS, FuncColor.twitterAction)
    val debugInfo: IconWithColor
        get() = IconWithColor(EntypoIcon.INFO, FuncColor.twiccaDebug)
    val debugMenu: IconWithColor
        get() = IconWithColor(EntypoIcon.TOOLS, FuncColor.twiccaDebug)
    val debugText: IconWithColor
        get() = IconWithColor(EntypoIcon.DOC, FuncColor.twiccaDebug)
    val delete: IconWithColor
        get() = IconWithColor(EntypoIcon.TRASH, FuncColor.twitterActionDelete)
    val deleteAccount: IconWithColor
        get() = IconWithColor(EntypoIcon.TRASH, FuncColor.twitterActionDelete)
    /**
     * Uses PENCIL in the delete colour, unlike the other pencils. Those use twitterAction for
     * writing and editing posts, config for settings edits, and the default colour for the
     * editedTweet mark.
     */
    val deleteAndRedraft: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, FuncColor.twitterActionDelete)
    val deleteBookmark: IconWithColor
        get() = IconWithColor(EntypoIcon.BOOKMARK, FuncColor.twitterActionDelete)
    val deleteMuteData: IconWithColor
        get() = IconWithColor(EntypoIcon.TRASH, FuncColor.twitterActionDelete)
    val deleteRetweet: IconWithColor
        get() = IconWithColor(EntypoIcon.RETWEET, FuncColor.twitterActionDelete)
    val dm: IconWithColor
        get() = IconWithColor(EntypoIcon.MAIL, FuncColor.twitterAction)
    val doubleQuote: IconWithColor
        get() = IconWithColor(EntypoIcon.QUOTE, TPColor.ICON_DEFAULT_COLOR)
    val download: IconWithColor
        get() = IconWithColor(EntypoIcon.DOWNLOAD, FuncColor.share)
    val draft: IconWithColor
        get() = IconWithColor(EntypoIcon.NOTE, TPColor.ICON_DEFAULT_COLOR)
    val edit: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, FuncColor.twitterAction)
    val editColorLabel: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, FuncColor.config)
    val editList: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, FuncColor.config)
    val editMuteData: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, FuncColor.config)
    val editPictureOrVideo: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, FuncColor.config)
    val editToot: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, FuncColor.twitterAction)
    val editedTweet: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, TPColor.ICON_DEFAULT_COLOR)
    val editあいことば: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, FuncColor.config)
    val excludeReplies: IconWithColor
        get() = IconWithColor(EntypoIcon.REPLY, FuncColor.config)
    val fanbox: IconWithColor
        get() = IconWithColor(EntypoIcon.HEART, FuncColor.config)
    val filter: IconWithColor
        get() = IconWithColor(EntypoIcon.FLOW_CASCADE, FuncColor.config)
    val folder: IconWithColor
        get() = IconWithColor(EntypoIcon.FOLDER, TPColor.ICON_DEFAULT_COLOR)
    /**
     * The follow actions (followAndSubscribeOfFedibird, followOnMastodon, followOnTwitter,
     * followRequest) are all ADD_USER in twitterAction. followed uses the same glyph in
     * FuncColor.view to show a state rather than an action.
     */
    val followAndSubscribeOfFedibird: IconWithColor
        get() = IconWithColor(EntypoIcon.ADD_USER, FuncColor.twitterAction)
    val followOnMastodon: IconWithColor
        get() = IconWithColor(EntypoIcon.ADD_USER, FuncColor.twitterAction)
    val followOnTwitter: IconWithColor
        get() = IconWithColor(EntypoIcon.ADD_USER, FuncColor.twitterAction)
    val followRequest: IconWithColor
        get() = IconWithColor(EntypoIcon.ADD_USER, FuncColor.twitterAction)
    val followed: IconWithColor
        get() = IconWithColor(EntypoIcon.ADD_USER, FuncColor.view)
    val following: IconWithColor
        get() = IconWithColor(EntypoIcon.USER, FuncColor.view)
    /**
     * FLOW_CASCADE serves followingChannel in twitterAction, channelsView in FuncColor.view and
     * filter in the config colour, as well as the bare channelIcon.
     */
    val followingChannel: IconWithColor
        get() = IconWithColor(EntypoIcon.FLOW_CASCADE, FuncColor.twitterAction)
    val fontSize: IconWithColor
        get() = IconWithColor(EntypoIcon.KEYBOARD, FuncColor.config)
    /**
     * forceReload and reload share REFRESH. forceReload takes the delete colour, reload
     * FuncColor.view.
     */
    val forceReload: IconWithColor
        get() = IconWithColor(EntypoIcon.REFRESH, FuncColor.twitterActionDelete)
    val hashtag: IconWithColor
        get() = IconWithColor(EntypoIcon.HASH, FuncColor.view)
    val hashtagLiveTweet: IconWithColor
        get() = IconWithColor(EntypoIcon.HASH, FuncColor.twitterAction)
    /**
     * LOCK in the default colour is shared with protected and bsPostHasThreadgate; oauth2 draws it
     * in the config colour.
     */
    val hiddenList: IconWithColor
        get() = IconWithColor(EntypoIcon.LOCK, TPColor.ICON_DEFAULT_COLOR)
    val homeTab: IconWithColor
        get() = IconWithColor(EntypoIcon.HOME, TPColor.ICON_DEFAULT_COLOR)
    val importDesign: IconWithColor
        get() = IconWithColor(EntypoIcon.DOWNLOAD, FuncColor.config)
    /**
     * INFO in FuncColor.view is shared with property; debugInfo draws the same glyph in the fixed
     * debug colour.
     */
    val instanceInfo: IconWithColor
        get() = IconWithColor(EntypoIcon.INFO, FuncColor.view)
    val invalidPlugin: IconWithColor
        get() = IconWithColor(EntypoIcon.WARNING, FuncColor.twitterActionDelete)
    val linkToAnotherTweet: IconWithColor
        get() = IconWithColor(EntypoIcon.LINK, FuncColor.twitterAction)
    val listsConfig: IconWithColor
        get() = IconWithColor(EntypoIcon.NUMBERED_LIST, FuncColor.config)
    val listsView: IconWithColor
        get() = IconWithColor(EntypoIcon.NUMBERED_LIST, FuncColor.view)
    /**
     * loadFromContinued draws DOWN and loadFromLatest UP, both in FuncColor.view. These are the
     * same glyphs and colour as scrollToBottom and scrollToTop.
     */
    val loadFromContinued: IconWithColor
        get() = IconWithColor(EntypoIcon.DOWN, FuncColor.view)
    val loadFromLatest: IconWithColor
        get() = IconWithColor(EntypoIcon.UP, FuncColor.view)
    val login: IconWithColor
        get() = IconWithColor(EntypoIcon.LOGIN, FuncColor.config)
    val maximizeButton: IconWithColor
        get() = IconWithColor(EntypoIcon.RESIZE_FULL, TPColor.ICON_DEFAULT_COLOR)
    val mediaAltText: IconWithColor
        get() = IconWithColor(EntypoIcon.DOC, FuncColor.view)
    /**
     * minimizeButton uses DOWN while maximizeButton uses RESIZE_FULL, both in the default colour.
     */
    val minimizeButton: IconWithColor
        get() = IconWithColor(EntypoIcon.DOWN, TPColor.ICON_DEFAULT_COLOR)
    val moderation: IconWithColor
        get() = IconWithColor(EntypoIcon.FLAG, FuncColor.twitterActionDelete)
    /**
     * The button moves take the config colour, while moveMediaToLeft and moveMediaToRight use the
     * same LEFT and RIGHT glyphs in the default colour.
     */
    val moveButtonToLeft: IconWithColor
        get() = IconWithColor(EntypoIcon.LEFT, FuncColor.config)
    val moveButtonToRight: IconWithColor
        get() = IconWithColor(EntypoIcon.RIGHT, FuncColor.config)
    val moveMediaToLeft: IconWithColor
        get() = IconWithColor(EntypoIcon.LEFT, TPColor.ICON_DEFAULT_COLOR)
    val moveMediaToRight: IconWithColor
        get() = IconWithColor(EntypoIcon.RIGHT, TPColor.ICON_DEFAULT_COLOR)
    val moveToDown: IconWithColor
        get() = IconWithColor(EntypoIcon.DOWN, FuncColor.config)
    val moveToUp: IconWithColor
        get() = IconWithColor(EntypoIcon.UP, FuncColor.config)
    /**
     * Every mute member is MUTE in the delete colour; they differ only in name.
     */
    val mute: IconWithColor
        get() = IconWithColor(EntypoIcon.MUTE, FuncColor.twitterActionDelete)
    val muteApp: IconWithColor
        get() = IconWithColor(EntypoIcon.MUTE, FuncColor.twitterActionDelete)
    val muteChat: IconWithColor
        get() = IconWithColor(EntypoIcon.MUTE, FuncColor.twitterActionDelete)
    val muteHashtag: IconWithColor
        get() = IconWithColor(EntypoIcon.MUTE, FuncColor.twitterActionDelete)
    val muteUser: IconWithColor
        get() = IconWithColor(EntypoIcon.MUTE, FuncColor.twitterActionDelete)
    val muteWord: IconWithColor
        get() = IconWithColor(EntypoIcon.MUTE, FuncColor.twitterActionDelete)
    val mutualFollow: IconWithColor
        get() = IconWithColor(EntypoIcon.USERS, FuncColor.view)
    val newTweet: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, FuncColor.twitterAction)
    val none: IconWithColor
        get() = IconWithColor(EntypoIcon.CROSS, TPColor.ICON_DEFAULT_COLOR)
    /**
     * notRetaiitsued and retaiitsued share RETWEET. The default colour marks the not-done state
     * and twitterAction the done one, the same pattern as attach and attached.
     */
    val notRetaiitsued: IconWithColor
        get() = IconWithColor(EntypoIcon.RETWEET, TPColor.ICON_DEFAULT_COLOR)
    val notification: IconWithColor
        get() = IconWithColor(EntypoIcon.BELL, FuncColor.view)
    val oauth2: IconWithColor
        get() = IconWithColor(EntypoIcon.LOCK, FuncColor.config)
    val openByOtherAccount: IconWithColor
        get() = IconWithColor(EntypoIcon.USERS, FuncColor.twitterAction)
    val picture: IconWithColor
        get() = IconWithColor(EntypoIcon.PICTURE, FuncColor.view)
    val pin: IconWithColor
        get() = IconWithColor(EntypoIcon.PIN, FuncColor.twitterAction)
    val pinToot: IconWithColor
        get() = IconWithColor(EntypoIcon.PIN, FuncColor.twitterAction)
    /**
     * pinned and unpinned are identical (PIN, default colour). pinnedTweet uses FuncColor.view,
     * pin and pinToot twitterAction, and unpinToot the delete colour.
     */
    val pinned: IconWithColor
        get() = IconWithColor(EntypoIcon.PIN, TPColor.ICON_DEFAULT_COLOR)
    val pinnedTweet: IconWithColor
        get() = IconWithColor(EntypoIcon.PIN, FuncColor.view)
    val polls: IconWithColor
        get() = IconWithColor(EntypoIcon.LINE_GRAPH, FuncColor.view)
    val prTweet: IconWithColor
        get() = IconWithColor(EntypoIcon.FLAG, TPColor.ICON_DEFAULT_COLOR)
    val previewImage: IconWithColor
        get() = IconWithColor(EntypoIcon.PICTURE, FuncColor.view)
    val previewLayout: IconWithColor
        get() = IconWithColor(EntypoIcon.LAYOUT, FuncColor.config)
    val previewLayoutOfficialAppNew: IconWithColor
        get() = IconWithColor(EntypoIcon.LAYOUT, FuncColor.config)
    val previewLayoutOfficialAppOld: IconWithColor
        get() = IconWithColor(EntypoIcon.LAYOUT, FuncColor.config)
    val previewVideo: IconWithColor
        get() = IconWithColor(EntypoIcon.VIDEO, FuncColor.view)
    val profile: IconWithColor
        get() = IconWithColor(EntypoIcon.USER, FuncColor.view)
    val profileEdit: IconWithColor
        get() = IconWithColor(EntypoIcon.PENCIL, FuncColor.config)
    val property: IconWithColor
        get() = IconWithColor(EntypoIcon.INFO, FuncColor.view)
    /**
     * `protected` is a Kotlin modifier keyword and `switch` a Java one. Java callers read them
     * through getProtected() and getSwitch().
     */
    val `protected`: IconWithColor
        get() = IconWithColor(EntypoIcon.LOCK, TPColor.ICON_DEFAULT_COLOR)
    val publicList: IconWithColor
        get() = IconWithColor(EntypoIcon.LIST, FuncColor.view)
    val quote: IconWithColor
        get() = IconWithColor(EntypoIcon.QUOTE, FuncColor.twitterAction)
    val reference: IconWithColor
        get() = IconWithColor(EntypoIcon.LINK, FuncColor.view)
    val rejectFollowRequest: IconWithColor
        get() = IconWithColor(EntypoIcon.CROSS, FuncColor.twitterActionDelete)
    val reload: IconWithColor
        get() = IconWithColor(EntypoIcon.REFRESH, FuncColor.view)
    val removeFavorite: IconWithColor
        get() = IconWithColor(EntypoIcon.STAR_EMPTY, FuncColor.twitterActionDelete)
    val removeNoteFromClip: IconWithColor
        get() = IconWithColor(EntypoIcon.ATTACH, FuncColor.twitterActionDelete)
    val reorderButton: IconWithColor
        get() = IconWithColor(EntypoIcon.SWITCH, FuncColor.config)
    val reply: IconWithColor
        get() = IconWithColor(EntypoIcon.REPLY, FuncColor.twitterAction)
    val replyQuoteTweet: IconWithColor
        get() = IconWithColor(EntypoIcon.REPLY, FuncColor.twitterAction)
    val replyTab: IconWithColor
        get() = IconWithColor(EntypoIcon.REPLY, TPColor.ICON_DEFAULT_COLOR)
    val reset: IconWithColor
        get() = IconWithColor(EntypoIcon.CCW, FuncColor.config)
    val retaiitsued: IconWithColor
        get() = IconWithColor(EntypoIcon.RETWEET, FuncColor.twitterAction)
    val retweet: IconWithColor
        get() = IconWithColor(EntypoIcon.RETWEET, FuncColor.twitterAction)
    val review: IconWithColor
        get() = IconWithColor(EntypoIcon.STAR, FuncColor.config)
    /**
     * CCW also serves reset and undoButton, in the config and default colours.
     */
    val rotateToLeft: IconWithColor
        get() = IconWithColor(EntypoIcon.CCW, FuncColor.view)
    val rotateToRight: IconWithColor
        get() = IconWithColor(EntypoIcon.LOOP, FuncColor.view)
    val screenNameSelectButton: IconWithColor
        get() = IconWithColor(EntypoIcon.CHEVRON_SMALL_DOWN, TPColor.ICON_DEFAULT_COLOR)
    val scrollToBottom: IconWithColor
        get() = IconWithColor(EntypoIcon.DOWN, FuncColor.view)
    val scrollToTop: IconWithColor
        get() = IconWithColor(EntypoIcon.UP, FuncColor.view)
    /**
     * search uses SEARCH in FuncColor.view and searchConfig the same glyph in the config colour.
     * The hashtag searches use HASH, in view for looking and twitterAction for posting.
     */
    val search: IconWithColor
        get() = IconWithColor(EntypoIcon.SEARCH, FuncColor.view)
    val searchAroundTweets: IconWithColor
        get() = IconWithColor(EntypoIcon.CLOCK, FuncColor.view)
    val searchConfig: IconWithColor
        get() = IconWithColor(EntypoIcon.SEARCH, FuncColor.config)
    val searchHashtag: IconWithColor
        get() = IconWithColor(EntypoIcon.HASH, FuncColor.view)
    /**
     * Takes the share colour, like copy, download and the share members, not the action colour.
     */
    val selectMultipleTweets: IconWithColor
        get() = IconWithColor(EntypoIcon.CHECK, FuncColor.share)
    val sendButton: IconWithColor
        get() = IconWithColor(EntypoIcon.RIGHT_THIN, FuncColor.twitterAction)
    val server: IconWithColor
        get() = IconWithColor(EntypoIcon.DATABASE, FuncColor.view)
    val setColorLabel: IconWithColor
        get() = IconWithColor(EntypoIcon.LAYOUT, FuncColor.config)
    val shareWithBrowser: IconWithColor
        get() = IconWithColor(EntypoIcon.GLOBE, FuncColor.share)
    val shareWithOtherApps: IconWithColor
        get() = IconWithColor(EntypoIcon.SHARE, FuncColor.share)
    val spam: IconWithColor
        get() = IconWithColor(EntypoIcon.WARNING, FuncColor.twitterActionDelete)
    val `switch`: IconWithColor
        get() = IconWithColor(EntypoIcon.SWITCH, TPColor.ICON_DEFAULT_COLOR)
    /**
     * The Taittsuu like pair differs in both glyph and colour: HEART in twitterAction when liked,
     * HEART_EMPTY in the default colour when not.
     */
    val taiLiked: IconWithColor
        get() = IconWithColor(EntypoIcon.HEART, FuncColor.twitterAction)
    val taiNotLiked: IconWithColor
        get() = IconWithColor(EntypoIcon.HEART_EMPTY, TPColor.ICON_DEFAULT_COLOR)
    val taiReply: IconWithColor
        get() = IconWithColor(EntypoIcon.REPLY, FuncColor.twitterAction)
    /**
     * Keeps the CHECK glyph of checkIconWithDefaultColor so the invisible mark takes the same
     * room. Changing either glyph alone undoes the alignment that checkedOrTransparentIcon depends
     * on.
     */
    val transparent: IconWithColor
        get() = IconWithColor(EntypoIcon.CHECK, TPColor.COLOR_TRANSPARENT)
    /**
     * LINE_GRAPH in FuncColor.view is shared with tweetActivity and polls. apiHistory and
     * waterfallChart draw it in the debug colour.
     */
    val trend: IconWithColor
        get() = IconWithColor(EntypoIcon.LINE_GRAPH, FuncColor.view)
    val tweetActivity: IconWithColor
        get() = IconWithColor(EntypoIcon.LINE_GRAPH, FuncColor.view)
    val tweetByHashtag: IconWithColor
        get() = IconWithColor(EntypoIcon.HASH, FuncColor.twitterAction)
    val twiccaPlugin: IconWithColor
        get() = IconWithColor(EntypoIcon.FLASH, TPColor.ICON_DEFAULT_COLOR)
    /**
     * CHAT in the default colour; conversation draws the same glyph in FuncColor.view.
     */
    val twitter: IconWithColor
        get() = IconWithColor(EntypoIcon.CHAT, TPColor.ICON_DEFAULT_COLOR)
    val undoButton: IconWithColor
        get() = IconWithColor(EntypoIcon.CCW, TPColor.ICON_DEFAULT_COLOR)
    val unfollowOnMastodon: IconWithColor
        get() = IconWithColor(EntypoIcon.CROSS, FuncColor.twitterActionDelete)
    val unfollowOnTwitter: IconWithColor
        get() = IconWithColor(EntypoIcon.CROSS, FuncColor.twitterActionDelete)
    val unknownIcon: IconWithColor
        get() = IconWithColor(EntypoIcon.HELP, TPColor.ICON_DEFAULT_COLOR)
    val unofficialRetweet: IconWithColor
        get() = IconWithColor(EntypoIcon.QUOTE, FuncColor.twitterAction)
    val unpinToot: IconWithColor
        get() = IconWithColor(EntypoIcon.PIN, FuncColor.twitterActionDelete)
    val unpinned: IconWithColor
        get() = IconWithColor(EntypoIcon.PIN, TPColor.ICON_DEFAULT_COLOR)
    val user: IconWithColor
        get() = IconWithColor(EntypoIcon.USER, TPColor.ICON_DEFAULT_COLOR)
    val users: IconWithColor
        get() = IconWithColor(EntypoIcon.USERS, FuncColor.view)
    /**
     * FLASH in the config colour; twiccaPlugin uses the same glyph in the default colour.
     */
    val v2TweetPostMode: IconWithColor
        get() = IconWithColor(EntypoIcon.FLASH, FuncColor.config)
    val video: IconWithColor
        get() = IconWithColor(EntypoIcon.VIDEO, FuncColor.view)
    /**
     * The three video marks are identical (PLAY, default colour), so the icon itself does not show
     * the kind of video.
     */
    val videoMarkGif: IconWithColor
        get() = IconWithColor(EntypoIcon.PLAY, TPColor.ICON_DEFAULT_COLOR)
    val videoMarkNormal: IconWithColor
        get() = IconWithColor(EntypoIcon.PLAY, TPColor.ICON_DEFAULT_COLOR)
    val videoMarkYoutube: IconWithColor
        get() = IconWithColor(EntypoIcon.PLAY, TPColor.ICON_DEFAULT_COLOR)
    val viewQuoteTweet: IconWithColor
        get() = IconWithColor(EntypoIcon.QUOTE, FuncColor.view)
    val viewRetweet: IconWithColor
        get() = IconWithColor(EntypoIcon.RETWEET, FuncColor.view)
    val viewUrl: IconWithColor
        get() = IconWithColor(EntypoIcon.BROWSER, FuncColor.view)
    /**
     * Same WARNING glyph and delete colour as spam, invalidPlugin and accountNotAuthorized.
     */
    val warning: IconWithColor
        get() = IconWithColor(EntypoIcon.WARNING, FuncColor.twitterActionDelete)
    val waterfallChart: IconWithColor
        get() = IconWithColor(EntypoIcon.LINE_GRAPH, FuncColor.twiccaDebug)

    /**
     * A check mark where selected, else an invisible one of the same size, so menu rows line up.
     */
    fun checkedOrTransparentIcon(checked: Boolean): IconWithColor {
        // Both branches go through getters, so each call gets a new object. Neither colour comes
        // from FuncColor, so the settings never change this mark.
        return if (checked) checkIconWithDefaultColor else transparent
    }

    /**
     * The getter is renamed because its default JVM name, getEmojiReactionDrawableRes(), would
     * clash with the function below. Java callers use that function, Kotlin callers the property.
     */
    @get:JvmName("emojiReactionDrawableResValue")
    val emojiReactionDrawableRes: Int
        get() = DomainResources.drawable.baseline_emoji_emotions_24

    fun getEmojiReactionDrawableRes(): Int = emojiReactionDrawableRes

    /**
     * Not renamed, since no function shares its getter's JVM name,
     * getAddEmojiReactionDrawableRes().
     */
    val addEmojiReactionDrawableRes: Int
        get() = DomainResources.drawable.baseline_add_24

    /**
     * The overflow dots of the main toolbar, dark on light themes and light on dark ones.
     */
    val mainToolbarDotsIconResId: Int
        get() = if (Theme.currentTheme.isLightTheme) {
            // Theme.currentTheme is read on every access, so the result follows the theme current
            // at that moment. A caller that stores the id keeps the old one after a theme change.
            CommonResources.drawable.ic_menu_moreoverflow_normal_holo_light
        } else {
            CommonResources.drawable.ic_menu_moreoverflow_normal_holo_dark
        }

    /**
     * Always the dark variant, whatever the theme, unlike mainToolbarDotsIconResId.
     */
    val accountSubMenuResId: Int
        get() = CommonResources.drawable.ic_menu_moreoverflow_normal_holo_dark
}
