/*
 * Shows a Misskey user's profile page inside a pager tab: avatar, banner, display name,
 * description, roles, custom fields, counts, relationship icons and action buttons. User and
 * relationship data live in the fragment's view model as observable values. Cached data is loaded
 * when the view is created or the tab is activated, and doReload replaces it with data fetched
 * from the server. The observers set up in setupViewModels turn every update into a call to
 * doRender and the button-visibility logic. The view is inflated and styled before the observers
 * are attached.
 */
package com.fennoria.pf_mky_profile_fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import coil.size.Scale
import com.fennoria.common.ui.ShiftedImageSpan
import com.fennoria.core.C
import com.fennoria.core.MkyProfileEditActivityAlias
import com.fennoria.core.presenter.LaunchMkyMainActivityPresenter
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core.util.MyLinkMovementMethod
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain_fediverse.MkyVisibilityType
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.actualUrl
import com.fennoria.domain_fediverse.displayName
import com.fennoria.domain_fediverse.screenNameWithHost
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji.ui.EmojiImageSpan
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.icon_api.toDrawable
import com.fennoria.mst_core.MkyUtil
import com.fennoria.mst_core.emojisOrEmpty
import com.fennoria.pf_mky_profile_fragment.databinding.FragmentMkyProfileBinding
import com.fennoria.pf_mky_profile_fragment.presenter.FollowUnfollowPresenterForMkyProfileFragment
import com.fennoria.pf_mky_profile_fragment.presenter.ShowMkyProfileUserOtherMenuPresenter
import com.fennoria.pf_mky_profile_fragment.usecase.MkyProfileCacheFileLoader
import com.fennoria.pf_mky_profile_fragment.usecase.MkyProfileLoader
import com.fennoria.pf_mky_profile_fragment.usecase.MkyRelationshipLoader
import com.fennoria.pf_mky_profile_fragment.util.MkyProfileFragmentUtil
import com.fennoria.pf_mky_timeline_fragment.MisskeyFragmentViewModel
import com.fennoria.pf_mst_timeline_fragment.presenter.ShowMkyHashtagSearchActivityPresenter
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_timeline_fragment_api.MkyProfileFragmentInterface
import com.fennoria.pf_timeline_fragment_impl.PagerFragmentImpl
import com.fennoria.pf_timeline_fragment_impl.presenter.RecyclerViewPresenter
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.TPDateTimeUtil
import com.fennoria.timeline_renderer_api.MfmToSpannedConverter
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import misskey4j.entity.Emoji
import misskey4j.entity.User
import org.koin.android.ext.android.inject
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.parametersOf

class MkyProfileFragment : PagerFragmentImpl(),
    MkyProfileFragmentInterface, BottomToolbarListener,
    KoinComponent {

    // view binding
    lateinit var binding: FragmentMkyProfileBinding

    // view models
    private val viewModel: MkyProfileFragmentViewModel by viewModels {
        // The factory gets the application and this fragment as its saved-state owner, so the view
        // model's state can survive process recreation.
        SavedStateViewModelFactory(requireActivity().application, this)
    }
    /**
     * This view model is created with the fragment's own scope, so it is separate from any other
     * fragment's instance; onCreate hands it the pager view model.
     */
    override val misskeyFragmentViewModel: MisskeyFragmentViewModel by viewModels()
    private val emojiHelper: EmojiHelper by inject()
    /**
     * The converter is resolved with this fragment's logger as its constructor parameter.
     */
    private val mfmToSpannedConverter: MfmToSpannedConverter by inject { parametersOf(logger) }

    // region: for Presenters
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        // The presenter is built lazily because logger must be available by the time it is first
        // used.
        RecyclerViewPresenter(logger)
    }

    /**
     * This page opens no dialog of its own that would need closing here.
     */
    override fun safeCloseCurrentDialog() {
        // do nothing
    }
    // endregion

    private fun formatSince(s: String?): String {
        // A null date becomes an empty string before formatting; the regex then drops a trailing
        // time of the form " 9:05" or " 12:34", leaving only the date or elapsed-time part.
        return TPDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(context, s ?: "")
            .replace(" \\d+:\\d{2}$".toRegex(), "")
    }

    /**
     * A text that is not a Spanned, such as a plain String, can hold no image spans, so the method
     * answers false without scanning.
     */
    private fun isTextContainsEmojiSpan(tv: TextView): Boolean {
        // Both emoji span kinds count; the animation loop in setupAnimationEmojiRenderer uses this
        // check to skip redrawing views that show no emoji.
        val spanned = tv.text as? Spanned ?: return false
        return spanned.getSpans(0, spanned.length, EmojiImageSpan::class.java).isNotEmpty()
            || spanned.getSpans(0, spanned.length, ShiftedImageSpan::class.java).isNotEmpty()
    }

    /**
     * The getter is created lazily because requireActivity would throw before the fragment is
     * attached; its callback touches binding, so it must not fire before onCreateView.
     */
    private val mImageGetter: EmojiImageGetterWithRedrawLogic by lazy {
        EmojiImageGetterWithRedrawLogic(requireActivity()) {
            // 絵文字画像のロード後に再描画する
            binding.nameText.invalidate()
            binding.descriptionText.invalidate()
        }
    }

    /**
     * Pressing the reload button while a load is running cancels that load instead of starting a
     * second one.
     */
    private fun onClickToolbarUpdateButton(): Boolean {
        if (pagerFragmentViewModel.isCurrentJobRunning) {
            doCancelTask()
        } else {
            doReload()
        }
        // Returning true tells the bottom toolbar that the press was handled.
        return true
    }

    /**
     * Field rows use plain black or white text with no shadow, unlike the header texts styled in
     * setupView; the link movement method lets links in the field values be tapped.
     */
    private fun prepareFieldTextView(textView: TextView) {
        val theme = Theme.currentTheme
        val textColor = if (theme.isLightTheme) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        textView.movementMethod = MyLinkMovementMethod.getInstance()
        FontUtil.setAppTypeface(textView)
        textView.setTextColor(textColor)
    }

    /**
     * The launcher is registered while the fragment is being constructed, because an activity
     * result registration has to happen before the fragment reaches STARTED.
     */
    private val profileEditLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // プロフィール画像更新済み or プロフィール編集済みの可能性があるので毎回リロードする
            logger.dd("プロフィール画像更新済み or プロフィール編集済みの可能性があるので毎回リロードする")
            // The callback ignores the result code, so a reload is started even when the edit
            // screen was closed without saving.
            lifecycleScope.launch {
                doReload()
            }
        }

    /**
     * Each call rebuilds the table from scratch, so the rows always match the current user's
     * fields.
     */
    private fun renderFieldsTable(user: User?) {

        // The table is cleared first, so getChildAt(index) below returns the row that was just
        // inflated for that index.
        binding.fieldsTable.removeAllViewsInLayout()
        if (user == null) {
            return
        }

        // A null or empty field list leaves the table empty.
        if (user.fields?.isNotEmpty() == true) {
            user.fields?.forEachIndexed { index, field ->
                layoutInflater.inflate(R.layout.fragment_mky_profile_fields_table_row, binding.fieldsTable, true)
                // Because inflate is called with attachToRoot true, it returns the table rather
                // than the row, so the new row is fetched by its child position.
                val row = binding.fieldsTable.getChildAt(index) as TableRow

                // 絵文字適用
                val nameSpannableStringBuilder = SpannableStringBuilder()
                nameSpannableStringBuilder.append(field.name)
                // The field name only gets custom emoji replaced; the value further down goes
                // through the full note conversion, so MFM markup and links work there.
                replaceEmojiToImageSpan(nameSpannableStringBuilder, user.emojisOrEmpty, EmojiSizeType.Name)

                row.findViewById<TextView>(R.id.nameTextView).run {
                    prepareFieldTextView(this)
                    text = nameSpannableStringBuilder
                }
                // Fieldアイテムの表示
                row.findViewById<TextView>(R.id.valueTextView).run {
                    prepareFieldTextView(this)
                    // フィールドの内容
                    val descriptionSpannableStringBuilder = SpannableStringBuilder()
                    // The value is built the same way as the profile description in doRender, with
                    // the user's host and the tab account's instance name passed along.
                    MkyProfileFragmentUtil.makeDescriptionFromNote(
                        descriptionSpannableStringBuilder,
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
                    text = descriptionSpannableStringBuilder
                }
            }
        }
    }

    /**
     * Shows the follow button for everyone except the user themselves; its label depends on the
     * relationship loaded so far.
     */
    private fun renderFollowButton() {
        val r = viewModel.relation.value
        val isMe = viewModel.isMe.value == true
        if (isMe) {
            binding.followButton.visibility = View.GONE
        } else {
            // Before the relationship has loaded, the button is shown with no label, so the layout
            // does not jump once the label arrives.
            if (r == null) {
                binding.followButton.visibility = View.VISIBLE
                binding.followButton.text = ""
            } else {
                binding.followButton.visibility = View.VISIBLE
                binding.followButton.setText(
                    if (r.following) R.string.following else R.string.follow
                )
            }
        }
    }

    /**
     * Text such as :name: is matched against the user's emoji list and the cached server emoji
     * map, then swapped for image spans in place; the builder passed in is modified directly.
     */
    private fun replaceEmojiToImageSpan(stringBuilder: SpannableStringBuilder, emojis: List<Emoji>, type: EmojiSizeType) {
        // misskeyのカスタム絵文字の置換（:emoji: のパース）
        val tpEmojis = MkyUtil.convertToTPEmojis(stringBuilder.toString(), emojis, viewModel.misskeyCachedEmojiMap)
        CoreEmojiUtil.replaceTPEmojiToImageSpan(stringBuilder, emojiHelper, mImageGetter, tpEmojis, type)
    }

    @SuppressLint("SetTextI18n")
    fun doRender() {
        // The property is read once so all views render the same snapshot and the null checks
        // smart-cast.
        val user = user
        logger.dd(user?.screenNameWithHost.toString())
        // The URL text is set even when no user is loaded, because it comes from the view model
        // rather than from user.
        binding.urlText.text = viewModel.urlAsCharSequence
        binding.backgroundImageView.run {
            // The banner view is GONE when no user is loaded, while most other views use INVISIBLE
            // and keep their space.
            visibility = if (user != null) View.VISIBLE else View.GONE
            if (user != null) {
                val backgroundImageUrl = user.bannerUrl
                logger.dd("backgroundImageUrl[$backgroundImageUrl]")
                // A user without a banner URL keeps whatever drawable and color filter the view
                // already had.
                if (!backgroundImageUrl.isNullOrEmpty()) {
                    // プロフィール画像背景
                    context.imageLoader.enqueue(
                        ImageRequest.Builder(context).apply {
                            data(backgroundImageUrl)
                            target(this@run)
                            // The banner bypasses the memory cache, so a banner changed on the
                            // edit screen is fetched again on reload.
                            memoryCachePolicy(CachePolicy.DISABLED)
                            target(
                                onStart = {
                                },
                                onError = {
                                },
                                onSuccess = { result ->
                                    val w = result.intrinsicWidth
                                    val h = result.intrinsicHeight
                                    logger.dd("onSuccess -> drawable[$w, $h]")
                                    binding.backgroundImageView.setImageDrawable(result)
                                },
                            )
                            // FIT scales the whole banner to fit inside the requested size instead
                            // of cropping it.
                            scale(Scale.FIT)
                        }.build()
                    )

                    // 背景画像に白などをオーバーレイしテキストを読みやすくする
                    val theme = Theme.currentTheme
                    // A 50% white overlay in light themes or 50% black overlay in dark themes is
                    // drawn over the banner.
                    binding.backgroundImageView.setColorFilter(
                        if (theme.isLightTheme) 0x80FFFFFF.toInt() else 0x80000000.toInt()
                    )
                }
            }
        }
        binding.usericonImageView.run {
            // プロフィール画像
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            if (user != null) {
                val photoUrlOriginal = user.avatarUrl
                logger.d("prepareImageView, load, [$photoUrlOriginal]")
                context.imageLoader.enqueue(
                    ImageRequest.Builder(context).apply {
                        data(photoUrlOriginal)
                        target(this@run)
                        // The avatar is circle-cropped only when rounded thumbnails are enabled in
                        // the settings.
                        if (TPConfig.useRoundedThumbnail.value) {
                            transformations(CircleCropTransformation())
                        }
                    }.build()
                )
            }
        }
        binding.nameText.run {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            val strDisplayName = user?.displayName.orEmpty()

            val builder = SpannableStringBuilder(strDisplayName)

            // 絵文字付き表示名カスタム絵文字の置換（:emoji: のパース）
            replaceEmojiToImageSpan(builder, user?.emojis.orEmpty(), EmojiSizeType.Name)
            text = builder
        }

        // The protected and verified icons are always hidden on this page; only the blocking icon
        // depends on the relationship.
        binding.protectedIcon.visibility = View.GONE
        binding.verifiedIcon.visibility = View.GONE
        binding.blockingIcon.visibility = if (viewModel.relation.value?.blocking == true) {
            View.VISIBLE
        } else {
            View.GONE
        }

        binding.screenNameText.run {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            // With no user the view is invisible, so the literal "@null" this builds is never
            // shown.
            text = "@${user?.screenNameWithHost}"
        }
        binding.descriptionText.run {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            // Role badges go first, then the converted note is appended to the same builder, so
            // roles appear above the description.
            text = if (user == null) "" else SpannableStringBuilder().also {
                MkyProfileFragmentUtil.addRoles(requireContext(), it, mImageGetter, user.roles)
                MkyProfileFragmentUtil.makeDescriptionFromNote(
                    it,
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
        }

        // フィールドテーブル
        renderFieldsTable(user)

        // 現時点では、場所の欄は不明
        binding.locationText.visibility = View.GONE

        binding.noteCountText.run {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            // A null count is passed straight to formatCountText, which decides what to show while
            // no user is loaded.
            text = MkyProfileFragmentUtil.formatCountText(user?.notesCount)
        }
        binding.followingCountText.run {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            text = MkyProfileFragmentUtil.formatCountText(user?.followingCount)
        }
        binding.followerCountText.run {
            visibility = if (user != null) View.VISIBLE else View.INVISIBLE
            text = MkyProfileFragmentUtil.formatCountText(user?.followersCount)
        }
        binding.createdDateText.run {
            visibility = if (user == null) View.INVISIBLE else View.VISIBLE
            // formatSince turns a missing creation date into an empty string, so the text reads
            // "since: " followed by the formatted date, or nothing when no user is loaded.
            text = "since: " + formatSince(user?.createdAt)
        }
    }

    /**
     * The file name pairs the tab account with the profile being viewed; when both screen names
     * are null it is "relation_me_me.json".
     */
    val relationshipCacheFilename: String
        get() = "relation_" + "${pagerFragmentViewModel.tabAccountScreenNameWIN ?: "me"}" +
            "_" + (paneInfo.param.screenNameWIN ?: "me") + ".json"

    /**
     * A null screen name in the pane parameters means the tab's own account is shown.
     */
    val targetScreenNameWIN: ScreenNameWIN?
        get() = paneInfo.param.screenNameWIN ?: pagerFragmentViewModel.tabAccountScreenNameWIN

    /**
     * An empty user id in the pane parameters means the profile of the tab's own account;
     * setupViewModels compares this id with the account id to decide isMe.
     */
    val targetUserId: String
        get() {
            val userId = paneInfo.param.userId
            return if (userId == "") {
                pagerFragmentViewModel.tabAccountIdWIN.accountId.value // user id : 自分
            } else {
                userId // user id : 他人
            }
        }

    /**
     * user always reads the view model's current value, so it is null until cached or freshly
     * loaded data has been posted.
     */
    override val user: User?
        get() = viewModel.user.value

    /**
     * Only link texts starting with "#" are handled here: "#kotlin" opens the hashtag search for
     * "kotlin" with the original URL. Any other link returns false, leaving it to the caller.
     */
    override fun handleTextViewLink(url: String, text: String): Boolean { // とりあえずハッシュタグだけ対応する
        logger.dd("url[$url], text[$text]")
        if (text.startsWith("#")) {
            val hashTag = text.substring(1)
            logger.dd("ハッシュタグ[$hashTag]なので検索Activityを開く")
            ShowMkyHashtagSearchActivityPresenter(this).showHashtagSearchActivity(hashTag, url = url)
            return true
        }
        return false
    }

    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()
        // The floating action button is turned off while this page is the active pager item.
        mainActivityViewModel.fabEnabled.value = false
    }

    override fun onActivatedOnViewPagerCompat() {
        fennoRiaActivity?.showAppBarLayoutToolbar(true)
        // The cached profile is loaded only while nothing has been loaded yet, so reactivating a
        // tab does not overwrite fresher data.
        if (user == null) {
            // 未ロードならキャッシュからロードする
            MkyProfileCacheFileLoader(this, paneInfo).startAsync()
        }
    }

    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            // Only the reload button is handled; false for other buttons lets the toolbar apply
            // its own behaviour.
            BottomToolbarFunction.RELOAD -> onClickToolbarUpdateButton()
            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.dd("start")
        // Both view models receive the pager view model in onCreate, before onViewCreated, because
        // render code reads tab account data through pagerFragmentViewModel.
        misskeyFragmentViewModel.onCreate(pagerFragmentViewModel)
        setHasOptionsMenu(true)
        viewModel.onCreate(pagerFragmentViewModel)
        // Server emojis are requested early so that the cached emoji map is filled by the time
        // names and descriptions are converted.
        viewModel.loadMisskeyServerEmojisIfNeed()
        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.dd("start: id[" + pagerFragmentViewModel.tabAccountIdWIN + "]")

        // viewBindingの準備
        binding = FragmentMkyProfileBinding.inflate(inflater, container, false)

        // 初期設定
        // プロフィール画像タップで拡大表示を可能にする
        binding.usericonImageView.setOnClickListener {
            logger.ii("▼サムネイルクリック")
            // Nothing happens when the avatar is tapped before a user has loaded.
            user?.let { u ->
                u.avatarUrl!!.let { url ->
                    val intent = activityProvider.createImageViewerActivityIntent(
                        requireContext(),
                        ImageViewerMediaParam(url, u.actualUrl(pagerFragmentViewModel.tabAccountInstanceName))
                    )
                    startActivity(intent)
                }
            }
        }
        binding.backgroundImageView.setOnClickListener {
            logger.ii("▼背景画像クリック")
            // A user without a banner URL opens no viewer.
            user?.let { u ->
                u.bannerUrl?.let { url ->
                    val intent = activityProvider.createImageViewerActivityIntent(
                        requireContext(),
                        ImageViewerMediaParam(url, u.actualUrl(pagerFragmentViewModel.tabAccountInstanceName))
                    )
                    startActivity(intent)
                }
            }
        }
        // Every text view under the root has its fallback line spacing adjusted; the return value
        // is only logged.
        val fixed = SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)
        logger.dd("fixed fallbackLineSpacing: $fixed")

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)

        // 最後にビューを返す
        return binding.root
    }

    /**
     * long タップ時
     */
    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        // Long-pressing reload does nothing, and false reports that the press was not consumed.
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> {
                // 現時点では未対応
                return false
            }
            else -> false
        }
    }

    /**
     * This page has no swipe-to-refresh; reloads come only from the toolbar and the edit-screen
     * result.
     */
    override fun onRefresh() {
        logger.dd("skip")
    }

    override fun setSwipeRefreshLayoutRefreshing(isRefreshing: Boolean) {
        logger.dd("skip")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.dd("")

        // Whether cached data is loaded depends on whether the view model still holds a user, for
        // example after the view was recreated.
        if (user == null) {
            // 未ロードならキャッシュからロードする
            // リアクティブに更新（ここで viewModel.user に反映されれば後続処理（renderなど）が走る）
            viewModel.user.value = viewModel.user.value

            // キャッシュからユーザー情報を取得する
            MkyProfileCacheFileLoader(this, paneInfo).startAsync()
        } else {
            logger.dd("re-rendering")
        }

        // setupView must run before setupViewModels, because the observers immediately render into
        // views whose colors and listeners are set here.
        setupView()

        setupViewModels()

        // The emoji redraw loop is started last, once the views it invalidates have their text.
        setupAnimationEmojiRenderer()

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    /**
     * Applies theme-dependent colors, shadows, fonts and icons, and wires every click handler; the
     * handlers read user and the relation when tapped, so they work with whatever data has loaded
     * by then.
     */
    private fun setupView() {
        // region: 文字色適用

        val theme = Theme.currentTheme
        val textColor = if (theme.isLightTheme) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        // A near-white shadow in light themes and a near-black one in dark themes keep the text
        // readable over the banner.
        val shadowColor = if (theme.isLightTheme) 0xFFFCFCFC.toInt() else 0xFF0A0C0D.toInt()
        binding.protectedIcon.setImageDrawable(TPIcons.protected.toDrawable(requireContext()))
        binding.blockingIcon.setImageDrawable(TPIcons.block.toDrawable(requireContext()))
        binding.screenNameText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(textColor)
            setShadowLayer(2f, 2f, 2f, shadowColor)
        }
        binding.followedText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(textColor)
            setShadowLayer(2f, 2f, 2f, shadowColor)
        }
        binding.followButton.run {
            setCompoundDrawablesWithIntrinsicBounds(TPIcons.followOnMastodon.toDrawable(requireContext()), null, null, null)
            setOnClickListener {
                logger.ii("▼フォローボタン")
                // Follow or unfollow is confirmed in a dialog before anything is sent.
                FollowUnfollowPresenterForMkyProfileFragment(this@MkyProfileFragment).showFollowOrUnfollowConfirmDialog()
            }
        }
        binding.nameText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(textColor)
            setShadowLayer(2f, 2f, 2f, shadowColor)
        }
        binding.descriptionText.run {
            movementMethod = MyLinkMovementMethod.getInstance()
            FontUtil.setAppTypeface(this)
            setTextColor(textColor)
            setShadowLayer(2f, 2f, 2f, shadowColor)
            setOnLongClickListener {
                // テキスト選択画面を開く
                val u = user ?: return@setOnLongClickListener false
                // The selector shows the raw description text, not the converted spans shown in
                // the view.
                val userDescription = u.description ?: ""
                val intent = activityProvider.createTextSelectorActivityIntent(requireContext(), userDescription)
                startActivity(intent)
                true
            }
        }
        binding.locationText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(textColor)
            setShadowLayer(2f, 2f, 2f, shadowColor)
        }
        binding.urlText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(textColor)
            setShadowLayer(2f, 2f, 2f, shadowColor)
            setOnClickListener {
                // Opens the view model's URL text in an external browser.
                val link = viewModel.urlAsCharSequence
                fennoRiaActivity?.openExternalBrowser(link.toString())
            }
            setOnLongClickListener {
                val link = viewModel.urlAsCharSequence
                fennoRiaActivity?.mainUseCaseProvider?.showUrlSubMenu(fennoRiaActivity!!, link.toString())
                true
            }
        }
        binding.createdDateText.run {
            setTextColor(theme.dateTextColor.value)
        }
        // Count texts use a color state list, so their color can change with the pressed state of
        // the clickable area.
        val countTextColor = AppCompatResources.getColorStateList(requireContext(), R.color.profile_button_text)
        binding.noteCountText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(countTextColor)
        }
        binding.tweetCountCaptionText.run {
            setTextColor(countTextColor)
            FontUtil.setAppTypeface(this)
        }
        // The same listener is set on the count, its caption and their parent, so a tap anywhere
        // in that area opens the note tab.
        val tweetCountClickListener = View.OnClickListener {
            logger.ii("▼ノート数クリック")
            // The note tab is opened for the tab account, not for the viewed user.
            fennoRiaActivity?.mainUseCaseProvider?.moveTabPresenter(fennoRiaActivity!!)?.moveToNoteTabOrStartActivity(tabAccountIdWIN)
        }
        (binding.noteCountText.parent as View).setOnClickListener(tweetCountClickListener)
        binding.noteCountText.setOnClickListener(tweetCountClickListener)
        binding.tweetCountCaptionText.setOnClickListener(tweetCountClickListener)
        binding.followingCountText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(countTextColor)
        }
        binding.followingCountCaptionText.run {
            setTextColor(countTextColor)
            FontUtil.setAppTypeface(this)
        }
        val followingCountClickListener = View.OnClickListener {
            // Taps before the user has loaded are ignored, because the follow list needs the
            // user's id.
            val user = user ?: return@OnClickListener
            logger.ii("▼フォロー数クリック")
            // The screen name is built with the tab account's instance name, so the follow list
            // opens for this user on that server.
            LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showFollow(user.id, user.toScreenNameWIN(tabAccountIdWIN.instanceName))
        }
        (binding.followingCountText.parent as View).setOnClickListener(followingCountClickListener)
        binding.followingCountText.setOnClickListener(followingCountClickListener)
        binding.followingCountCaptionText.setOnClickListener(followingCountClickListener)
        binding.followerCountText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(countTextColor)
        }
        binding.followerCountCaptionText.run {
            setTextColor(countTextColor)
            FontUtil.setAppTypeface(this)
        }
        // Opens the user's follower list; like the following list, it needs a loaded user.
        val followerCountClickListener = View.OnClickListener {
            val user = user ?: return@OnClickListener
            logger.ii("▼フォロワー数クリック")
            LaunchMkyMainActivityPresenter(fennoRiaActivity!!, tabAccountIdWIN).showFollower(user.id, user.toScreenNameWIN(tabAccountIdWIN.instanceName))
        }
        binding.followerCountLinearLayout.setOnClickListener(followerCountClickListener)
        binding.followerCountText.setOnClickListener(followerCountClickListener)
        binding.followerCountCaptionText.setOnClickListener(followerCountClickListener)
        binding.profileEditButton.run {
            setCompoundDrawablesWithIntrinsicBounds(TPIcons.profileEdit.toDrawable(requireContext()), null, null, null)
            setOnClickListener {
                logger.ii("▼プロフィール編集")
                val intent = Intent(activity, MkyProfileEditActivityAlias::class.java)
                // The edit screen gets the tab account's id and instance name; its result triggers
                // a reload through profileEditLauncher.
                intent.putExtra("ACCOUNT_ID", tabAccountIdWIN.accountId.value)
                intent.putExtra("INSTANCE_NAME", tabAccountIdWIN.instanceName.rawValue)
                profileEditLauncher.launch(intent)
            }
        }
        binding.sendMentionButton.run {
            setCompoundDrawablesWithIntrinsicBounds(TPIcons.reply.toDrawable(requireContext()), null, null, null)
            setOnClickListener {
                logger.ii("▼@ノートを送信する")
                val sendNoteIntent = activityProvider.createNoteComposeActivityIntent(activity, tabAccountIdWIN)
                // Without a loaded user the compose screen opens with no mention prefilled.
                if (user != null) {
                    sendNoteIntent.putExtra("BODY", "@${user?.screenNameWithHost} ")
                }
                startActivity(sendNoteIntent)
            }
        }
        binding.sendDmButton.run {
            setCompoundDrawablesWithIntrinsicBounds(TPIcons.dm.toDrawable(requireContext()), null, null, null)
            setOnClickListener {
                // DMs are blocked until the relationship has loaded, because the blocked flag
                // decides whether sending is allowed.
                val relation = viewModel.relation.value ?: return@setOnClickListener

                logger.ii("▼メッセージを送信する")
                if (!relation.blocked) {
                    val sendDmIntent = activityProvider.createNoteComposeActivityIntent(activity, tabAccountIdWIN)
                    sendDmIntent.putExtra("BODY", "@${user?.screenNameWithHost} ")
                    // A direct message is a note that starts with a mention of the user and has
                    // the Specified visibility, so only mentioned users can see it.
                    sendDmIntent.putExtra("VISIBILITY", MkyVisibilityType.Specified.rawValue)
                    startActivity(sendDmIntent)
                } else {
                    Toast.makeText(activity, R.string.cannot_send_dm, Toast.LENGTH_SHORT).show()
                }
            }
        }
        binding.anotherButton.run {
            // The overflow icon variant is chosen to match the light or dark theme.
            setCompoundDrawablesWithIntrinsicBounds(
                if (theme.isLightTheme) R.drawable.ic_menu_moreoverflow_normal_holo_light else R.drawable.ic_menu_moreoverflow_normal_holo_dark,
                0, 0, 0
            )
            setOnClickListener {
                logger.ii("▼その他メニュー")
                ShowMkyProfileUserOtherMenuPresenter(this@MkyProfileFragment).showOtherMenu()
            }
        }
        // endregion
    }

    /**
     * Connects the three observable values to the views. Each observer runs again whenever its
     * value changes, and once when it is registered if a value is already set.
     */
    private fun setupViewModels() {

        // リアルタイムに状態を更新
        viewModel.user.observe(viewLifecycleOwner) { user ->
            logger.dd("user updated[@${user?.screenNameWithHost}]")

            val currentScreenNameWIN = paneInfo.param.screenNameWIN
            // The page is the tab's home profile only when no screen name was passed in the pane
            // parameters.
            viewModel.isHomeProfileTab.value = currentScreenNameWIN == null // 自分のユーザーIDのプロフ読み込みはnull許可
            // isMe is true for the home profile, or when the loaded id matches the tab account's
            // id, which is how a user opened by name can still turn out to be the logged-in
            // account.
            viewModel.isMe.value = (currentScreenNameWIN == null) || (targetUserId == pagerFragmentViewModel.tabAccountIdWIN.accountId.value)
            logger.dd("isHomeProfileTab[${viewModel.isHomeProfileTab.value}], isMe[${viewModel.isMe.value}]")

            // Rendering happens after isMe is updated, so renderFollowButton, which doRender does
            // not call, sees the matching value through the isMe observer.
            doRender()
        }

        // リアルタイムに状態を更新
        viewModel.relation.observe(viewLifecycleOwner) { r ->
            logger.dd("relation updated[$r]")

            val context = requireContext()
            binding.mutualIcon.run {
                // The mutual icon is hidden unless at least one side follows the other.
                visibility = if (r?.followed == true || r?.following == true) View.VISIBLE else View.GONE
                // Both directions give the mutual-follow icon, only followed gives the followed
                // icon, only following gives the following icon.
                val mutualIcon = when {
                    r?.followed == true -> {
                        if (r.following) TPIcons.mutualFollow else TPIcons.followed
                    }
                    r?.following == true -> {
                        TPIcons.following
                    }
                    else -> null
                }?.toDrawable(context)
                // When no icon applies, the previous drawable stays, but the view is hidden at
                // that point.
                mutualIcon?.let { setImageDrawable(it) }
            }
            binding.followedText.visibility = if (r?.followed == true) View.VISIBLE else View.GONE
            // Re-evaluated here because doRender only checks blocking when the user changes, and
            // the relationship usually arrives later.
            binding.blockingIcon.visibility = if (viewModel.relation.value?.blocking == true) View.VISIBLE else View.GONE
            renderFollowButton()
        }

        // リアルタイムに（ログインユーザーがこのユーザーさんですか？）を更新
        viewModel.isMe.observe(viewLifecycleOwner) {
            renderFollowButton()

            val isMe = viewModel.isMe.value == true
            // The edit button also needs a loaded user, so it stays hidden on the home profile
            // until data arrives.
            binding.profileEditButton.visibility = if (user != null && isMe) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // 自分に@、はない。
            binding.sendMentionButton.visibility = if (isMe) { View.GONE } else { View.VISIBLE }
            binding.sendDmButton.visibility = if (isMe) { View.GONE} else {View.VISIBLE}

            // 自分の場合とユーザー未ロード時の「その他」ボタンはデバッグモードのときだけ表示する
            binding.anotherButton.visibility = if (user == null || isMe) {
                if (TkConfig.debugMode.value) View.VISIBLE else View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    /**
     * Animated emoji only advance when their view is redrawn, so this loop invalidates name and
     * description five times per second while the view is resumed.
     */
    private fun setupAnimationEmojiRenderer() {
        // The block is tied to the view's lifecycle, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenResumed {
            logger.dd("start")

            // Resume 状態でなければ何もしない
            if (viewLifecycleOwner.lifecycle.currentState != Lifecycle.State.RESUMED) {
                logger.dd("end")
                return@launchWhenResumed
            }

            // チラチラ対策で0.2秒待ってから描画
            delay(200)

            // The loop checks the state after each redraw and breaks once the view leaves RESUMED,
            // so it ends instead of waiting for the next resume.
            while (true) {
                listOf(binding.nameText, binding.descriptionText).forEach { tv ->
                    // 絵文字が含まれている時だけ再描画する
                    if (isTextContainsEmojiSpan(tv)) {
                        tv.invalidate()
                    }
                }

                // resume状態が解除されたらもう呼び出さない
                if (viewLifecycleOwner.lifecycle.currentState != Lifecycle.State.RESUMED) {
                    logger.dd("end")
                    break
                }

                val sleep = 200 // 5FPS
                delay(sleep.toLong())
            }
        }
    }

    /**
     * Clearing the job info marks nothing as running, and the toolbar is told to refresh its
     * loading indicator.
     */
    override fun doCancelTask() {
        pagerFragmentViewModel.clearCurrentJobInfo()
        mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    override fun doReload() {
        logger.dd("")
        // Without a logged-in account nothing is fetched and the current display is kept.
        if (accountProvider.isAlreadyLogin.not()) {
            return
        }
        // エントリを再取得
        lifecycleScope.launch {
            // The profile is fetched first, and the relationship only if that succeeds, because
            // the relationship lookup needs the loaded user's id.
            val user = MkyProfileLoader(this@MkyProfileFragment).loadAsync()
            // A failed or empty load changes nothing on screen.
            if (user != null) {
                logger.dd("loaded[@${user.screenNameWithHost}=${user.id}]")

                // ユーザー情報の画面反映
                viewModel.user.postValue(user)

                mainActivityViewModel.unreadCountUpdated.call()

                logger.dd("関係性の取得開始[@${user.screenNameWithHost}]")

                // The relationship is fetched from the server by user id instead of being read
                // from the cache file.
                val relation = MkyRelationshipLoader(this@MkyProfileFragment, user.id).loadRelationshipViaAPI()

                logger.dd("関係性の取得完了[@${user.screenNameWithHost}]")

                // フォロー情報を更新
                viewModel.relation.postValue(relation)
            }
        }
    }
}
