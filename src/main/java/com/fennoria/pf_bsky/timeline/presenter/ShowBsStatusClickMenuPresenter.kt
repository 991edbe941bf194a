/*
 * Builds and shows the tap menu for a Bluesky feed post. The menu has a header with the author's
 * handle and avatar, followed by action items whose presence, labels and right-hand icons depend
 * on ownership, viewer state, engagement counts and how many Bluesky accounts exist. showClickMenu
 * adds items to one IconAlertDialogBuilder in display order and hands user, link/media and hashtag
 * items to BsClickMenuDelegate. It then feeds the header view to the shortcut-button presenter,
 * creates and shows the dialog, and registers it with the fragment through setCurrentDialog. Most
 * callbacks create a fresh presenter bound to the fragment only when tapped.
 */
package com.fennoria.pf_bsky.timeline.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import coil.transform.CircleCropTransformation

import com.fennoria.core.domain.MenuActionType
import com.fennoria.core.domain.addMenuByAction
import com.fennoria.core_bsky.getHandleWithoutDefaultDomain
import com.fennoria.core_bsky.getLikedByMe
import com.fennoria.core_bsky.getRepostedByMe
import com.fennoria.core_bsky.toUserWrap
import com.fennoria.core_bsky.getUrl
import com.fennoria.core_bsky.presenter.LaunchBsMainActivityPresenter
import com.fennoria.core_bsky.presenter.OpenBlueskyOfficialAppPresenter
import com.fennoria.domain.IconSize
import com.fennoria.domain.ServiceType
import com.fennoria.domain.TPIcons
import com.fennoria.domain_bsky.isPinned
import com.fennoria.domain_bsky.isRepost
import com.fennoria.icon_api.IconAlertDialog
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_bsky.timeline.BsTimelineFragment
import com.fennoria.pf_bsky.timeline.util.ThreadGateUtil
import com.fennoria.pf_core.SharePatternSelector
import com.fennoria.public_resource.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SSUtil
import com.fennoria.shared_core.util.addColorLabelItem

import jp.quasatro.util.SplitTimeLogger

import work.socialhub.kbsky.model.app.bsky.actor.ActorDefsProfileViewBasic
import work.socialhub.kbsky.model.app.bsky.feed.FeedDefsFeedViewPost
import work.socialhub.kbsky.model.app.bsky.feed.FeedPost

class ShowBsStatusClickMenuPresenter(
    private val f: BsTimelineFragment
) {

    private val logger = f.logger
    /**
     * Assigned only at the end of showClickMenu and replaced on every call, so reading it before
     * the first menu is shown throws UninitializedPropertyAccessException.
     */
    private lateinit var mDialog: IconAlertDialog
    /**
     * Reused across menus; each showClickMenu call overwrites its rendering data before setting up
     * the buttons.
     */
    private val mBottomShortcutButtonPresenter = FeedClickMenuBottomShortcutButtonPresenter(f)

    private fun addSearchAroundPostsMenu(
        builder: IconAlertDialogBuilder,
        post: FeedDefsFeedViewPost,
    ) {
        val presenter = SearchAroundPostsPresenter(f)
        // The target's users decide the menu shape: exactly one user gives a plain item, while any
        // other count, zero included, gives the two-icon form.
        val target = presenter.gatherAroundSearchTarget(post)
        val title = SSUtil.replaceToBlueskyStyle(f.requireContext(), f.getString(R.string.menu_search_around_tweets))
        if (target.users.size == 1) {
            // 関係ユーザーが1人の場合
            builder.addMenu(MenuIcon(TPIcons.searchAroundTweets), title) {
                presenter.startSearch(target)
            }
        } else {
            // 関係ユーザーが複数の場合は
            //  左: 全ユーザーで検索
            //  右: ユーザー選択で検索
            builder.addMenu(MenuIcon(TPIcons.searchAroundTweets), title) {
                presenter.startSearch(target)
                f.safeCloseCurrentDialog()
            }.setRightIcon(TPIcons.listIcon) {
                presenter.selectSearchAroundPostsUser(target.users, target.statuses)
                f.safeCloseCurrentDialog()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun prepareTitleArea(basic: ActorDefsProfileViewBasic?, view: View) {
        // With no author the header is left as the layout defines it and only a warning is logged.
        if (basic == null) {
            logger.ww("author is null")
            return
        }

        // The non-null assertion throws if the inflated layout lacks this id.
        val titleTextView: TextView = view.findViewById<TextView>(com.fennoria.core.R.id.title)!!
        val sb = SpannableStringBuilder()
        sb.append("@" + basic.getHandleWithoutDefaultDomain())
        titleTextView.text = sb
        // One listener is shared by the handle text and the avatar, so tapping either part of the
        // header closes the dialog.
        val onClickListener = View.OnClickListener { f.safeCloseCurrentDialog() }
        titleTextView.setOnClickListener(onClickListener)

        // ユーザーアイコン
        val userIconImageView: ImageView = view.findViewById<ImageView>(com.fennoria.core.R.id.userIcon)!!
        userIconImageView.setOnClickListener(onClickListener)
        userIconImageView.isFocusable = false

        val url = basic.avatar
        val imageLoader = Coil.imageLoader(userIconImageView.context)
        val request = ImageRequest.Builder(userIconImageView.context)
            .data(url)
            .target(userIconImageView)
        // The 48-unit icon size is converted to pixels and used for both width and height, so the
        // request asks for a square image.
        val size = IconSize(48).toPixel(f.requireContext())
        request.size(size, size)
        request.scale(Scale.FIT)
        if (TPConfig.useRoundedThumbnail.value) {
            // Circle cropping is applied only when the rounded-thumbnail setting is on; otherwise
            // the avatar keeps its original shape.
            request.transformations(CircleCropTransformation())
        }
        // Loading runs asynchronously, so the avatar may appear after the dialog is already on
        // screen.
        imageLoader.enqueue(request.build())
    }

    /**
     * ステータスタップ時のクリックメニュー表示
     */
    fun showClickMenu(status: FeedDefsFeedViewPost) {
        logger.dd {
            "[${status.post.cid}]"
        }

        // A detached fragment has no activity, and in that case no menu is built.
        val activity = f.activity ?: return // アクティビティが無ければ終了

        val splitTimeLogger = SplitTimeLogger()

        val builder = activity.createIconAlertDialogBuilderFromIconProvider()

        splitTimeLogger.add("before inflate")
        // ヘッダビューのレイアウトを設定
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null parent because the view becomes the dialog's custom view later,
        // through setView.
        val view = inflater.inflate(com.fennoria.core.R.layout.dialog_timeline_click_menu, null)
        splitTimeLogger.add("inflated")

        // ヘッダビューに情報を設定

        // author
        val author = status.post.author
        prepareTitleArea(author, view)

        // Account Count
        val accountCount = f.accountRepository.getAccountCount(ServiceType.Bluesky)

        // Own Post
        val postAuthor = status.post.author
        // The post counts as the user's own when the author's DID equals the tab account's id;
        // this flag controls the pin and delete items.
        val isOwnPost = (postAuthor?.did == f.tabAccountId.rawValue)

        // Viewer
        val viewer = status.post.viewer

        // PIN
        if (isOwnPost && !status.isRepost() && status.reply == null) {
            // The post counts as pinned when either source says so; a null viewer is treated as
            // not pinned.
            if (!status.isPinned() && viewer?.pinned != true) {
                builder.addMenu(MenuIcon(TPIcons.pinToot), R.string.menu_pin_post) {
                    val pinPresenter = BsPinPresenter(f)
                    pinPresenter.pinPost(status)
                }
            } else {
                builder.addMenu(MenuIcon(TPIcons.unpinToot), R.string.menu_unpin_post) {
                    // PIN解除
                    val pinPresenter = BsPinPresenter(f)
                    pinPresenter.unpinPost(status)
                }
            }
        }

        // Threadgate
        status.post.threadgate?.let { threadgate ->
            val s = ThreadGateUtil().toRestrictionMessage(
                threadgate,
                "@${author?.getHandleWithoutDefaultDomain()}",
                activity
            )
            // The restriction text is shown as a plain line whose callback does nothing.
            builder.addMenu(MenuIcon(TPIcons.transparent), s) { }
        }

        // 返信
        builder.addMenuByAction(MenuActionType.Reply) {
            ShowBsReplyActivityPresenter(f).showReplyActivityWithThreadgateCheck(status)
        }
        splitTimeLogger.add("after addReplyMenu")

        // リポスト or 削除
        val isRepostedByMe = status.post.getRepostedByMe()
        // The action is chosen once, from the repost state at build time, and the callback reuses
        // the same captured flag.
        builder.addMenuByAction(
            if (isRepostedByMe) MenuActionType.DeleteRepost else MenuActionType.Repost,
        ) {
            if (isRepostedByMe) {
                BsRepostPresenter(f).removeRepostWithConfirmDialogIfNeeded(status)
                f.safeCloseCurrentDialog()
            } else {
                BsRepostPresenter(f).repostWithConfirmDialogIfNeeded(status)
                f.safeCloseCurrentDialog()
            }
        }.apply {
            // The account-list icon appears only when at least two Bluesky accounts exist, so a
            // repost can be made from another account.
            if (accountCount >= 2) {
                // addMenuByAction returns IconItem
                setRightIcon(TPIcons.listIcon) {
                    BsRepostPresenter(f).showAccountListAndRepost(status)
                    f.safeCloseCurrentDialog()
                }
            }
        }

        // QUOTE
        if (viewer?.embeddingDisabled == true) {
            // QUOTE禁止
            builder.addMenuByAction(MenuActionType.QuoteDisabled) {
                // Do nothing
            }
        } else {
            // This branch runs when embeddingDisabled is false or the viewer is null, so missing
            // viewer data still allows quoting.
            builder.addMenuByAction(MenuActionType.Quote) {
                BsQuoteStatusPresenter(f).startQuote(status)
                f.safeCloseCurrentDialog()
            }
        }

        // いいね or 削除
        val isLiked = status.post.getLikedByMe()
        // This follows the repost pattern: the like or unlike action is fixed from the state
        // captured when the menu opened.
        builder.addMenuByAction(if (isLiked) {
            MenuActionType.BsRemoveLike
        } else {
            MenuActionType.BsLike
        }) {
            if (isLiked) {
                BsLikePresenter(f).removeLikeWithConfirmDialogIfNeeded(status)
                f.safeCloseCurrentDialog()
            } else {
                BsLikePresenter(f).likeWithConfirmDialogIfNeeded(status)
                f.safeCloseCurrentDialog()
            }
        }.apply {
            // With two or more accounts, the right icon lets the user like the post from a chosen
            // account.
            if (accountCount >= 2) {
                setRightIcon(TPIcons.listIcon) {
                    BsLikePresenter(f).showAccountListAndFavorite(status)
                    f.safeCloseCurrentDialog()
                }
            }
        }

        // 会話を表示
        "${status.post.replyCount?.takeIf { it >= 1 }?.let { "($it)" }.orEmpty()}".let { subTitle ->
            builder.addMenuByAction(MenuActionType.ShowConversation, subTitle) {
                // Throws if fennoRiaActivity is null at tap time.
                LaunchBsMainActivityPresenter(
                    f.fennoRiaActivity!!,
                    f.tabAccountIdWIN
                ).showConversation(status.post)
            }
        }

        // XXXについて検索
        addSearchAroundPostsMenu(builder, status)

        // リポストユーザー一覧
        status.post.repostCount?.takeIf { it >= 1 }?.let { "($it)" }?.let { subTitle ->
            builder.addMenuByAction(MenuActionType.ShowRepostedUsers, subTitle) {
                // Unlike the conversation item, which always appears and gets an empty subtitle
                // with no replies, this item exists only when repostCount is at least 1; for
                // example, 3 gives "(3)", while null or 0 drops the item.
                ShowBsRepostUsersPresenter(f).showRepostUsers(status)
            }
        }

        // 引用
        status.post.quoteCount?.takeIf { it >= 1 }?.let { "($it)" }?.let { subTitle ->
            builder.addMenuByAction(MenuActionType.ShowQuotedPosts, subTitle) {
                // This has the same tap-time non-null assertion on the activity as the
                // conversation item.
                LaunchBsMainActivityPresenter(
                    f.fennoRiaActivity!!,
                    f.tabAccountIdWIN
                ).showQuotedPosts(status.post)
            }
        }

        // いいねユーザー一覧
        status.post.likeCount?.takeIf { it >= 1 }?.let { "($it)" }?.let { subTitle ->
            builder.addMenuByAction(MenuActionType.ShowLikedUsers, subTitle) {
                // The item is shown only when likeCount is at least 1, and its subtitle works like
                // the one for reposts.
                ShowBsLikedUsersPresenter(f).showLikedUsers(status)
            }
        }

        // 作者・自分メニュー
        splitTimeLogger.add("before addUserItems")
        // The delegate appends its items after the count items, so its sections follow them in the
        // menu.
        val clickMenuDelegate = BsClickMenuDelegate(f, f.viewModel)
        // The author may be null here; it is passed on unchanged.
        clickMenuDelegate.addUserItems(builder, author, status)
        splitTimeLogger.add("after addUserItems")

        // リンク・画像
        clickMenuDelegate.addURLMediaItems(builder, status)

        // ハッシュタグ一覧
        clickMenuDelegate.addHashtagItems(builder, status)

        // Delete
        if (isOwnPost) {
            // Deletion is listed only for the user's own post.
            builder.addMenuByAction(MenuActionType.Delete) {
                BsDeletePostPresenter(f).deletePost(status)
            }
        }

        // ブラウザで開く
        builder.addMenuByAction(MenuActionType.OpenBrowser) {
            val url = status.getUrl()
            // If the activity is gone at tap time, the safe call skips opening the browser.
            f.fennoRiaActivity?.openExternalBrowser(url)
        }

        // Bluesky公式アプリで開く
        builder.addMenuByAction(MenuActionType.OpenBlueskyOfficialApp) {
            OpenBlueskyOfficialAppPresenter(f.requireContext(), f.logger).openBlueskyAppWithConfirm(status.post)
        }

        // 色分け設定
        if (author != null) {
            // The color-label item needs a user to attach the label to, so it is added only when
            // the author is known.
            builder.addColorLabelItem(
                activity,
                f.mainUseCaseProvider,
                f.pagerFragmentViewModel.tabAccountInstanceName,
                author.toUserWrap
            )
        }

        // 共有
        builder.addMenuByAction(MenuActionType.SharePost) {
            ShareBsStatusUseCase(f).share(status)
            f.safeCloseCurrentDialog()
            // Do not use pattern select
        }.setRightIcon(TPIcons.listIcon) {
            // The left tap shares directly, while the right icon first lets the user pick a share
            // pattern and then shares.
            SharePatternSelector(f).show {
                ShareBsStatusUseCase(f).share(status)
            }
        }

        // 本文コピー
        builder.addMenuByAction(MenuActionType.CopyContent) {
            BsSelectCopyContentPresenter(f).selectCopyContent(status, author)
        }

        // 本文翻訳
        if (status.post.record is FeedPost) {
            // Translation is offered only when the post record is a FeedPost, since other record
            // types have no post text to pass along.
            builder.addMenuByAction(MenuActionType.TranslatePost) {
                BsTranslationPresenter(f).translateStatusWithConfirm(status)
            }
        }

        // The header inflated earlier becomes the dialog's custom view, now that its title and
        // avatar have been filled in.
        builder.setView(view)
        splitTimeLogger.add("after setAdapter")

        // 一部メニューのショートカットボタン
        mBottomShortcutButtonPresenter.setRenderingData(FeedClickMenuBottomShortcutButtonPresenter.RenderingData(
            view, status, author, isRepostedByMe
        ))
        // This must run after setRenderingData, because the buttons are built from the view, post,
        // author and repost state set just before.
        mBottomShortcutButtonPresenter.setupBottomShortcutButtons()
        splitTimeLogger.add("after setup shortcut buttons")

        // ダイアログを表示
        mDialog = builder.create()
        mDialog.show()
        splitTimeLogger.add("after show")
        // The dialog is registered as the fragment's current dialog after it is shown, which is
        // the dialog the callbacks' safeCloseCurrentDialog calls refer to.
        f.fragmentDelegate.setCurrentDialog(mDialog)
    }
}
