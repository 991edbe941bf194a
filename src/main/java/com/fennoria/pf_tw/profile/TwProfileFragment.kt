/*
 * Shows a Twitter user's profile in a pager pane and keeps it current. The user comes from an
 * in-memory cache or a cached JSON file first, then from ProfileLoader on reload. It is stored in
 * TwProfileFragmentViewModel, whose LiveData observers redraw the header, follow state and
 * buttons. doReload runs in lifecycleScope in a fixed order: load the user, then the relationship,
 * then the block IDs, then post the user again. setupView attaches listeners once per view.
 * setupViewModels must run after it, because its observers call doRender and renderFollowButton,
 * which read the bound views.
 */
package com.fennoria.pf_tw.profile

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope

import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.target.Target
import coil.transform.CircleCropTransformation

import com.fennoria.core.AppCache
import com.fennoria.core.C
import com.fennoria.core.ProfileEditActivityAlias
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core.util.CoreProfileUtil
import com.fennoria.core.util.MyLinkMovementMethod
import com.fennoria.core_tw.getUrl
import com.fennoria.core_tw.util.TwProfileUtil
import com.fennoria.db_api.DBCache
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.DeckType
import com.fennoria.domain.EditionType
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.ProfileImage
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.icon_api.toDrawable
import com.fennoria.main_usecase_api.EditionDetector
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_timeline_fragment_api.TwProfileFragmentInterface
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_tw.databinding.FragmentProfileBinding
import com.fennoria.pf_tw.profile.presenter.FollowUnfollowPresenterForProfileFragment
import com.fennoria.pf_tw.profile.presenter.ShowTwProfileUserOtherMenuPresenter
import com.fennoria.pf_tw.profile.usecase.ProfileCacheFileLoader
import com.fennoria.pf_tw.profile.usecase.ProfileLoader
import com.fennoria.pf_tw.profile.usecase.RelationshipLoader
import com.fennoria.pf_tw.profile.util.ProfileFragmentUtil
import com.fennoria.pf_tw.timeline.TwitterFragmentViewModel
import com.fennoria.pf_tw.timeline.presenter.TwBlockUserPresenter
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FavLikeSelector
import com.fennoria.shared_core.util.FontUtil.setAppTypeface
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.shared_core.util.TwitterUrlUtil

import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import twitter4j.User

class TwProfileFragment :
    PagerFragmentImpl(),
    TwProfileFragmentInterface,
    BottomToolbarListener,
    KoinComponent {

    /**
     * Assigned in onCreateView; any access before that, such as an early observer or image-getter
     * callback, throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentProfileBinding

    /**
     * Scoped to this fragment; the factory gets the application and this fragment as the
     * saved-state owner, so the ViewModel can read saved state.
     */
    val viewModel: TwProfileFragmentViewModel by viewModels {
        SavedStateViewModelFactory(requireActivity().application, this)
    }

    private val emojiHelper: EmojiHelper by inject()

    private val editionDetector: EditionDetector by inject()

    /**
     * Computed on first use and then fixed for the fragment's lifetime; every edition check in
     * setupView and the isMe observer reads this one value.
     */
    val editionType: EditionType by lazy { editionDetector.getEditionType() }

    /**
     * Created lazily because it needs the activity. Its callback invalidates the name and
     * description views so emoji images that arrive after the text was set get drawn.
     */
    private val mImageGetter: EmojiImageGetterWithRedrawLogic by lazy {
        EmojiImageGetterWithRedrawLogic(requireActivity()) {
            // 表示をリフレッシュする
            binding.nameText.invalidate()
            binding.descriptionText.invalidate()
        }
    }

    /**
     * Registered while fields are initialized, because activity-result launchers must be
     * registered before the fragment reaches STARTED. The result code is ignored: any return from
     * profile editing triggers a reload.
     */
    private val profileEditLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // プロフィール画像更新済み or プロフィール編集済みの可能性があるので毎回リロードする
        logger.dd("プロフィール画像更新済み or プロフィール編集済みの可能性があるので毎回リロードする")
        lifecycleScope.launch {
            doReload()
        }
    }
    override val twitterFragmentViewModel: TwitterFragmentViewModel by viewModels()

    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    /**
     * Acts as a toggle for the RELOAD toolbar button. If a job is running, the press cancels it
     * instead of starting a second load. It always returns true, so the caller treats the press as
     * handled.
     */
    private fun onClickToolbarUpdateButton(): Boolean {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            // タスク実行中ならキャンセルする
            doCancelTask()
        } else {
            // リロードする
            doReload()
        }
        return true
    }

    /**
     * Called from both the relationship and isMe observers because either change can alter the
     * button. There are three states: hidden for your own profile, shown blank while the
     * relationship is still unknown, or labelled from isSourceFollowingTarget.
     */
    private fun renderFollowButton() {
        val relationship = viewModel.relationship.value
        val isMe = viewModel.isMe.value == true

        when {
            isMe -> {
                // 自分なら隠す
                binding.followButton.visibility = View.GONE
            }
            relationship == null -> {
                // 未取得ならテキストなしで表示する
                binding.followButton.visibility = View.VISIBLE
                binding.followButton.text = ""
            }
            else -> {
                binding.followButton.visibility = View.VISIBLE
                binding.followButton.setText(if (relationship.isSourceFollowingTarget) R.string.following else R.string.follow)
            }
        }
    }

    /**
     * Runs once per view creation. It styles text with theme-dependent colour and shadow and
     * attaches click handlers. Handlers read user and viewModel at click time, not at setup, so
     * they act on whatever has loaded since.
     */
    private fun setupView() {
        val context = requireContext()
        val isLightTheme = Theme.currentTheme.isLightTheme

        // テーマにあわせて適宜色を変える
        val textColor = if (isLightTheme) Color.BLACK else Color.WHITE
        // The shadow is near-white on light themes and near-black on dark ones, so text stays
        // readable over the dimmed banner.
        val textShadowColor = if (isLightTheme) 0xfffcfcfc.toInt() else 0xff0a0c0d.toInt()

        // A null screenName means the pane shows the tab account's own profile; the DM button
        // below does nothing in that case.
        val screenName = paneInfo.param.screenName

        // アイコン
        binding.protectedIcon.setImageDrawable(TPIcons.protected.toDrawable(context))
        binding.blockingIcon.setImageDrawable(TPIcons.block.toDrawable(context))
        // screenName
        binding.screenNameText.setAppTypeface()
        binding.screenNameText.setTextColor(textColor)
        binding.screenNameText.setShadowLayer(2f, 2f, 2f, textShadowColor)
        // [フォローされています]
        binding.followedText.setAppTypeface()
        binding.followedText.setTextColor(textColor)
        binding.followedText.setShadowLayer(2f, 2f, 2f, textShadowColor)
        // フォローボタン
        with(binding.followButton) {
            setCompoundDrawablesWithIntrinsicBounds(TPIcons.followOnTwitter.toDrawable(context), null, null, null)
            setOnClickListener {
                logger.ii("▼フォローボタン")
                FollowUnfollowPresenterForProfileFragment(this@TwProfileFragment).showFollowOrUnfollowConfirmDialog()
            }
        }
        // 名前
        binding.nameText.setAppTypeface()
        binding.nameText.setTextColor(textColor)
        binding.nameText.setShadowLayer(2f, 2f, 2f, textShadowColor)
        // プロフィール
        binding.descriptionText.movementMethod = MyLinkMovementMethod.getInstance()
        binding.descriptionText.setAppTypeface()
        binding.descriptionText.setTextColor(textColor)
        binding.descriptionText.setShadowLayer(2f, 2f, 2f, textShadowColor)
        // Long press opens a text selector with URLs expanded. If no user has loaded yet, it
        // returns false and the long press is not consumed.
        binding.descriptionText.setOnLongClickListener {
            user?.let {
                val description = TwProfileUtil.getDescriptionWithExpandedUrls(it)
                startActivity(activityProvider.createTextSelectorActivityIntent(context, description))
                return@setOnLongClickListener true
            }
            false
        }
        // 場所
        binding.locationText.setAppTypeface()
        binding.locationText.setTextColor(textColor)
        binding.locationText.setShadowLayer(2f, 2f, 2f, textShadowColor)
        // URL
        binding.urlText.setAppTypeface()
        binding.urlText.setTextColor(textColor)
        binding.urlText.setShadowLayer(2f, 2f, 2f, textShadowColor)
        // viewModel.url is read at click time; its toString is handed to the external browser.
        binding.urlText.setOnClickListener {
            val url = viewModel.url
            fennoRiaActivity?.openExternalBrowser(url.toString())
        }
        binding.urlText.setOnLongClickListener {
            val url = viewModel.url
            fennoRiaActivity?.mainUseCaseProvider?.showUrlSubMenu(fennoRiaActivity!!, url.toString())
            return@setOnLongClickListener true
        }
        // 登録日
        binding.createdDateText.setTextColor(Theme.currentTheme.dateTextColor.value)
        // ボタン
        val colorStateList = AppCompatResources.getColorStateList(context, R.color.profile_button_text)
        // ツイート数
        binding.tweetCountText.setAppTypeface()
        binding.tweetCountText.setTextColor(colorStateList)
        binding.tweetCountCaptionText.setTextColor(colorStateList)
        binding.tweetCountCaptionText.setAppTypeface()
        // In the ついぺんリサーチ edition the count rows get no listeners at all, so tapping them does
        // nothing. The same check repeats for the following, follower and like counts.
        if (editionType.isついぺんリサーチ()) {
            logger.dd("ついぺんリサーチはタップ不可(ツイート数)")
        } else {
            View.OnClickListener {
                logger.ii("▼ツイート数クリック")
                fennoRiaActivity?.let {
                    it.mainUseCaseProvider.moveTabPresenter(it).moveToTweetTabOrStartActivity(tabAccountId)
                }
            }.let {
                // Each count row has its own layout, so each listener stays on its own row.
                (binding.tweetCountText.parent as View).setOnClickListener(it)
                binding.tweetCountText.setOnClickListener(it)
                binding.tweetCountCaptionText.setOnClickListener(it)
            }
        }
        // フォロー数
        binding.followingCountText.setAppTypeface()
        binding.followingCountText.setTextColor(colorStateList)
        binding.followingCountCaptionText.setTextColor(colorStateList)
        binding.followingCountCaptionText.setAppTypeface()
        if (editionType.isついぺんリサーチ()) {
            logger.dd("ついぺんリサーチはタップ不可(フォロー数)")
        } else {
            // One listener is shared by the row layout, the number and the caption, so a tap
            // anywhere on the row behaves the same. It returns early while no user is loaded,
            // because the target screen name comes from user.
            View.OnClickListener {
                if (user == null) {
                    return@OnClickListener
                }
                logger.ii("▼フォロー数クリック")
                // Opens the follow list deck for this tab account. The profile's screen name goes
                // in TARGET_DATA so the deck lists this user's follows, not the tab account's.
                startActivity(activityProvider.createMainActivityIntentForTwitter(requireContext(), DeckType.TW_FOLLOW, tabAccountId).also {
                    it.putExtra("TARGET_DATA", user?.screenName)
                })
            }.let {
                binding.followingCountLinearLayout.setOnClickListener(it)
                binding.followingCountText.setOnClickListener(it)
                binding.followingCountCaptionText.setOnClickListener(it)
            }
        }
        // フォロワー数
        binding.followerCountText.setAppTypeface()
        binding.followerCountText.setTextColor(colorStateList)
        binding.followerCountCaptionText.setTextColor(colorStateList)
        binding.followerCountCaptionText.setAppTypeface()
        if (editionType.isついぺんリサーチ()) {
            logger.dd("ついぺんリサーチはタップ不可(フォロワー数)")
        } else {
            View.OnClickListener {
                if (user == null) {
                    return@OnClickListener
                }
                logger.ii("▼フォロワー数クリック")
                startActivity(activityProvider.createMainActivityIntentForTwitter(requireContext(), DeckType.TW_FOLLOWER, tabAccountId).also {
                    it.putExtra("TARGET_DATA", user?.screenName)
                })
            }.let {
                binding.followerCountLinearLayout.setOnClickListener(it)
                binding.followerCountText.setOnClickListener(it)
                binding.followerCountCaptionText.setOnClickListener(it)
            }
        }
        // いいね数
        binding.favoriteCountCaptionText.text = getString(FavLikeSelector.favOrLike(R.string.pane_name_favorite_favorite))
        binding.favoriteCountText.setAppTypeface()
        binding.favoriteCountText.setTextColor(colorStateList)
        binding.favoriteCountCaptionText.setTextColor(colorStateList)
        binding.favoriteCountCaptionText.setAppTypeface()
        if (editionType.isついぺんリサーチ()) {
            logger.dd("ついぺんリサーチはタップ不可(いいね数)")
        } else {
            View.OnClickListener {
                if (user == null) {
                    return@OnClickListener
                }
                logger.ii("▼いいね数クリック")
                startActivity(activityProvider.createMainActivityIntentForTwitter(requireContext(), DeckType.TW_LIKE, tabAccountId).also {
                    it.putExtra("TARGET_DATA", user?.screenName)
                })
            }.let {
                binding.favoriteCountText.setOnClickListener(it)
                binding.favoriteCountCaptionText.setOnClickListener(it)
            }
        }
        // プロフィール編集
        if (editionType.isFull()) {
            with(binding.profileEditButton) {
                setCompoundDrawablesWithIntrinsicBounds(TPIcons.profileEdit.toDrawable(context), null, null, null)
                setOnClickListener {
                    logger.ii("▼プロフィール編集")
                    val intent = Intent(activity, ProfileEditActivityAlias::class.java)
                    // Launched through profileEditLauncher rather than startActivity so that
                    // returning from the editor triggers doReload.
                    profileEditLauncher.launch(intent)
                }
            }
        }
        // @ツイート
        if (editionType.isFull()) {
            with(binding.sendMentionButton) {
                setCompoundDrawablesWithIntrinsicBounds(TPIcons.reply.toDrawable(context), null, null, null)
                setOnClickListener {
                    logger.ii("▼@ツイートを送信する")
                    // Prefills the compose body with "@name " (trailing space) when a user is
                    // loaded; otherwise the composer opens empty.
                    val intent = activityProvider.createTweetComposeActivityIntent(activity, tabAccountId)
                    if (user != null) {
                        intent.putExtra("BODY", "@${user?.screenName} ")
                    }
                    startActivity(intent)
                }
            }
        }
        // メッセージ
        if (editionType.isFull()) {
            with(binding.sendDmButton) {
                setCompoundDrawablesWithIntrinsicBounds(TPIcons.dm.toDrawable(context), null, null, null)
                setOnClickListener {
                    // The relationship is read at click time. Until it loads, or when the pane has
                    // no screenName, the tap is silently ignored. Once loaded, canSourceDm chooses
                    // between opening the composer and showing a toast.
                    val relationship = viewModel.relationship.value
                    if (relationship != null && screenName != null) {
                        logger.ii("▼メッセージを送信する")
                        if (relationship.canSourceDm()) {
                            startActivity(activityProvider.createMessageComposeActivityIntent(activity, tabAccountId, screenName.rawValue, relationship.targetUserId, -1L))
                        } else {
                            Toast.makeText(activity, R.string.cannot_send_dm, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
        // その他
        with(binding.anotherButton) {
            // Uses the holo overflow icon matching the theme brightness, chosen once at setup.
            setCompoundDrawablesWithIntrinsicBounds(if (isLightTheme) R.drawable.ic_menu_moreoverflow_normal_holo_light else R.drawable.ic_menu_moreoverflow_normal_holo_dark, 0, 0, 0)
            setOnClickListener {
                logger.ii("▼その他メニュー")
                val presenter = ShowTwProfileUserOtherMenuPresenter(this@TwProfileFragment)
                presenter.showOtherMenu()
            }
        }
    }

    /**
     * Registers three observers tied to viewLifecycleOwner, so they stop when the view is
     * destroyed and are attached again on the next onViewCreated.
     */
    private fun setupViewModels() {
        // ユーザー情報
        viewModel.user.observe(viewLifecycleOwner) {
            logger.dd("user updated")

            // このプロフィールは自分？
            val screenNameWIN = paneInfo.param.screenName?.withTwitterInstance
            // The isHomeProfileTab and isMe flags are recomputed on every user update, so they
            // stay correct after a reload. For example, a pane with no screenName gives both flags
            // true. A pane naming the same account as the tab account gives isMe true but
            // isHomeProfileTab false.
            viewModel.isHomeProfileTab.value = (screenNameWIN == null)
            // Setting isMe here fires the isMe observer, so the follow and action buttons are
            // refreshed before doRender redraws the header.
            viewModel.isMe.value = (screenNameWIN == null || screenNameWIN == pagerFragmentViewModel.tabAccountScreenNameWIN)
            doRender()
        }

        // 関係性
        viewModel.relationship.observe(viewLifecycleOwner) {
            val context = requireContext()
            val relationship = viewModel.relationship.value

            // 相互フォロー表示
            binding.mutualIcon.visibility =
                if ((relationship != null && relationship.isSourceFollowedByTarget) || (relationship != null && relationship.isSourceFollowingTarget)) View.VISIBLE else View.GONE
            // Picks the icon: followed and following gives mutualFollow; followed only gives
            // followed; following only gives following. With neither, the chain yields null, no
            // drawable is set, and the icon is already GONE.
            if (relationship != null && relationship.isSourceFollowedByTarget) {
                if (relationship.isSourceFollowingTarget) TPIcons.mutualFollow else TPIcons.followed
            } else if (relationship != null && relationship.isSourceFollowingTarget) {
                TPIcons.following
            } else {
                null
            }?.toDrawable(context)?.let {
                binding.mutualIcon.setImageDrawable(it)
            }

            // 「フォローされています」の表示
            binding.followedText.visibility = if (relationship != null && relationship.isSourceFollowedByTarget) View.VISIBLE else View.GONE

            // フォローボタン
            renderFollowButton()
        }

        // ボタン表示コントロール
        viewModel.isMe.observe(viewLifecycleOwner) {
            renderFollowButton()

            if (editionType.isついぺんリサーチ()) {
                // ついぺんリサーチ editionの場合は下部のボタンはすべて非表示(プロフィール編集、@ツイートを送信する、メッセージを送信する)
                logger.dd("ついぺんリサーチはプロフィール編集等不可")
                binding.profileEditButton.visibility = View.GONE
                binding.sendMentionButton.visibility = View.GONE
                binding.sendDmButton.visibility = View.GONE
            } else {
                // 自分：「プロフィール編集」ボタン表示、他人：「@ツイートを送信する」「メッセージを送信する」ボタン表示
                binding.profileEditButton.visibility = if (user != null && viewModel.isMe.value == true) View.VISIBLE else View.GONE
                binding.sendMentionButton.visibility = if (viewModel.isMe.value == true) View.GONE else View.VISIBLE
                binding.sendDmButton.visibility = if (viewModel.isMe.value == true) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Clearing the job info is what isCurrentJobRunning checks, so the next toolbar press reloads.
     * The notification then lets the bottom toolbar redraw its loading state.
     */
    override fun doCancelTask() {
        // 実行中のタスクをキャンセル
        pagerFragmentViewModel.clearCurrentJobInfo()

        // タスクステータス更新通知
        mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    /**
     * Does nothing when no account is logged in, or when no cache filename can be built. If
     * ProfileLoader returns null, the coroutine ends before relationship and block IDs are
     * fetched. Running in lifecycleScope cancels the work when the fragment is destroyed.
     */
    override fun doReload() {
        logger.dd("")
        if (accountProvider.isAlreadyLogin) {
            lifecycleScope.launch {
                getProfileCacheFilename(paneInfo)?.let {
                    // プロフィール表示
                    val user = ProfileLoader(this@TwProfileFragment, it).loadAsync() ?: return@launch
                    logger.dd("loaded[@${user.screenName}=${user.id}]")
                    // postValue is used so the observer runs on the main thread. The user is shown
                    // before the slower relationship and block lookups finish.
                    viewModel.user.postValue(user)

                    // 未読数の更新を通知する
                    mainActivityViewModel.unreadCountUpdated.call()

                    // 関係性
                    logger.dd("関係性の取得開始[@${user.screenName}]")
                    val relationship = RelationshipLoader(this@TwProfileFragment, user.id).loadRelationshipViaAPI()
                    logger.dd("関係性の取得完了[@${user.screenName}]")
                    viewModel.relationship.postValue(relationship)

                    // ブロックIDを取得し直す
                    logger.dd("ブロックユーザーIDの取得開始[@${user.screenName}]")
                    TwBlockUserPresenter(this@TwProfileFragment).forceReloadBlockIds()
                    logger.dd("ブロックユーザーIDの取得完了[@${user.screenName}]")

                    // ブロック中マークを反映させるため、取得完了後に viewModel.user の値を強制的に送信する
                    viewModel.user.postValue(viewModel.user.value)
                }
            }
        }
    }

    /**
     * Redraws every header view from one snapshot of user, so all fields come from the same
     * object. With no user, text views become INVISIBLE, which keeps their layout space, while the
     * background and more-button become GONE.
     */
    @SuppressLint("SetTextI18n")
    fun doRender() {
        val context = requireContext()
        val user = user
        logger.dd(user?.screenName.toString())

        // URL
        binding.urlText.text = viewModel.url

        // プロフィール背景画像
        binding.backgroundImageView.visibility = if (user == null) View.GONE else View.VISIBLE
        if (user != null) {
            val backgroundUrl = TPConfig.getProfileBannerURL(user)
            logger.dd("backgroundImageUrl[$backgroundUrl]")
            if (backgroundUrl != null) {

                // The memory cache is disabled, so each render fetches the banner again. With a
                // custom Target, Coil hands the drawable to onSuccess, which must set it on the
                // view itself. onStart and onError are left empty, so the previous image stays on
                // failure.
                binding.backgroundImageView.load(backgroundUrl) {
                    memoryCachePolicy(CachePolicy.DISABLED)
                    target(object : Target {
                        override fun onStart(placeholder: Drawable?) {
                        }

                        override fun onError(error: Drawable?) {
                        }

                        override fun onSuccess(result: Drawable) {
                            logger.dd("onSuccess -> drawable[${result.intrinsicWidth}, ${result.intrinsicHeight}]")
                            binding.backgroundImageView.setImageDrawable(result)
                        }
                    })
                    scale(Scale.FIT)
                }

                // 画像の暗転/明転
                val isLightTheme = Theme.currentTheme.isLightTheme
                // Both filters have alpha 0x80, about half opacity: light themes wash the banner
                // toward white, dark themes toward black.
                val filterColor = if (isLightTheme) 0x80FFFFFF.toInt() else 0x80000000.toInt()
                binding.backgroundImageView.setColorFilter(filterColor)
            }
        }

        // アイコン画像
        binding.usericonImageView.visibility = if (user == null) View.INVISIBLE else View.VISIBLE
        if (user != null) {
            // The original-size image is requested. The circle crop is applied only when the
            // rounded thumbnail setting is on.
            val urlString = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
            logger.d("prepareImageView, load, [$urlString]")

            binding.usericonImageView.load(urlString) {
                if (TPConfig.useRoundedThumbnail.value) {
                    transformations(CircleCropTransformation())
                }
            }
        }

        // 名前
        binding.nameText.visibility = if (user == null) View.INVISIBLE else View.VISIBLE
        run {
            val name = user?.name ?: ""
            val spannable = SpannableStringBuilder(name)
            // Emoji may be swapped for image spans, which mImageGetter redraws when they finish
            // loading.
            CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(spannable, emojiHelper, mImageGetter)
            binding.nameText.text = spannable
        }

        // protect/verified icon
        binding.protectedIcon.visibility = if (user != null && user.isProtected) View.VISIBLE else View.GONE
        binding.verifiedIcon.visibility = if (user != null && user.isVerified) View.VISIBLE else View.GONE
        // With no user, the lookup uses -1L as the ID.
        binding.blockingIcon.visibility = if (AppCache.getTwBlocksUserIdsRepository(tabAccountId).isBlocking(user?.id ?: -1L)) View.VISIBLE else View.GONE

        // screenName
        binding.screenNameText.visibility = if (user == null) View.INVISIBLE else View.VISIBLE
        binding.screenNameText.text = "@" + user?.screenName

        // プロフィール
        binding.descriptionText.visibility = if (user == null) View.INVISIBLE else View.VISIBLE
        run {
            val spanText = SpannableStringBuilder()
            if (user != null) {
                spanText.append(TwProfileUtil.makeDescriptionWithExpandedUrlsAndMentions(user))
                CoreEmojiUtil.replaceEmojiToTwitterEmojiImageSpanIfEnabled(spanText, emojiHelper, mImageGetter)
            }
            binding.descriptionText.text = spanText
        }

        // 場所
        binding.locationText.visibility = if (user == null) View.INVISIBLE else View.VISIBLE
        binding.locationText.text = user?.location

        // 各種件数
        binding.tweetCountText.visibility = if (user == null) View.INVISIBLE else View.VISIBLE
        // All four counts go through ProfileFragmentUtil.formatCountText, which receives null
        // while no user is loaded.
        binding.tweetCountText.text = ProfileFragmentUtil.formatCountText(user?.statusesCount)
        binding.followingCountText.visibility = if (user == null) View.INVISIBLE else View.VISIBLE
        binding.followingCountText.text = ProfileFragmentUtil.formatCountText(user?.friendsCount)
        binding.followerCountText.visibility = if (user == null) View.INVISIBLE else View.VISIBLE
        binding.followerCountText.text = ProfileFragmentUtil.formatCountText(user?.followersCount)
        binding.favoriteCountText.visibility = if (user == null) View.INVISIBLE else View.VISIBLE
        binding.favoriteCountText.text = ProfileFragmentUtil.formatCountText(user?.favouritesCount)
        binding.createdDateText.visibility = if (user == null) View.INVISIBLE else View.VISIBLE
        binding.createdDateText.text = "since: " + TPDateTimeUtil.formatDateTextOrElapsedTime(context, user?.createdAt)

        // その他
        binding.anotherButton.visibility = if (user == null) View.GONE else View.VISIBLE
    }

    /**
     * Uses the pane's screen name, or falls back to the tab account's own. It returns null when
     * the pane info is null or neither name is known, and doReload then skips the load.
     */
    fun getProfileCacheFilename(paneInfo: PaneInfo?): String? {
        if (paneInfo == null) {
            return null
        }
        var useScreenName = paneInfo.param.screenName
        if (useScreenName == null) {
            useScreenName = pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName ?: return null
        }
        return CoreProfileUtil.makeTwitterProfileJsonFilename(useScreenName)
    }

    /**
     * Substitutes "me" for a missing name. For example, tab account "a" viewing a pane with no
     * screenName gives "relationship_a_me.json".
     */
    val relationshipCacheFilename: String get() {
        val tabAccountScreenName = pagerFragmentViewModel.tabAccountScreenNameWIN?.screenName?.rawValue ?: "me"
        val profileScreenName = paneInfo.param.screenName?.rawValue ?: "me"
        return "relationship_${tabAccountScreenName}_$profileScreenName.json"
    }

    /**
     * The floating action button is disabled whenever this pane becomes active.
     */
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        mainActivityViewModel.fabEnabled.value = false
    }

    /**
     * Shows the app bar toolbar. It reads the cache file only if no user has loaded yet, so
     * switching back to a filled pane triggers no file read.
     */
    override fun onActivatedOnViewPagerCompat() {
        fennoRiaActivity?.showAppBarLayoutToolbar(true)

        if (user == null) {
            ProfileCacheFileLoader(this, paneInfo).startAsync()
        }
    }

    /**
     * Backed by the ViewModel, so it survives view recreation. Callers read it repeatedly and can
     * see a different value between two reads.
     */
    override val user: User?
        get() = viewModel.user.value

    /**
     * Only RELOAD is handled. Any other function returns false so the caller can handle it.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> onClickToolbarUpdateButton()
            else -> false
        }
    }

    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return false
    }

    /**
     * twitterFragmentViewModel is linked to the pager ViewModel before any view exists, and an
     * options menu is requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("start")
        twitterFragmentViewModel.onCreate(pagerFragmentViewModel)
        setHasOptionsMenu(true)
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.dd("start")

        // The image click listeners are set here, before onViewCreated runs setupView.
        binding = FragmentProfileBinding.inflate(inflater, container, false)

        // サムネイル画像をクリックしたら普通にURLつきで画面表示
        binding.usericonImageView.setOnClickListener {
            logger.ii("▼サムネイルクリック")
            if (user != null) {
                val urlString = ProfileImage.getUrl(user, ProfileImage.ThumbnailQuality.ORIGINAL)
                // Opens the original-size icon in the image viewer, with the user's Twitter URL
                // passed alongside.
                startActivity(activityProvider.createImageViewerActivityIntent(requireContext(), ImageViewerMediaParam(urlString!!, TwitterUrlUtil.createTwitterUserUrl(user?.screenName!!))))
            }
        }
        // 背景画像をクリックしたら画面表示
        binding.backgroundImageView.let { imageView ->
            imageView.setOnClickListener {
                logger.ii("▼背景画像クリック")
                if (user != null) {
                    // Only opens the viewer when a banner URL exists for this user.
                    TPConfig.getProfileBannerURL(user!!)?.let { bannerUrl ->
                        startActivity(activityProvider.createImageViewerActivityIntent(requireContext(), ImageViewerMediaParam(bannerUrl, TwitterUrlUtil.createTwitterUserUrl(user?.screenName!!))))
                    }
                }
            }
            // 背景画像を長押しなら縮小表示切り替え
            imageView.setOnLongClickListener {
                // イメージ切替
                TPConfig.showLongBanner.value = !TPConfig.showLongBanner.value

                // 設定保存
                TPConfig(logger).save()

                // ユーザー情報を表示しなおす
                imageView.visibility = View.INVISIBLE
                // Assigning the same user fires the observer. doRender then reloads the banner
                // through TPConfig.getProfileBannerURL with the toggled setting, and sets the view
                // visible again while a user is loaded.
                viewModel.user.value = viewModel.user.value

                true
            }
        }

        // Android 9 以降の fallbackLineSpacing 対策
        val fixed = SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)
        logger.dd("fixed fallbackLineSpacing: $fixed")

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)

        return binding.root
    }

    /**
     * Fills the user from the fastest source first: the in-memory cache by screen name, then the
     * JSON cache file. After that it wires views and observers.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.dd("")

        // キャッシュから即時反映(User)
        if (user == null) {
            paneInfo.param.screenName?.let {
                // 引数で指定されたユーザー情報が保持されていた場合
                DBCache.sUserCacheByScreenName.get(it)?.let { user ->
                    viewModel.user.value = user
                    // A user from the memory cache has no relationship yet, so one is loaded in
                    // the background.
                    RelationshipLoader(this, user.id).startAsync()
                }
            }
        }

        // キャッシュから即時反映(JSON)
        if (user == null) {
            // 同じ値を入れなおして observer に通知する
            viewModel.user.value = viewModel.user.value
            // Setting the value, even to null, marks it as set. The observer attached later in
            // setupViewModels then still receives it and renders the empty state. The file loader
            // then fills in the user if a cache exists.
            ProfileCacheFileLoader(this, paneInfo).startAsync()
        } else {
            logger.dd("re-rendering")
        }

        setupView()

        setupViewModels()

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    /**
     * The pane has no pull-to-refresh reload; updates come from the RELOAD toolbar button instead.
     */
    override fun onRefresh() {
        logger.dd("skip")
    }

    /**
     * The profile pane keeps no dialog of its own to close.
     */
    override fun safeCloseCurrentDialog() {
        // 何もしない
    }

    /**
     * There is no refresh indicator to update, so the request is only logged.
     */
    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        logger.dd("skip")
    }
}
