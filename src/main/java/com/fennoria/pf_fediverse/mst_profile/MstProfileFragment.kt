/*
 * Shows a Mastodon account profile as one page of a pager. The page includes the header and avatar
 * images, the names, the note, the custom fields table and the counts. It also has follow,
 * mention, DM, profile-edit and other-menu buttons. The shared state is
 * MstProfileFragmentViewModel: user, relationship and isMe are LiveData, and their observers
 * redraw the screen through doRender and renderFollowButton. onViewCreated first seeds user from
 * DBCache or starts MstProfileCacheFileLoader. It then wires views in setupView and registers
 * observers in setupViewModels. doReload fetches the account and then its relationship, and posts
 * both into the view model.
 */
package com.fennoria.pf_fediverse.mst_profile

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import coil.load
import coil.request.CachePolicy
import coil.size.Scale
import coil.transform.CircleCropTransformation
import com.fennoria.core.C
import com.fennoria.core.MstProfileEditActivityAlias
import com.fennoria.core.presenter.LaunchMstMainActivityPresenter
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.core.util.CoreEmojiUtil
import com.fennoria.core.util.MyLinkMovementMethod
import com.fennoria.db_api.DBCache
import com.fennoria.domain.BottomToolbarFunction
import com.fennoria.domain.ScreenNameWIN
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.emoji_api.EmojiHelper
import com.fennoria.emoji_api.EmojiSizeType
import com.fennoria.icon_api.toDrawable
import com.fennoria.mst_core.SSUtil
import com.fennoria.mst_core.toTPEmoji
import com.fennoria.pf_fediverse.mst_profile.databinding.FragmentMstProfileBinding
import com.fennoria.pf_fediverse.mst_profile.presenter.FollowUnfollowPresenterForMstProfileFragment
import com.fennoria.pf_fediverse.mst_profile.presenter.ShowMstProfileUserOtherMenuPresenter
import com.fennoria.pf_fediverse.mst_profile.usecase.MstProfileCacheFileLoader
import com.fennoria.pf_fediverse.mst_profile.usecase.MstProfileLoader
import com.fennoria.pf_fediverse.mst_profile.usecase.MstRelationshipLoaderForProfileFragment
import com.fennoria.pf_fediverse.mst_profile.util.MstProfileFragmentUtil
import com.fennoria.pf_fediverse.mst_timeline.MastodonFragmentViewModel
import com.fennoria.pf_fediverse.mst_timeline.presenter.ShowMstHashtagSearchActivityPresenter
import com.fennoria.pf_api.BottomToolbarListener
import com.fennoria.pf_timeline_fragment_api.MstProfileFragmentInterface
import com.fennoria.pf_core.PagerFragmentImpl
import com.fennoria.pf_core.presenter.RecyclerViewPresenter
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.FontUtil
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.TPCalckeyUtil
import com.fennoria.core_fediverse.util.TPFediverseDateTimeUtil
import com.fennoria.shared_core.util.TPHtmlUtil
import kotlinx.coroutines.launch
import mastodon4j.api.entity.Account
import mastodon4j.api.entity.Status
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Acts as a pager page, a bottom toolbar listener and a Koin component, so emojiHelper can be
 * obtained with inject().
 */
class MstProfileFragment : PagerFragmentImpl(), MstProfileFragmentInterface,
    BottomToolbarListener,
    KoinComponent {

    /**
     * Scoped to this fragment; onCreate links it to pagerFragmentViewModel, and the other-menu
     * presenter receives it.
     */
    override val mastodonFragmentViewModel: MastodonFragmentViewModel by viewModels()

    /**
     * Built through SavedStateViewModelFactory with the application and this fragment as the
     * saved-state owner, so its values live as long as the fragment instance.
     */
    val viewModel: MstProfileFragmentViewModel by viewModels {
        SavedStateViewModelFactory(requireActivity().application, this)
    }

    /**
     * Assigned in onCreateView; setupView, doRender and the observers all touch it, so none of
     * them may run before onCreateView.
     */
    private lateinit var binding: FragmentMstProfileBinding

    /**
     * Resolved lazily from Koin on first access.
     */
    private val emojiHelper: EmojiHelper by inject()

    /**
     * Created on first use with requireActivity(), so the first emoji render must happen while
     * attached. The callback calls doRender, which redraws every emoji-bearing text, including the
     * fields table, once images finish loading.
     */
    private val mImageGetter by lazy {
        EmojiImageGetterWithRedrawLogic(
            requireActivity()
        ) {
            // 絵文字の読み込み後に再描画する
            doRender()
        }
    }

    /**
     * Registered in a property initializer, which satisfies the rule that
     * registerForActivityResult runs before the fragment is started. The result code is ignored
     * and a reload is always started.
     */
    private val profileEditLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            logger.dd("プロフィール画像更新済み or プロフィール編集済みの可能性があるので毎回リロードする")
            lifecycleScope.launch {
                doReload()
            }
        }

    /**
     * Created lazily on first access, using the fragment's logger.
     */
    override val mRecyclerViewPresenter: RecyclerViewPresenter by lazy {
        RecyclerViewPresenter(logger)
    }

    /**
     * Formats createdAt and drops a trailing time part. For example, a formatted "2020/01/05
     * 12:34" becomes "2020/01/05", while text without a trailing " h:mm" stays unchanged. A null
     * createdAt is passed on as "".
     */
    private fun formatSince(createdAt: String?): String {
        val dateString = TPFediverseDateTimeUtil.formatDateTextOrElapsedTimeForMastodonDateString(context, createdAt ?: "")
        return dateString.replace(Regex(" \\d+:\\d{2}\$"), "")
    }

    /**
     * Toggles between cancelling the running job and reloading. It always returns true, so the
     * toolbar click counts as handled.
     */
    private fun onClickToolbarUpdateButton(): Boolean {
        if (pagerFragmentViewModel.isCurrentJobRunning()) {
            // キャンセル
            doCancelTask()
        } else {
            // リロード
            doReload()
        }
        return true
    }

    /**
     * フィールド用TextViewの設定
     */
    private fun prepareFieldTextView(textView: TextView) {
        // Picks black or white text by the current theme, the same choice setupView makes for
        // header texts.
        val textColor = if (Theme.currentTheme.isLightTheme) Color.BLACK else Color.WHITE

        // リンクを動作させるための設定
        textView.movementMethod = MyLinkMovementMethod.getInstance()

        FontUtil.setAppTypeface(textView)

        textView.setTextColor(textColor)
    }

    /**
     * Rebuilds the fields table from scratch on every doRender, so repeated renders never stack up
     * rows. A null user leaves the table empty.
     */
    private fun renderFieldsTable(user: Account?) {
        // いったんクリア
        binding.fieldsTable.removeAllViewsInLayout()

        // Returns after the clear, so an unloaded user shows no leftover rows from a previous
        // account.
        if (user == null) return

        // 項目毎にTableRowを生成
        if (user.fields.isNotEmpty()) {
            for ((index, field) in user.fields.withIndex()) {
                val layoutInflater = layoutInflater
                val fieldsTable = binding.fieldsTable
                val fragmentMstProfileFieldsTableRow =
                    R.layout.fragment_mst_profile_fields_table_row
                // With attachToRoot true, inflate returns the table rather than the row. The new
                // row is therefore fetched by index, which matches the field index only because
                // the table was cleared first.
                layoutInflater.inflate(fragmentMstProfileFieldsTableRow, fieldsTable, true)
                val tableRow = binding.fieldsTable.getChildAt(index) as TableRow

                // name
                val name = field.name
                // The field name is plain text with only custom emoji shortcodes replaced. The
                // value below goes through the same note-to-description conversion as the profile
                // note.
                val nameSpanned = SpannableStringBuilder().append(name)
                CoreEmojiUtil.replaceTPEmojiToImageSpan(
                    nameSpanned,
                    emojiHelper,
                    mImageGetter,
                    user.emojis.map { it.toTPEmoji },
                    EmojiSizeType.Name
                )

                // The row layout must contain nameTextView and valueTextView, or the !! throws.
                val nameTextView = tableRow.findViewById<TextView>(R.id.nameTextView)!!
                prepareFieldTextView(nameTextView)
                nameTextView.text = nameSpanned

                // value
                val valueTextView = tableRow.findViewById<TextView>(R.id.valueTextView)!!
                prepareFieldTextView(valueTextView)
                valueTextView.text = MstProfileFragmentUtil.makeDescriptionFromNote(
                    field.value,
                    user.emojis,
                    mImageGetter,
                    emojiHelper,
                )
            }
        }
    }

    /**
     * Decides the follow button state from isMe and relationship. It hides the button for your own
     * account, shows it without a label while the relationship is unknown, and otherwise shows
     * Following or Follow. Both the relationship and isMe observers call it.
     */
    private fun renderFollowButton() {
        val relationship = viewModel.relationship.value
        val isMe = viewModel.isMe.value == true

        val profileEditButton = binding.followButton

        when {
            isMe -> {
                // 自分の場合は非表示
                profileEditButton.visibility = View.GONE
            }
            // With no relationship loaded yet, the button stays visible with empty text until the
            // relationship observer fires again.
            relationship == null -> {
                // 関係性が未取得の場合はテキストなしで表示
                profileEditButton.visibility = View.VISIBLE
                profileEditButton.text = ""
            }
            else -> {
                profileEditButton.visibility = View.VISIBLE
                profileEditButton.setText(if (relationship.isFollowing) R.string.following else R.string.follow)
            }
        }
    }

    /**
     * Applies one-time styling and click listeners to the header views. The listeners read user,
     * url and relationship at click time, so they work with data that arrives after setup.
     */
    private fun setupView() {
        val context = requireContext()
        val isLightTheme = Theme.currentTheme.isLightTheme
        val textColorInt = if (isLightTheme) Color.BLACK else Color.WHITE
        // The shadow colour is chosen by theme and applied identically to every header text below.
        val shadowColorInt = if (isLightTheme) 0xfffcfcfc.toInt() else 0xff0a0c0d.toInt()

        // ユーザID下アイコン
        binding.protectedIcon.setImageDrawable(TPIcons.protected.toDrawable(context))
        binding.blockingIcon.setImageDrawable(TPIcons.block.toDrawable(context))

        // ユーザID（@xxx）
        binding.screenNameText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(textColorInt)
            setShadowLayer(2.0f, 2.0f, 2.0f, shadowColorInt)
        }

        // フォローされている表示
        binding.followedText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(textColorInt)
            setShadowLayer(2.0f, 2.0f, 2.0f, shadowColorInt)
        }

        // フォローボタン
        binding.followButton.run {
            setCompoundDrawablesWithIntrinsicBounds(TPIcons.followOnMastodon.toDrawable(context), null, null, null)
            // A new presenter is created on each tap, and it shows the follow or unfollow
            // confirmation.
            setOnClickListener {
                logger.ii("▼フォローボタン")
                val presenter = FollowUnfollowPresenterForMstProfileFragment(this@MstProfileFragment)
                presenter.showFollowOrUnfollowConfirmDialog()
            }
        }

        // ユーザ名（大きい方）
        binding.nameText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(textColorInt)
            setShadowLayer(2.0f, 2.0f, 2.0f, shadowColorInt)
        }

        // Description（プロフィール）
        binding.descriptionText.run {
            movementMethod = MyLinkMovementMethod.getInstance()

            FontUtil.setAppTypeface(this)
            setTextColor(textColorInt)
            setShadowLayer(2.0f, 2.0f, 2.0f, shadowColorInt)

            // 長押しで本文を選択してコピーできるようにする
            setOnLongClickListener {
                // Returns false while no user is loaded, so the long press is not consumed.
                val account = user ?: return@setOnLongClickListener false
                // The note is reduced to plain text before it is handed to the text selector
                // screen.
                val text = TPHtmlUtil.stripMastodonStyleTagsToView(account.note)
                val intent = activityProvider.createTextSelectorActivityIntent(context, text)
                startActivity(intent)
                true
            }
        }

        // 場所
        binding.locationText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(textColorInt)
            setShadowLayer(2.0f, 2.0f, 2.0f, shadowColorInt)
        }

        // URL
        binding.urlText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(textColorInt)
            setShadowLayer(2.0f, 2.0f, 2.0f, shadowColorInt)
            setOnClickListener {
                // Reads viewModel.url when tapped, not at setup time.
                fennoRiaActivity?.openExternalBrowser(viewModel.url.toString())
            }
            setOnLongClickListener {
                // A long press opens the URL sub-menu instead of the browser and consumes the
                // event.
                fennoRiaActivity?.mainUseCaseProvider?.showUrlSubMenu(fennoRiaActivity!!, viewModel.url.toString())
                true
            }
        }

        // 作成日時
        binding.createdDateText.setTextColor(Theme.currentTheme.dateTextColor.value)

        // Followers等
        val buttonTextColorStateList = ContextCompat.getColorStateList(context, R.color.profile_button_text)
        binding.tootCountText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(buttonTextColorStateList)
        }
        binding.tweetCountCaptionText.run {
            setTextColor(buttonTextColorStateList)
            FontUtil.setAppTypeface(this)
        }
        // The same listener goes on the cell's parent, the count and the caption, so a tap
        // anywhere in the cell switches to the toot tab or opens an activity for tabAccountIdWIN.
        val onClickListenerForTootsCount = View.OnClickListener {
            logger.ii("▼トゥート数クリック")
            fennoRiaActivity?.let { activity ->
                activity.mainUseCaseProvider.moveTabPresenter(activity)
                    .moveToTootTabOrStartActivity(tabAccountIdWIN)
            }
        }
        (binding.tootCountText.parent as View).setOnClickListener(onClickListenerForTootsCount)
        binding.tootCountText.setOnClickListener(onClickListenerForTootsCount)
        binding.tweetCountCaptionText.setOnClickListener(onClickListenerForTootsCount)


        // フォロー中
        binding.followingCountText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(buttonTextColorStateList)
        }
        binding.followingCountCaptionText.run {
            setTextColor(buttonTextColorStateList)
            FontUtil.setAppTypeface(this)
        }
        val onClickListenerForFollowsCount = View.OnClickListener {
            // Does nothing until a user is loaded.
            val user = user ?: return@OnClickListener
            logger.ii("▼フォロー数クリック")
            val activity = fennoRiaActivity!!
            // The screen name is built with the tab account's instance name, paired with the
            // profile user's id.
            val presenter = LaunchMstMainActivityPresenter(activity, tabAccountIdWIN)
            presenter.showFollow(user.id, user.toScreenNameWIN(tabAccountIdWIN.instanceName))
        }
        (binding.followingCountText.parent as View).setOnClickListener(onClickListenerForFollowsCount)
        binding.followingCountText.setOnClickListener(onClickListenerForFollowsCount)
        binding.followingCountCaptionText.setOnClickListener(onClickListenerForFollowsCount)

        // フォロワー
        binding.followerCountText.run {
            FontUtil.setAppTypeface(this)
            setTextColor(buttonTextColorStateList)
        }
        binding.followerCountCaptionText.run {
            setTextColor(buttonTextColorStateList)
            FontUtil.setAppTypeface(this)
        }
        val onClickListenerForFollowersCount = View.OnClickListener {
            val user = user ?: return@OnClickListener
            logger.ii("▼フォロワー数クリック")
            val activity = fennoRiaActivity!!
            val presenter = LaunchMstMainActivityPresenter(activity, tabAccountIdWIN)
            // Mirrors the following-count listener but opens the follower list.
            presenter.showFollower(user.id, user.toScreenNameWIN(tabAccountIdWIN.instanceName))
        }
        // Tapping followerCountLinearLayout opens the follower list.
        binding.followerCountLinearLayout.setOnClickListener(onClickListenerForFollowersCount)
        binding.followerCountText.setOnClickListener(onClickListenerForFollowersCount)
        binding.followerCountCaptionText.setOnClickListener(onClickListenerForFollowersCount)

        // プロフィール編集ボタン
        binding.profileEditButton.run {
            setCompoundDrawablesWithIntrinsicBounds(TPIcons.profileEdit.toDrawable(context), null, null, null)
            setOnClickListener {
                logger.ii("▼プロフィール編集")
                // The extras identify the tab account by ACCOUNT_ID and INSTANCE_NAME. Launching
                // through profileEditLauncher makes the profile reload on return.
                val intent = Intent(activity, MstProfileEditActivityAlias::class.java)
                intent.putExtra("ACCOUNT_ID", tabAccountIdWIN.accountId.value)
                intent.putExtra("INSTANCE_NAME", tabAccountIdWIN.instanceName.rawValue)
                profileEditLauncher.launch(intent)
            }
        }

        // メンション送信ボタン
        binding.sendMentionButton.run {
            setCompoundDrawablesWithIntrinsicBounds(TPIcons.reply.toDrawable(context), null, null, null)
            setOnClickListener {
                logger.ii("▼@ツイートを送信する")
                // When a user is loaded, the compose screen opens with BODY set to "@acct "
                // including the trailing space; otherwise it opens without a body.
                val intent = activityProvider
                    .createTootComposeActivityIntent(activity, tabAccountIdWIN)
                if (user != null) {
                    intent.putExtra("BODY", "@${user?.acct} ")
                }
                startActivity(intent)
            }
        }

        // DM送信ボタン
        binding.sendDmButton.run {
            setCompoundDrawablesWithIntrinsicBounds(TPIcons.dm.toDrawable(context), null, null, null)
            setOnClickListener {
                // Taps are ignored until the relationship has been loaded, because isBlocked
                // decides whether a DM may be composed.
                val relation = viewModel.relationship.value ?: return@setOnClickListener
                logger.ii("▼メッセージを送信する")
                // A DM uses the same "@acct " body plus VISIBILITY set to Direct. If
                // relation.isBlocked is true, only a toast is shown.
                if (!relation.isBlocked) {
                    // 相手からのブロックされていない場合のみDM送信OK
                    val intent = activityProvider.createTootComposeActivityIntent(activity, tabAccountIdWIN)
                    intent.putExtra("BODY", "@${user?.acct} ")
                    intent.putExtra("VISIBILITY", Status.Visibility.Direct.value)
                    startActivity(intent)
                } else {
                    Toast.makeText(activity, R.string.cannot_send_dm, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // その他ボタン
        binding.anotherButton.run {
            // ライトテーマ用アイコンとダークテーマ用アイコンを切替
            setCompoundDrawablesWithIntrinsicBounds(
                if (isLightTheme)
                    R.drawable.ic_menu_moreoverflow_normal_holo_light
                else
                    R.drawable.ic_menu_moreoverflow_normal_holo_dark,
                0,
                0,
                0
            )

            // Passes both this fragment and mastodonFragmentViewModel to the menu presenter.
            setOnClickListener {
                logger.ii("▼その他メニュー")
                ShowMstProfileUserOtherMenuPresenter(this@MstProfileFragment, mastodonFragmentViewModel).showOtherMenu()
            }
        }
    }

    /**
     * Registers observers against viewLifecycleOwner, so they stop with the view. LiveData
     * delivers the current value on registration if one was ever set, which triggers the first
     * render.
     */
    private fun setupViewModels() {
        val lifecycleOwner = viewLifecycleOwner

        viewModel.user.observe(lifecycleOwner) { user ->
            logger.dd("user updated")

            // The page counts as the home profile tab when no screen name parameter was given.
            val isHomeProfileTab = paneInfo.param.screenNameWIN == null
            viewModel.isHomeProfileTab.value = isHomeProfileTab
            // isMe is also true when targetUserId equals the tab account's id. For example, an
            // empty userId parameter makes targetUserId return that id, so isMe is true.
            val isMe = isHomeProfileTab || targetUserId == pagerFragmentViewModel.tabAccountIdWIN.accountId.value
            // Setting isMe dispatches to the isMe observer on every user update, even when the
            // value is unchanged, so the button visibility is refreshed each time.
            viewModel.isMe.value = isMe

            logger.dd("isHomeProfileTab[${viewModel.isHomeProfileTab.value}], isMe[${viewModel.isMe.value}]")
            doRender()
        }

        // Updates the relationship indicators and the follow button whenever the relationship
        // changes.
        viewModel.relationship.observe(lifecycleOwner) { relationship ->
            logger.dd("relationship updated[$relationship]")

            val context = requireContext()

            // 相互アイコン
            binding.mutualIcon.visibility = if (relationship?.isFollowed == true || relationship?.isFollowing == true) View.VISIBLE else View.GONE
            // Followed and following gives mutualFollow, followed only gives followed, and
            // following only gives following. Neither gives null: the previous drawable is kept,
            // but the icon is GONE.
            val mutualIconDrawable =
                (if (relationship?.isFollowed == true) {
                    if (relationship.isFollowing) TPIcons.mutualFollow else TPIcons.followed
                }
                else if (relationship?.isFollowing == true) {
                    TPIcons.following
                }
                else {
                    null
                })?.toDrawable(context)
            if (mutualIconDrawable != null) {
                binding.mutualIcon.setImageDrawable(mutualIconDrawable)
            }

            // フォローされている表示「follows you」
            binding.followedText.visibility = if (relationship?.isFollowed == true) View.VISIBLE else View.GONE

            // ブロックしている
            binding.blockingIcon.visibility = if (viewModel.relationship.value?.isBlocking == true) View.VISIBLE else View.GONE

            // Re-runs the three-way follow button decision now that the relationship has changed.
            renderFollowButton()
        }

        // Switches between the own-profile buttons (edit) and the other-account buttons (mention,
        // DM, other). Edit and other also require a loaded user.
        viewModel.isMe.observe(lifecycleOwner) {
            renderFollowButton()

            // 自分の場合は「プロフィール編集」ボタンを表示、他人の場合は「メッセージを送信する」ボタンを表示
            val isMe = viewModel.isMe.value == true
            binding.profileEditButton.visibility = if (user != null && isMe) View.VISIBLE else View.GONE
            binding.sendMentionButton.visibility = if (isMe) View.GONE else View.VISIBLE
            binding.sendDmButton.visibility = if (isMe) View.GONE else View.VISIBLE

            // その他ボタンは自分以外
            binding.anotherButton.visibility = if (user == null || isMe) View.GONE else View.VISIBLE
        }
    }

    /**
     * Clears the pager's current job and tells the bottom toolbar to refresh its loading state.
     */
    override fun doCancelTask() {
        pagerFragmentViewModel.clearCurrentJobInfo()
        mainActivityViewModel.bottomToolbarLoadingStateUpdated.call()
    }

    /**
     * Does nothing unless an account is logged in. Otherwise it loads the user, then its
     * relationship, in a coroutine bound to the fragment lifecycle.
     */
    override fun doReload() {
        logger.dd("")

        if (accountProvider.isAlreadyLogin) {
            lifecycleScope.launch {
                val user =
                    MstProfileLoader(this@MstProfileFragment).loadAsync() ?: return@launch
                logger.dd("loaded[@${user.acct}=${user.id}]")

                // postValue schedules delivery on the main thread, so observers run later rather
                // than inside this call.
                viewModel.user.postValue(user)

                // Notifies the main activity that unread counts may have changed.
                mainActivityViewModel.unreadCountUpdated.call()

                // 関係性の取得
                logger.dd("関係性の取得開始[@${user.acct}]")
                // The relationship is fetched only after the user, because the loader needs the
                // loaded Account.
                val relationship = MstRelationshipLoaderForProfileFragment(this@MstProfileFragment, user)
                    .loadRelationshipViaAPI()
                logger.dd("関係性の取得完了[@${user.acct}]")
                viewModel.relationship.postValue(relationship)

                // Reposts the user so the user observer runs doRender again, now with the
                // relationship in the view model.
                viewModel.user.postValue(viewModel.user.value) // 強制再レンダリング
            }
        }
    }

    /**
     * Redraws the whole profile from user and viewModel.relationship and can be called any number
     * of times. With no user, images, names and counts become hidden or invisible and texts are
     * emptied.
     */
    @SuppressLint("SetTextI18n")
    fun doRender() {
        val user = user
        logger.dd("${user?.acct}")

        // The URL text comes from the view model, not from the account.
        binding.urlText.text = viewModel.url

        // background image
        binding.backgroundImageView.visibility = if (user != null) View.VISIBLE else View.GONE
        if (user != null) {
            val backgroundImageUrl = user.header
            logger.dd("backgroundImageUrl[$backgroundImageUrl]")
            if (!backgroundImageUrl.isNullOrEmpty()) {
                // Memory caching is disabled for the header. The custom target sets the drawable
                // only on success, so a failed load leaves the current image.
                binding.backgroundImageView.load(backgroundImageUrl) {
                    memoryCachePolicy(CachePolicy.DISABLED)
                    target(
                        onStart = {},
                        onError = {},
                        onSuccess = { result ->
                            val width = result.intrinsicWidth
                            val height = result.intrinsicHeight
                            logger.dd("onSuccess -> drawable[$width, $height]")
                            binding.backgroundImageView.setImageDrawable(result)
                        },
                    )
                    scale(Scale.FIT)
                }

                // 明るさを調整
                val isLightTheme = Theme.currentTheme.isLightTheme
                // The theme-dependent colour filter is applied whenever a header URL exists,
                // independent of whether the load succeeds.
                binding.backgroundImageView.setColorFilter(
                    if (isLightTheme) 0x80ffffff.toInt() else 0x80000000.toInt()
                )
            }
        }

        // user icon
        binding.usericonImageView.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
        if (user != null) {
            val iconUrl = user.avatar
            logger.d("prepareImageView, load, [$iconUrl]")
            // The rounded-thumbnail setting is read at render time, so a config change shows on
            // the next render.
            val useRoundedThumbnail = TPConfig.useRoundedThumbnail.value
            // ネットワーク経由で画像をロード
            binding.usericonImageView.load(iconUrl) {
                if (useRoundedThumbnail) {
                    transformations(CircleCropTransformation())
                }
            }
        }

        // display name
        binding.nameText.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
        run {
            val displayName = user?.getDisplayNameOrUserName() ?: ""
            val spannable = SpannableStringBuilder(displayName)
            // Emoji replacement is skipped when the account has no emoji list, leaving the plain
            // display name.
            if (user != null && user.emojis != null) {
                CoreEmojiUtil.replaceTPEmojiToImageSpan(
                    spannable,
                    emojiHelper,
                    mImageGetter,
                    user.emojis.map { it.toTPEmoji },
                    EmojiSizeType.Name,
                )
            }
            binding.nameText.text = spannable
        }

        // The protected icon is always hidden by this render.
        binding.protectedIcon.visibility = View.GONE

        // The verified icon is always hidden by this render.
        binding.verifiedIcon.visibility = View.GONE

        // ブロックしている場合は「ブロックしている」アイコン
        binding.blockingIcon.visibility = if (viewModel.relationship.value?.isBlocking == true) View.VISIBLE else View.GONE

        // screenname
        binding.screenNameText.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
        // Sets the screen name to "@" plus acct.
        binding.screenNameText.text = "@${user?.acct}"

        // description
        binding.descriptionText.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
        // The note is converted with the account's emojis. With no user, the text is "".
        binding.descriptionText.text =
            user?.let {
                MstProfileFragmentUtil.makeDescriptionFromNote(
                    it.note,
                    it.emojis,
                    mImageGetter,
                    emojiHelper,
                )
            } ?: ""

        // description table
        renderFieldsTable(user)

        // location
        binding.locationText.visibility = View.GONE

        // statuses counts
        binding.tootCountText.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
        // Each count is formatted through formatCountText, which receives null when no user is
        // loaded.
        binding.tootCountText.text = MstProfileFragmentUtil.formatCountText(user?.statusesCount)
        // The following count follows the same visibility and formatting as the toot count.
        binding.followingCountText.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
        binding.followingCountText.text = MstProfileFragmentUtil.formatCountText(user?.followingCount)
        // The follower count follows the same visibility and formatting as the toot count.
        binding.followerCountText.visibility = if (user != null) View.VISIBLE else View.INVISIBLE
        binding.followerCountText.text = MstProfileFragmentUtil.formatCountText(user?.followersCount)

        // since ...
        binding.createdDateText.visibility = if (user == null) View.INVISIBLE else View.VISIBLE
        // With no user, formatSince still runs with a null date, and the view is INVISIBLE.
        binding.createdDateText.text = "since: " + formatSince(user?.createdAt)
    }

    /**
     * Falls back to the tab account's own screen name when the pane parameter has none.
     */
    fun getTargetScreenNameWIN(): ScreenNameWIN? {
        // パラメータで指定されていればそのユーザ、なければ自分のユーザ
        return paneInfo.param.screenNameWIN ?: pagerFragmentViewModel.tabAccountScreenNameWIN
    }

    /**
     * An empty userId parameter means your own profile, and the tab account id is returned.
     * Otherwise the parameter is converted by TPCalckeyUtil according to the tab's instance name.
     */
    val targetUserId: String
        get() {
            val paramUserId = paneInfo.param.userId

            if (paramUserId == "") {
                // ユーザID未指定時は自分のIDを返す
                return pagerFragmentViewModel.tabAccountIdWIN.accountId.value
            }

            // Calckeyインスタンスの場合はaidをIDに変換する
            return TPCalckeyUtil.aidToCalckeyIdIfCalckeyInstance(paramUserId, tabAccountIdWIN.instanceName)
        }

    /**
     * Reads through to the view model each time, so every caller sees the latest posted user.
     */
    override val user: Account?
        get() = viewModel.user.value

    /**
     * Handles link taps from profile texts. Text starting with "#" opens hashtag search, so
     * "#kotlin" searches "kotlin" with its URL. Other links return false and are left to default
     * handling.
     */
    override fun handleTextViewLink(url: String, text: String): Boolean {
        logger.dd("url[$url], text[$text]")
        if (text.startsWith("#")) {
            val hashTag = text.substring(1)
            logger.dd("ハッシュタグ[$hashTag]なので検索Activityを開く")
            ShowMstHashtagSearchActivityPresenter(this).showHashtagSearchActivity(hashTag, url)
            return true
        }
        return false
    }

    /**
     * Disables the floating action button while this page is active.
     */
    override fun onActivatedOnViewPager() {
        super.onActivatedOnViewPager()

        // FAB表示切替
        mainActivityViewModel.fabEnabled.value = false
    }

    /**
     * Shows the toolbar and, if no user is loaded yet, starts loading the cached profile file for
     * this pane.
     */
    override fun onActivatedOnViewPagerCompat() {
        // ツールバーを表示
        fennoRiaActivity?.showAppBarLayoutToolbar(true)

        if (user == null) {
            MstProfileCacheFileLoader(this, paneInfo).startAsync()
        }
    }

    /**
     * Only RELOAD is handled; every other function returns false.
     */
    override fun onClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return when (buttonFunction) {
            BottomToolbarFunction.RELOAD -> onClickToolbarUpdateButton()
            else -> false
        }
    }

    /**
     * Links mastodonFragmentViewModel to the pager's view model before any view exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.dd("start")

        // ViewModel設定
        mastodonFragmentViewModel.onCreate(pagerFragmentViewModel)

        // Declares that this fragment contributes to the options menu.
        setHasOptionsMenu(true)

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    /**
     * Inflates the binding and wires only the two image taps here; every other view is set up in
     * setupView from onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        logger.dd("start")

        binding = FragmentMstProfileBinding.inflate(inflater, container, false)

        // ユーザアイコンクリックで原寸で開く
        binding.usericonImageView.setOnClickListener {
            logger.ii("▼サムネイルクリック")
            // Opens the avatar in the image viewer, passing the profile URL along, and ignores
            // taps until a user is loaded.
            val user = user ?: return@setOnClickListener
            val iconUrl = user.avatar
            startActivity(activityProvider.createImageViewerActivityIntent(requireContext(), ImageViewerMediaParam(iconUrl, user.url)))
        }

        // 背景画像クリックで原寸で開く
        binding.backgroundImageView.setOnClickListener {
            logger.ii("▼背景画像クリック")
            val user = user ?: return@setOnClickListener
            // Ignores the tap when the account has no header image.
            val backgroundImageUrl = user.header ?: return@setOnClickListener
            startActivity(activityProvider.createImageViewerActivityIntent(requireContext(), ImageViewerMediaParam(backgroundImageUrl, user.url)))
        }

        // Android 9 以降の fallbackLineSpacing 対策
        val count = SharedUtil.fixAllTextViewFallbackLineSpacingOnAndroid9OrLater(binding.root)
        logger.dd("fixed fallbackLineSpacing: $count")

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)

        return binding.root
    }

    /**
     * Long presses on toolbar buttons are never handled here.
     */
    override fun onLongClickBottomToolbarButton(buttonFunction: BottomToolbarFunction): Boolean {
        return false
    }

    /**
     * Swipe refresh is ignored; reloading goes through the toolbar button instead.
     */
    override fun onRefresh() {
        logger.dd("skip")
        // スワイプリフレッシュは動作させない
    }

    /**
     * Seeds the user before setupView and setupViewModels, so the observers registered last render
     * with the binding ready.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        logger.dd("")

        // キャッシュがあるならまずはキャッシュから表示
        if (user == null) {
            // A cached account for targetUserId is shown at once, and its relationship load starts
            // alongside.
            val userId = targetUserId
            DBCache.sMstUserCacheByUserId.get(userId)?.let { user ->
                viewModel.user.value = user
                MstRelationshipLoaderForProfileFragment(this@MstProfileFragment, user).startAsync()
            }
        }

        // ViewModelからレンダリングしてみる
        if (user == null) {
            // Assigns null to itself so LiveData counts a value as set. Without this, the user
            // observer registered later would never fire, and the empty layout would not be
            // rendered.
            viewModel.user.value = viewModel.user.value // force rendering

            // キャッシュがないとき
            MstProfileCacheFileLoader(this@MstProfileFragment, paneInfo).startAsync()
        } else {
            logger.dd("re-rendering")
        }

        // setupView must precede setupViewModels, because the first observer dispatch calls
        // doRender on the styled views.
        setupView()
        setupViewModels()

        logger.iiWithElapsedTime("startupseq[{elapsed}ms] done", C.sStartedAt)
    }

    /**
     * There is no dialog for this page to close.
     */
    override fun safeCloseCurrentDialog() {
    }

    /**
     * Refresh-indicator requests are ignored, matching onRefresh.
     */
    override fun setSwipeRefreshLayoutRefreshing(refreshing: Boolean) {
        logger.dd("skip")
        // スワイプリフレッシュは動作させない
    }

    /**
     * Delegates to SSUtil with the attached context; requireContext throws when the fragment is
     * detached.
     */
    fun replaceTootsBoostFavorites(string: String): String {
        return SSUtil.replaceTootsBoostFavorites(requireContext(), string)
    }

    /**
     * Same as the string overload, but starts from a string resource id.
     */
    fun replaceTootsBoostFavorites(@StringRes id: Int): String {
        return SSUtil.replaceTootsBoostFavorites(requireContext(), id)
    }
}
