/*
 * Shows a Misskey user's profile as a pager page: banner and avatar, display name and description
 * with custom emoji, a table of custom fields, counts, follow-relation marks and action buttons.
 * Data flows only through the view model's user and relation LiveData. A cache loader or doReload
 * fills them: doReload fetches the user first and then the relation, and posts each one. The
 * observers then call doRender or update the relation widgets. setupView wires styles and
 * listeners once per view and must run before the observers are registered. While the view is
 * resumed, a coroutine loop repeatedly redraws emoji-bearing text so animated emoji keep moving.
 */
package com.fennoria.pf_fediverse.mky_profile

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import com.fennoria.common.ui.ShiftedImageSpan
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.MkyProfileEditActivityAlias
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core.util.MyLinkMovementMethod
import com.fennoria.core_fediverse.MkyUtil
import com.fennoria.core_fediverse.emojisOrEmpty
import com.fennoria.core_fediverse.presenter.DecorationRenderer
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core_fediverse.getToUserWrap
import com.fennoria.core_fediverse.util.TPFediverseDateTimeUtil
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain.UserWrap
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.domain_fediverse.actualUrl
import com.fennoria.domain_fediverse.displayName
import com.fennoria.domain_fediverse.getScreenNameWithHost
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji.ui.EmojiImageSpan
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.icon_api.IconAlertDialogBuilder
import com.fennoria.icon_api.toDrawable
import com.fennoria.pf_api.ProfileFragmentInterface
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.pf_fediverse.R
import com.fennoria.pf_fediverse.databinding.FragmentMkyProfileBinding
import com.fennoria.pf_fediverse.mky_profile.presenter.FollowUnfollowPresenterForMkyProfileFragment
import com.fennoria.pf_fediverse.mky_profile.presenter.ShowMkyProfileUserOtherMenuPresenter
import com.fennoria.pf_fediverse.mky_profile.usecase.MkyProfileCacheFileLoader
import com.fennoria.pf_fediverse.mky_profile.usecase.MkyProfileLoader
import com.fennoria.pf_fediverse.mky_profile.usecase.MkyRelationshipLoaderForProfileFragment
import com.fennoria.pf_fediverse.mky_profile.util.MkyProfileFragmentUtil
import com.fennoria.pf_fediverse.mky_timeline.MisskeyFragmentViewModel
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMkyHashtagSearchActivityPresenter
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.core.C
import com.fennoria.shared_core.TextFormatUtil
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.ProfileUtil
import com.fennoria.shared_core.util.SharedButtonUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.timeline_renderer_api.MfmToSpannedConverter
import jp.quasatro.util.TkConfig
import misskey4j.entity.Emoji
import misskey4j.entity.Relation
import misskey4j.entity.User
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * A profile page for one user, either the tab account itself (home tab) or another user named in
 * paneInfo.param. KoinComponent enables the inject() delegates below, and ProfileFragmentInterface
 * exposes getUserWrap to callers.
 */
class MkyProfileFragment :
    PagerFragmentImpl(),
    org.koin.core.component.KoinComponent,
    ProfileFragmentInterface {

    /**
     * Scoped to this fragment. The user and relation LiveData here are the single source the
     * rendering code reads; the user property at the bottom is just viewModel.user.value.
     */
    val viewModel: MkyProfileFragmentViewModel by viewModels {
        SavedStateViewModelFactory(requireActivity().application, this)
    }
    private lateinit var binding: FragmentMkyProfileBinding
    private val emojiHelper: EmojiHelper by inject()
    /**
     * The converter is resolved through Koin with this fragment's logger passed as its
     * construction parameter.
     */
    private val mfmToSpannedConverter: MfmToSpannedConverter by inject { parametersOf(logger) }
    /**
     * Lazy, so requireActivity is not called before the fragment is attached. The same getter is
     * handed to name, description, role and field rendering. Its callback invalidates nameText and
     * descriptionText so their spans are redrawn.
     */
    private val mImageGetter by lazy {
        EmojiImageGetterWithRedrawLogic(requireActivity()) {
            // 再描画する
            binding.nameText.invalidate()
            binding.descriptionText.invalidate()
        }
    }
    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment reaches STARTED. The result code and data are ignored, so any return
     * from the edit screen triggers a full doReload.
     */
    private val profileEditLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            logger.dd { "プロフィール画像更新済み or プロフィール編集済みの可能性があるので毎回リロードする" }
            lifecycleScope.launch {
                doReload()
            }
        }
    override val misskeyFragmentViewModel: MisskeyFragmentViewModel by viewModels()

    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }


    /**
     * Both view models receive pagerFragmentViewModel before server emojis are requested, so the
     * emoji load runs after that hand-off.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd { "start" }

        misskeyFragmentViewModel.onCreate(pagerFragmentViewModel)

        setHasOptionsMenu(true)

        viewModel.onCreate(pagerFragmentViewModel)

        // サーバーの絵文字を必要に応じてロードする
        viewModel.loadMisskeyServerEmojisIfNeed()

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    /**
     * binding is assigned here. Every other method touches the lateinit binding, so none of them
     * may run before this point or after the view is torn down.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        logger.dd { "start: id[${pagerFragmentViewModel.tabAccountIdWIN}]" }
        binding = FragmentMkyProfileBinding.inflate(inflater, container, false)

        // サムネイル画像
        binding.usericonImageView.setOnClickListener {
            logger.ii("▼サムネイルクリック")
            // The user is read at click time, so a tap before any user has loaded does nothing.
            val user = user ?: return@setOnClickListener

            val avatarUrl = user.avatarUrl
            // The viewer receives the avatar URL together with the user's profile URL, resolved
            // against the tab's instance name.
            activityProvider.createImageViewerActivityIntent(
                requireContext(),
                ImageViewerMediaParam(avatarUrl!!, user.actualUrl(pagerFragmentViewModel.tabAccountInstanceName))
            ).let { startActivity(it) }
        }

        // ヘッダ画像
        binding.backgroundImageView.setOnClickListener {
            logger.ii("▼背景画像クリック")
            val user = user ?: return@setOnClickListener
            // A user without a banner has nothing to show, so the click is ignored.
            val headerUrl = user.bannerUrl ?: return@setOnClickListener
            activityProvider.createImageViewerActivityIntent(
                requireContext(),
                ImageViewerMediaParam(headerUrl, user.actualUrl(pagerFragmentViewModel.tabAccountInstanceName))
            ).let { startActivity(it) }
        }

        // このレイアウト内のすべてのTextViewのfallbackLineSpacingを調整
        val result = SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)
        logger.dd { "fixed fallbackLineSpacing: $result" }

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
        return binding.root
    }

    /**
     * On first creation no user exists yet, so cached data is loaded asynchronously. On view
     * recreation (user already present), only the observers below re-render.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.dd { "" }
        val user = user
        if (user == null) {
            // 一旦現在の値を再設定する
            viewModel.user.value = viewModel.user.value
            // キャッシュからの復旧
            val handler = MkyProfileCacheFileLoader(this, paneInfo)
            handler.startAsync()
        } else {
            logger.dd { "re-rendering" }
        }
        // setupView must come first, so that styles and click listeners exist before the first
        // observer callback calls doRender.
        setupView()
        setupViewModels()

        // 絵文字をアニメーションさせる
        setupAnimationEmojiRenderer()

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    private fun setupViewModels() {
        // Fires on every user change, including null. isHomeProfileTab and isMe are recomputed
        // before doRender, so the rendering and the isMe observer see values that match this user.
        viewModel.user.observe(viewLifecycleOwner) { user: User? ->
            logger.dd { "user updated[@${user?.getScreenNameWithHost()}]" }

            // ホームかどうかの判定
            val tabScreenNameWIN = paneInfo.param.screenNameWIN
            viewModel.isHomeProfileTab.value = (tabScreenNameWIN == null)

            // 自分自身かどうか
            viewModel.isMe.value =
                (tabScreenNameWIN == null) || (targetUserId == pagerFragmentViewModel.tabAccountIdWIN.accountId.rawValue)

            logger.dd { "isHomeProfileTab[${viewModel.isHomeProfileTab.value}], isMe[${viewModel.isMe.value}]" }

            // 初期情報表示
            doRender()
        }
        // relation is null until loadRelationshipViaAPI returns, so every check treats null as "no
        // relation".
        viewModel.relation.observe(viewLifecycleOwner) { relation: Relation? ->
            logger.dd { "relation updated[$relation]" }
            val context = requireContext()

            // フォロー周りのステータス画像
            binding.mutualIcon.let { imageView ->
                imageView.visibility = if (relation?.followed != true && relation?.following != true) View.GONE else View.VISIBLE
                relation?.followed?.takeIf { it }?.let {
                    relation.following?.takeIf { it }?.let {
                        imageView.setImageDrawable(TPIcons.mutualFollow.toDrawable(context))
                    } ?: run {
                        imageView.setImageDrawable(TPIcons.followed.toDrawable(context))
                    }
                } ?: run {
                    relation?.following?.takeIf { it }?.let {
                        imageView.setImageDrawable(TPIcons.following.toDrawable(context))
                    }
                }
            }
            // フォローされているテキスト
            binding.followedText.let {
                it.visibility = if (relation?.followed != true) View.GONE else View.VISIBLE
            }
            // ブロック中アイコン
            val isBlocked = viewModel.relation.value?.blocking == true
            binding.blockingIcon.visibility = if (isBlocked) View.VISIBLE else View.GONE

            // The follow button depends on both relation and isMe, so it is re-rendered from both
            // observers.
            renderFollowButton()
        }
        // The profile edit button needs a loaded user and isMe. Mention and DM are hidden only for
        // oneself. The overflow button shows for any other loaded user; for oneself, or before a
        // user exists, it shows only when TkConfig.debugMode is on.
        viewModel.isMe.observe(viewLifecycleOwner) {
            // フォローボタンの状態を取り直す
            renderFollowButton()

            val isMe = (viewModel.isMe.value == true)
            binding.profileEditButton.visibility = if (user == null || !isMe) GONE else VISIBLE
            binding.sendMentionButton.visibility = if (isMe) GONE else VISIBLE
            binding.sendDmButton.visibility = if (isMe) GONE else VISIBLE
            binding.anotherButton.visibility = if (user == null || isMe) {
                if (TkConfig.debugMode) VISIBLE else GONE
            } else {
                VISIBLE
            }
        }
    }

    /**
     * repeatOnLifecycle runs the block each time the view reaches RESUMED and cancels it when the
     * view drops below that. The inner while loop also stops on leaving RESUMED. Every 200 ms,
     * only text views whose text holds emoji spans are invalidated, so their animated emoji
     * advance.
     */
    private fun setupAnimationEmojiRenderer() {
        viewLifecycleOwner.lifecycleScope.launch {
            logger.dd { "start" }
            // ViewのLifecycleがRESUMED状態の間、アニメーション絵文字の描画を繰り返す
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (viewLifecycleOwner.lifecycle.currentState == Lifecycle.State.RESUMED) {
                    // 少し待つ
                    delay(200)

                    // すべてのTextViewを対象とする
                    listOf(
                        binding.nameText,
                        binding.descriptionText,
                    ).forEach {
                        // 絵文字を含むもののみ再描画
                        if (isTextContainsEmojiSpan(it)) {
                            it.invalidate()
                        }
                    }
                }
            }
            logger.dd { "end" }
        }
    }

    /**
     * Theme colors are read once here, when the view is set up. A theme change after this point
     * does not restyle these views until the view is recreated.
     */
    private fun setupView() {
        val context = requireContext()

        val currentTextColor = Theme.currentTheme.systemTextColor.value
        val lightTheme = Theme.currentTheme.isLightTheme
        // The shadow color used on every text view below is chosen by whether the current theme is
        // light.
        val textShadowColor = if (lightTheme) 0xFFFCFCFC.toInt() else 0xFF0A0C0D.toInt()

        // 鍵アイコン/表示名/ID
        binding.protectedIcon.setImageDrawable(TPIcons.protected.toDrawable(context))
        binding.blockingIcon.setImageDrawable(TPIcons.block.toDrawable(context))
        binding.screenNameText.also {
            FontUtil.setAppTypeface(it)
            it.setTextColor(currentTextColor)
            it.setShadowLayer(2f, 2f, 2f, textShadowColor)
        }
        binding.followedText.also {
            FontUtil.setAppTypeface(it)
            it.setTextColor(currentTextColor)
            it.setShadowLayer(2f, 2f, 2f, textShadowColor)
        }

        binding.followButton.let {
            it.setCompoundDrawablesWithIntrinsicBounds(TPIcons.followOnMastodon.toDrawable(context), null, null, null)
            it.setOnClickListener {
                logger.ii("▼フォローボタン")
                // A new presenter is created for each click. It decides between follow and
                // unfollow and shows the confirmation.
                FollowUnfollowPresenterForMkyProfileFragment(this).showFollowOrUnfollowConfirmDialog()
            }
        }
        binding.nameText.also {
            FontUtil.setAppTypeface(it)
            it.setTextColor(currentTextColor)
            it.setShadowLayer(2f, 2f, 2f, textShadowColor)
        }
        binding.descriptionText.let {
            it.movementMethod = MyLinkMovementMethod.getInstance()
            FontUtil.setAppTypeface(it)
            it.setTextColor(currentTextColor)
            it.setShadowLayer(2f, 2f, 2f, textShadowColor)
            // A long press opens the raw description source in a text selector, or "" if the
            // description is null. It returns false when no user is loaded, so the long click is
            // not consumed.
            it.setOnLongClickListener {
                val user = user ?: return@setOnLongClickListener false
                val description = user.description ?: ""
                startActivity(activityProvider.createTextSelectorActivityIntent(context, description))
                true
            }
        }
        binding.locationText.also {
            FontUtil.setAppTypeface(it)
            it.setTextColor(currentTextColor)
            it.setShadowLayer(2f, 2f, 2f, textShadowColor)
        }
        binding.urlText.also {
            FontUtil.setAppTypeface(it)
            it.setTextColor(currentTextColor)
            it.setShadowLayer(2f, 2f, 2f, textShadowColor)
            it.setOnClickListener {
                // The URL is read from the view model at click time, not captured at setup, so a
                // later user change is honored.
                val url = viewModel.urlAsCharSequence
                fennoRiaActivity?.openExternalBrowser(url.toString())
            }
            it.setOnLongClickListener {
                val url = viewModel.urlAsCharSequence
                // A long press shows the URL submenu and returns true to consume the event, so no
                // click follows.
                fennoRiaActivity?.mainUseCaseProvider?.showUrlSubMenu(fennoRiaActivity!!, url.toString())
                true
            }
        }
        binding.createdDateText.setTextColor(Theme.currentTheme.dateTextColor.value)

        // ノート、フォロー、フォロワー数
        val colorStateList =
            AppCompatResources.getColorStateList(
                context, com.fennoria.pf_core.R.color.profile_button_text
            )
        binding.noteCountText.let {
            FontUtil.setAppTypeface(it)
            it.setTextColor(colorStateList)
        }
        binding.tweetCountCaptionText.also {
            it.setTextColor(colorStateList)
            FontUtil.setAppTypeface(it)
        }
        // Moves to the note tab for tabAccountIdWIN (the tab's account), or starts an activity if
        // that tab is not present.
        val tweetListener = View.OnClickListener {
            // ▼ノート数
            logger.ii("▼ノート数クリック")
            fennoRiaActivity?.let {
                it.mainUseCaseProvider.moveTabPresenter(it).moveToNoteTabOrStartActivity(tabAccountIdWIN)
            }
        }
        (binding.noteCountText.parent as View).setOnClickListener(tweetListener)
        binding.noteCountText.setOnClickListener(tweetListener)
        binding.tweetCountCaptionText.setOnClickListener(tweetListener)
        binding.followingCountText.also {
            FontUtil.setAppTypeface(it)
            it.setTextColor(colorStateList)
        }
        binding.followingCountCaptionText.also {
            it.setTextColor(colorStateList)
            FontUtil.setAppTypeface(it)
        }
        // Opens the follow list of the shown user by id and screen name, using the tab's instance
        // name. It does nothing until a user is loaded.
        val showFollowListeners = View.OnClickListener {
            // ▼フォロー数
            val user = user ?: return@OnClickListener
            logger.ii("▼フォロー数クリック")
            LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                .showFollow(user.id, user.toScreenNameWIN(tabAccountIdWIN.instanceName))
        }
        binding.followingCountLinearLayout.setOnClickListener(showFollowListeners)
        binding.followingCountText.setOnClickListener(showFollowListeners)
        binding.followingCountCaptionText.setOnClickListener(showFollowListeners)

        binding.followerCountText.also {
            FontUtil.setAppTypeface(it)
            it.setTextColor(colorStateList)
        }
        binding.followerCountCaptionText.also {
            it.setTextColor(colorStateList)
            FontUtil.setAppTypeface(it)
        }
        // Same as the follow listener, but opens the follower list.
        val listener = View.OnClickListener {
            // ▼フォロワー数
            val user = user ?: return@OnClickListener
            logger.ii("▼フォロワー数クリック")
            LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN)
                .showFollower(user.id, user.toScreenNameWIN(tabAccountIdWIN.instanceName))
        }
        binding.followerCountLinearLayout.setOnClickListener(listener)
        binding.followerCountText.setOnClickListener(listener)
        binding.followerCountCaptionText.setOnClickListener(listener)

        binding.profileEditButton.also {
            it.setCompoundDrawablesWithIntrinsicBounds(TPIcons.profileEdit.toDrawable(context), null, null, null)
            it.setOnClickListener {
                logger.ii("▼プロフィール編集")
                // Launched through profileEditLauncher rather than startActivity, so that
                // returning from the editor triggers doReload. The account id and instance name
                // are sent as raw string extras.
                val intent = Intent(activity, MkyProfileEditActivityAlias::class.java)
                intent.putExtra("ACCOUNT_ID", tabAccountIdWIN.accountId.rawValue)
                intent.putExtra("INSTANCE_NAME", tabAccountIdWIN.instanceName.rawValue)
                profileEditLauncher.launch(intent)
            }
        }

        // メッセージボタン(他ユーザーにメンションだけ飛ばす)
        binding.sendMentionButton.also {
            it.setCompoundDrawablesWithIntrinsicBounds(TPIcons.reply.toDrawable(context), null, null, null)
            it.setOnClickListener {
                logger.ii("▼@ノートを送信する")
                // The composer opens with the tab account, and its body is prefilled with "@" plus
                // the screen name with host, followed by a space so typing starts after the
                // mention.
                val intent: Intent = activityProvider.createNoteComposeActivityIntent(activity, tabAccountIdWIN).also { intent ->
                    // @ユーザをあらかじめつけておく
                    if (user != null) {
                        intent.putExtra("BODY", "@${user?.getScreenNameWithHost()} ")
                    }
                }
                startActivity(intent)
            }
        }
        // DMボタン(直接メッセージ)
        binding.sendDmButton.also {
            it.setCompoundDrawablesWithIntrinsicBounds(TPIcons.dm.toDrawable(context), null, null, null)
            it.setOnClickListener {
                // Nothing happens until the relation has loaded. If relation.blocked is set, only
                // a toast is shown. Otherwise the composer opens with the mention prefilled and
                // visibility set to Specified.
                val relation = viewModel.relation.value ?: return@setOnClickListener
                logger.ii("▼メッセージを送信する")
                // ブロックされている場合は送信しない
                if (!relation.blocked) {
                    val intent: Intent = activityProvider.createNoteComposeActivityIntent(activity, tabAccountIdWIN).also { intent ->
                        // @ユーザをあらかじめつけておく
                        intent.putExtra("BODY", "@${user?.getScreenNameWithHost()} ")

                        // VISIBILITYをDMにしておく
                        intent.putExtra("VISIBILITY", MkyVisibilityType.Specified.rawValue)
                    }
                    startActivity(intent)
                } else {
                    Toast.makeText(activity, com.fennoria.public_resource.R.string.cannot_send_dm, Toast.LENGTH_SHORT).show()
                }
            }
        }
        binding.anotherButton.also {
            // The overflow icon resource is chosen by theme; the menu contents come from the
            // presenter.
            it.setCompoundDrawablesWithIntrinsicBounds(
                if (lightTheme)
                    com.fennoria.common.R.drawable.ic_menu_moreoverflow_normal_holo_light
                else
                    com.fennoria.common.R.drawable.ic_menu_moreoverflow_normal_holo_dark,
                0, 0, 0
            )
            it.setOnClickListener {
                logger.ii("▼その他メニュー")
                ShowMkyProfileUserOtherMenuPresenter(this).showOtherMenu()
            }
        }

        // ボタンに色を設定
        listOf(
            binding.followButton,
            binding.profileEditButton,
            binding.sendMentionButton,
            binding.sendDmButton,
            binding.anotherButton,
        ).forEach {
            // All five action buttons get the same legacy color treatment, chosen by whether the
            // current theme is light.
            SharedButtonUtil.setButtonColorAsLegacyColor(context, it, lightTheme)
        }
    }

    /**
     * Rows are cleared before the null and empty checks, so a user with no fields, or no user,
     * leaves an empty table rather than stale rows. Each inflate call attaches its row to the
     * table. Because the table was just emptied, getChildAt(i) is exactly the row added for field
     * i.
     */
    private fun renderFieldsTable(user: User?) {
        binding.fieldsTable.removeAllViewsInLayout()
        user ?: return
        if (user.fields.isNullOrEmpty()) return
        user.fields?.forEachIndexed { i, field ->
            // テーブル行を追加する
            layoutInflater.inflate(R.layout.fragment_mky_profile_fields_table_row, binding.fieldsTable, true)
            val tableRow = binding.fieldsTable.getChildAt(i) as TableRow

            // 名前
            SpannableStringBuilder().also { nameBuilder ->
                // Name の部分
                nameBuilder.append(field.name)
                // Field names are plain text. Only the emoji shortcodes are turned into image
                // spans, at Name size.
                replaceEmojiToImageSpan(nameBuilder, user.emojisOrEmpty, EmojiSizeType.Name)
                // 最終的にTextView等に設定
                tableRow.findViewById<TextView>(R.id.nameTextView)!!.also { textView ->
                    prepareFieldTextView(textView)
                    textView.text = nameBuilder
                    ProfileUtil.setLinkTextColorAsThemeUrlColor(textView)
                }
            }
            // 値
            SpannableStringBuilder().also { valueBuilder ->
                tableRow.findViewById<TextView>(R.id.valueTextView)!!.also { textView ->
                    prepareFieldTextView(textView)
                    // Value の部分
                    MkyProfileFragmentUtil.makeDescriptionFromNote(
                        valueBuilder,
                        field.value,
                        user.emojisOrEmpty,
                        mImageGetter,
                        emojiHelper,
                        viewModel.misskeyCachedEmojiMap,
                        user.host,
                        pagerFragmentViewModel.tabAccountInstanceName,
                        mfmToSpannedConverter,
                        resources.displayMetrics.density,
                    )
                    // 最終的にTextView等に設定
                    textView.text = valueBuilder
                    ProfileUtil.setLinkTextColorAsThemeUrlColor(textView)
                }
            }
        }
    }

    /**
     * Shared setup for both field cells: links become tappable, and font and text color follow the
     * app settings and the current theme.
     */
    private fun prepareFieldTextView(textView: TextView) {
        textView.apply {
            movementMethod = MyLinkMovementMethod.getInstance()
            FontUtil.setAppTypeface(this)
            setTextColor(Theme.currentTheme.systemTextColor.value)
        }
    }

    /**
     * Hidden for oneself. With no relation yet, the button is visible but blank, acting as a
     * placeholder. Once the relation arrives, the button shows the "following" label when
     * relation.following is true and "follow" otherwise.
     */
    private fun renderFollowButton() {
        // フォローボタンの状態を取り直す
        val relation = viewModel.relation.value
        val isMe = (viewModel.isMe.value == true)
        if (isMe) {
            // 自分自身の場合、表示しない
            binding.followButton.visibility = GONE
            return
        }

        binding.followButton.also {
            if (relation == null) {
                it.visibility = VISIBLE
                it.text = ""
                return
            }
            it.visibility = VISIBLE
            it.setText(if (relation.following) com.fennoria.public_resource.R.string.following else com.fennoria.public_resource.R.string.follow)
        }
    }

    /**
     * Modifies the builder in place. The builder's text is matched against the given emojis and
     * the server cache map, and each match is then replaced by an image span of the requested
     * size.
     */
    private fun replaceEmojiToImageSpan(builder: SpannableStringBuilder, emojis: List<Emoji>, emojiSizeType: EmojiSizeType) {
        val tpEmojis = MkyUtil.convertToTPEmojis(builder.toString(), emojis, viewModel.misskeyCachedEmojiMap)
        CoreEmojiUtil.replaceTPEmojiToImageSpan(
            builder,
            emojiHelper,
            mImageGetter,
            tpEmojis,
            emojiSizeType
        )
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // The profile page has no floating action button, so the button is hidden whenever this
        // page becomes active.
        mainActivityViewModel.setFabType(MainActivityViewModelImpl.FabType.Hidden)
    }

    override fun onActivatedOnViewPagerCompat() {
        fennoRiaActivity?.showAppBarLayoutToolbar(true)

        // If the page becomes active before any user has loaded, loading from cache is started
        // again.
        if (user == null) {
            val handler = MkyProfileCacheFileLoader(this, paneInfo)
            handler.startAsync()
        }
    }

    override fun getUserWrap(): UserWrap? {
        // Returns null until a user has loaded.
        return user?.getToUserWrap()
    }

    /**
     * Runs only when logged in. It uses the fragment's lifecycleScope, not the view's, so loading
     * continues across view recreation. If the user load returns null, the method stops before the
     * relation is requested. The user is posted first, so the profile renders before the relation
     * arrives. The relation is then fetched with that user's id and posted for the relation
     * observer.
     */
    override fun doReload() {
        logger.dd { "" }
        if (accountProvider.isAlreadyLogin) {
            lifecycleScope.launch {
                // ユーザ情報を取得
                val userInfoLoader = MkyProfileLoader(this@MkyProfileFragment)
                val user = userInfoLoader.loadAsync() ?: return@launch
                logger.dd { "loaded[@${user.getScreenNameWithHost()}=${user.id}]" }
                viewModel.user.postValue(user)

                // Signals the main screen that unread counts may have changed after the profile
                // fetch.
                mainActivityViewModel.unreadCountUpdated.call()

                // 裏で関係性を取る
                logger.dd { "関係性の取得開始[${"@${user.getScreenNameWithHost()}"}]" }
                val relationshipLoader = MkyRelationshipLoaderForProfileFragment(this@MkyProfileFragment, user.id)
                val relationship = relationshipLoader.loadRelationshipViaAPI()
                logger.dd { "関係性の取得完了[${"@${user.getScreenNameWithHost()}"}]" }
                viewModel.relation.postValue(relationship)
            }
        }
    }

    /**
     * Refreshing goes through the bottom toolbar RELOAD button instead.
     */
    override fun onRefresh() {
        logger.dd { "skip" }
    }

    val user: User?
        get() = viewModel.user.value

    /**
     * Non-Spanned text cannot hold spans, so it returns false. Either EmojiImageSpan or
     * ShiftedImageSpan counts as an emoji.
     */
    private fun isTextContainsEmojiSpan(textView: TextView): Boolean {
        return ((textView.text as? Spanned) ?: return false).run {
            getSpans(0, length, EmojiImageSpan::class.java).isNotEmpty() ||
                getSpans(0, length, ShiftedImageSpan::class.java).isNotEmpty()
        }
    }

    /**
     * The file name has the form relation_<login>_<target>.json, using the string forms of both
     * screen names. Either part becomes the literal "me" when null, so the home tab always maps to
     * the same file for a given login.
     */
    fun getRelationshipCacheFilename(): String {
        val login = pagerFragmentViewModel.tabAccountScreenNameWIN ?: "me"
        val screenNameWIN = paneInfo.param.screenNameWIN ?: "me" // ホームの場合は文字列にしておく
        return "relation_${login}_${screenNameWIN}.json"
    }

    /**
     * On the home tab there is no target in the pane param, so the tab account's own screen name
     * is returned.
     */
    fun getTargetScreenNameWIN(): ScreenNameWIN? {
        val targetUser = paneInfo.param.screenNameWIN
        if (targetUser != null) {
            return targetUser
        }
        return pagerFragmentViewModel.tabAccountScreenNameWIN
    }

    /**
     * An empty userId in the pane param means the tab account itself. For example, userId ""
     * yields the account id, while any other value is returned unchanged.
     */
    val targetUserId: String
        get() {
            val userId = paneInfo.param.userId
            return if (userId == "") pagerFragmentViewModel.tabAccountIdWIN.accountId.rawValue else userId
        }

    /**
     * Clears the current job record, then notifies the bottom toolbar so its loading indicator
     * updates.
     */
    override fun doCancelTask() {
        pagerFragmentViewModel.clearCurrentJobInfo()
        mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    override fun setSwipeRefreshLayoutRefreshing(value: Boolean) {
        logger.dd { "skip" }
    }

    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return false
    }

    /**
     * Only RELOAD is handled, and it is always consumed. Other functions return false so that
     * callers can handle them.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> onClickToolbarUpdateButton()
            else -> false
        }
    }

    /**
     * The same button toggles: it cancels while a job is running and starts a reload otherwise.
     */
    private fun onClickToolbarUpdateButton(): Boolean {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            doCancelTask()
        } else {
            doReload()
        }
        return true
    }

    /**
     * Called on every user change and safe with a null user. The banner uses GONE, while most
     * other views use INVISIBLE, which keeps layout space until the data arrives.
     */
    @SuppressLint("SetTextI18n")
    fun doRender() {
        val user = user
        logger.dd { "${user?.getScreenNameWithHost()}" }

        binding.urlText.also {
            it.text = viewModel.urlAsCharSequence
            ProfileUtil.setLinkTextColorAsThemeUrlColor(binding.urlText)
        }

        // 背景画像
        binding.backgroundImageView.visibility = if (user != null) View.VISIBLE else View.GONE
        if (user != null) {
            val bannerUrl = user.bannerUrl
            logger.dd { "backgroundImageUrl[$bannerUrl]" }
            if (bannerUrl != null && bannerUrl.isNotEmpty()) {
                // The memory cache is disabled, so a reload after editing fetches the banner again
                // instead of reusing an in-memory copy. The custom target sets the drawable itself
                // on success.
                binding.backgroundImageView.load(bannerUrl) {
                    memoryCachePolicy(CachePolicy.DISABLED)
                    target(
                        onSuccess = { drawable ->
                            val width = drawable.intrinsicWidth
                            val height = drawable.intrinsicHeight
                            logger.dd { "size[$width x $height]" }
                            binding.backgroundImageView.setImageDrawable(drawable)
                        }
                    )
                    scale(Scale.FIT)
                }
                // A semi-transparent tint, chosen by theme, is applied over the banner.
                binding.backgroundImageView.setColorFilter(
                    if (Theme.currentTheme.isLightTheme) 0x80FFFFFF.toInt() else 0x80000000.toInt()
                )
            }
        }

        // アイコン
        binding.usericonImageView.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
        if (user != null) {
            val avatarUrl = user.avatarUrl
            logger.d("prepareImageView, load, [$avatarUrl]")
            val context = requireContext()
            // The avatar and its decorations are drawn onto the icon view, tied to the view
            // lifecycle.
            DecorationRenderer(
                logger,
                context,
                viewLifecycleOwner,
                avatarUrl!!,
                user.avatarDecorations,
                binding.usericonImageView,
                128,
                1.2f
            ).render()
        }

        // 表示名
        binding.nameText.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
        // A null user yields an empty name. Emoji shortcodes in the display name are replaced by
        // Name-sized image spans.
        user?.displayName.orEmpty().let { name ->
            SpannableStringBuilder(name).also { builder ->
                replaceEmojiToImageSpan(builder, user?.emojis ?: emptyList(), EmojiSizeType.Name)
                binding.nameText.text = builder
            }
        }

        // マーク類
        binding.protectedIcon.visibility = GONE
        binding.verifiedIcon.visibility = GONE

        // The blocking mark is recomputed here as well, so a re-render after a user change keeps
        // it consistent with the current relation.
        val isBlocked = viewModel.relation.value?.blocking == true
        binding.blockingIcon.visibility = if (isBlocked) View.VISIBLE else View.GONE

        // ID
        binding.screenNameText.also {
            it.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            it.text = "@${user?.getScreenNameWithHost()}"
        }

        // 詳細
        binding.descriptionText.also {
            it.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            // Roles are appended first, so they appear above the description. The MFM description
            // is then appended into the same builder.
            it.text = if (user != null) {
                SpannableStringBuilder().apply {
                    // 上部にロールを表示する
                    MkyProfileFragmentUtil.addRoles(requireContext(), this, mImageGetter, user.roles)
                    MkyProfileFragmentUtil.makeDescriptionFromNote(
                        this,
                        user.description,
                        user.emojisOrEmpty,
                        mImageGetter,
                        emojiHelper,
                        viewModel.misskeyCachedEmojiMap,
                        user.host,
                        pagerFragmentViewModel.tabAccountInstanceName,
                        mfmToSpannedConverter,
                        resources.displayMetrics.density,
                    )
                }
            } else {
                ""
            }
            ProfileUtil.setLinkTextColorAsThemeUrlColor(it)
        }

        // フィールドテーブル
        renderFieldsTable(user)

        // ユーザ所在地
        binding.locationText.visibility = GONE

        // ===== カウント系
        // ノート数
        binding.noteCountText.also {
            it.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            // With no user, each count formats 0 and stays invisible.
            it.text = TextFormatUtil.formatCountText(user?.notesCount ?: 0)
        }

        // フォロー数
        binding.followingCountText.also {
            it.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            it.text = TextFormatUtil.formatCountText(user?.followingCount ?: 0)
        }

        // フォロワー数
        binding.followerCountText.also {
            it.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            it.text = TextFormatUtil.formatCountText(user?.followersCount ?: 0)
        }

        // 作成時刻
        binding.createdDateText.also {
            it.visibility = if (user == null) View.INVISIBLE else View.VISIBLE
            // A null createdAt is passed through formatSince as an empty string.
            it.text = "since: ${formatSince(user?.createdAt)}"
        }
    }

    /**
     * After formatting, a trailing " H:MM" or " HH:MM" time part is cut off. For example, text
     * ending in " 9:05" loses those five characters. Text without that pattern, such as an
     * elapsed-time form, passes through unchanged.
     */
    private fun formatSince(s: String?): String {
        val formattedTimestamp = TPFediverseDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(context, s ?: "")
        return formattedTimestamp.replace(" \\d+:\\d{2}$".toRegex(), "")
    }

    /**
     * Link text starting with "#" is treated as a hashtag: for "#kotlin", the search opens for
     * "kotlin" with the link URL, and true consumes the click. Any other link returns false and is
     * left to default handling.
     */
    override fun handleTextViewLink(url: String, text: String): Boolean {
        logger.dd { "url[$url], text[$text]" }
        // ハッシュタグだった場合、検索Activityを呼び出す
        if (text.startsWith("#")) {
            val hashtag = text.substring(1)
            logger.dd { "ハッシュタグ[$hashtag]なので検索Activityを開く" }
            ShowMkyHashtagSearchActivityPresenter(this).showHashtagSearchActivity(hashtag, url)
            return true
        }
        return false
    }

    override fun addMainOtherMenuItems(ab: IconAlertDialogBuilder) {
        // Menu items are supplied by the shared Misskey view model, which receives this fragment.
        misskeyFragmentViewModel.addMainOtherMenuItems(ab, this)
    }

    override fun safeCloseCurrentDialog() {
        // nop
    }
}
