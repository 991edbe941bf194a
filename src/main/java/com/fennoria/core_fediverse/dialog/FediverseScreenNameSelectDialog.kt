/*
 * Shows a dialog where the user types or picks a fediverse screen name (full acct) for one
 * account. Names come from a local user-info store, filtered by the text in the edit field.
 * onCreate builds the views and calls loadInitialData. That reads up to 50 stored entries and,
 * when fewer come back, fetches one page of followings from Mastodon or Misskey, saves the new
 * ones and appends them. Typing re-queries the store with the text as prefix, and the reload
 * button fetches 80 followings and 80 followers into the store. mUserInfoList backs the list
 * adapter, mLastTextEditText holds the last applied filter, and mLoadUserInfoJob makes sure only
 * the newest query updates the list.
 */
package com.fennoria.core_fediverse.dialog

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatDialog
import androidx.fragment.app.FragmentActivity

import com.fennoria.auth_api.AccountRepository
import com.fennoria.common.R as CommonResources
import com.fennoria.core.R as CoreResources
import com.fennoria.core.dialog.ScreenNameSelectDialogAdapter
import com.fennoria.core.ui.EmojiImageGetterWithRedrawLogic
import com.fennoria.shared_core.util.Mastodon4jUtil
import com.fennoria.core_fediverse.MstUtil
import com.fennoria.core_fediverse.getToTPEmoji
import com.fennoria.core_fediverse.toTPEmoji
import com.fennoria.core_fediverse.util.Misskey4jUtil
import com.fennoria.core_fediverse.repository.MkyEmojisRepository
import com.fennoria.db_api.FediverseUserInfoDataStore
import com.fennoria.db_api.model.FediverseUserInfo
import com.fennoria.db_api.model.TPUserInfo
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.IconSize
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Stats
import com.fennoria.domain.TPAccount
import com.fennoria.domain.TPEmoji
import com.fennoria.domain.TPIcons
import com.fennoria.domain.Theme
import com.fennoria.domain_fediverse.getDisplayName
import com.fennoria.domain_fediverse.getDisplayNameOrUserName
import com.fennoria.domain_fediverse.toFullAcct
import com.fennoria.domain_fediverse.toScreenNameWIN
import com.fennoria.icon_api.toDrawable
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_core.util.CoroutineUtil

import java.util.LinkedList

import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.SoftKeyboardUtil

import mastodon4j.api.MastodonResponse
import mastodon4j.api.Pageable
import mastodon4j.api.Range
import mastodon4j.api.entity.Account

import misskey4j.api.request.users.UsersFollowersRequest
import misskey4j.api.request.users.UsersFollowingsRequest
import misskey4j.entity.Emoji
import misskey4j.entity.User

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The suppression covers the unused lambda parameters (dialog, which, parent, view, id) in the
 * click listeners below. onFinished receives the confirmed text and the entry in mUserInfoList
 * whose fullAcct equals it exactly, or null when the name was typed freely.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER")
class FediverseScreenNameSelectDialog(
    activity: FragmentActivity,
    private val lifecycleScope: CoroutineScope,
    internal val accountIdWIN: AccountIdWIN,
    private val onFinished: (customScreenName: String, tpUserInfo: TPUserInfo?) -> Unit,
) : AppCompatDialog(activity), KoinComponent {
    /**
     * Koin's inject is lazy, so logger, which is declared further down, is already initialized by
     * the time the store is first used and passed in as a parameter.
     */
    internal val fediverseUserInfoDataStore: FediverseUserInfoDataStore by inject {
        parametersOf(logger)
    }
    private val accountRepository: AccountRepository by inject()

    /**
     * The caller must pass a valid index into mUserInfoList. Confirming deletes the user from the
     * store and then reloads the unprefixed first page, so if fewer than 50 entries remain, a
     * following fetch runs again.
     */
    private fun confirmToDeleteUser(position: Int) {
        val tpUserInfo = mUserInfoList[position]
        val context = context
        MyAlertDialog.Builder(context).run {
            setAppIcon()
            setTitle(tpUserInfo.name)
            setMessage("Delete @${tpUserInfo.fullAcct}, OK?")
            setPositiveButton(CommonResources.string.common_yes) { dialog, which ->
                fediverseUserInfoDataStore.deleteUserInfo(tpUserInfo.userId, accountIdWIN)
                loadInitialData()
            }
            setNegativeButton(CommonResources.string.common_no, null)
            show()
        }
    }

    /**
     * Lazy so the adapter can exist before the first redraw. When an emoji image finishes loading,
     * the callback refreshes the adapter so that row is drawn again.
     */
    private val mImageGetter: EmojiImageGetterWithRedrawLogic by lazy {
        EmojiImageGetterWithRedrawLogic(activity) {
            mAdapter?.notifyDataSetChanged()
        }
    }
    private var mAdapter: ScreenNameSelectDialogAdapter? = null
    private val mUserInfoList = LinkedList<TPUserInfo>()
    /**
     * Starts as "" from init, so an afterTextChanged that reports empty text before any typing
     * matches it and triggers no reload. Empty or null here also means "not filtering", which
     * decides whether fetched followings are shown.
     */
    private var mLastTextEditText: String? = null

    /**
     * Cancelled and replaced on every loadUserInfo call, so a slower earlier query cannot
     * overwrite the list after a newer one.
     */
    private var mLoadUserInfoJob: Job? = null

    internal val logger = MyLogger("")

    init {
        mLastTextEditText = ""
    }

    /**
     * Mutates tpUserInfo in place and does something only for Misskey accounts with a loaded emoji
     * map. Shortcodes are taken from the display name, looked up in the map, and the matches are
     * appended to the emojis the user already had.
     */
    private fun fixMisskeyEmojis(
        tpUserInfo: TPUserInfo,
        tpAccount: TPAccount?,
        emojisMap: Map<String, Emoji>?
    ) {
        if (tpAccount?.serviceType == ServiceType.Misskey && emojisMap != null) {
            val instanceName = "@" + tpAccount.instanceName
            // Example: with instanceName "x", only users whose fullAcct contains "@x" get emojis
            // from this instance's map; everyone else keeps their emojis unchanged.
            if (!tpUserInfo.fullAcct.contains(instanceName)) {
                // 他インスタンスのユーザーのケース
                return
            }
            val shortCodeList = MstUtil.extractEmojiShortCodeList(tpUserInfo.name, ServiceType.Misskey)
            logger.dd {
                "user: ${tpUserInfo.name} => $shortCodeList"
            }
            val emojis = mutableListOf<TPEmoji>()
            emojis.addAll(tpUserInfo.emojis)
            shortCodeList.forEach { shortcode ->
                emojisMap[shortcode]?.let {
                    emojis.add(it.getToTPEmoji())
                }
            }
            tpUserInfo.emojis = emojis
        }
    }

    /**
     * Must run on the main thread, because it reads and appends to mUserInfoList. The network
     * fetch and the save happen on IO in between.
     */
    private suspend fun loadFollowOnePage() {
        // フォローのみAPIでロード
        logger.dd { "start" }
        // load済みユーザをセットに格納
        val alreadyLoadedUserIdSet = mUserInfoList.map { it.userId }.toHashSet()
        // Only users whose id is not already listed are saved and converted. Example: of 50
        // fetched followings with 12 already shown, 38 are saved and returned.
        val userInfoList = withContext(Dispatchers.IO) {
            logger.dd { "follow get start" }
            val followList = loadFollowOrFollowers(false, 50)
            val saveTargetUserList = mutableListOf<FediverseUserInfo>()
            if (followList != null) {
                // 重複しないユーザだけを追加
                followList.forEach {
                    if (alreadyLoadedUserIdSet.contains(it.userId).not()) {
                        saveTargetUserList.add(it)
                    }
                }
            }
            logger.dd { "save[${saveTargetUserList.size}]" }
            saveUsers(saveTargetUserList)
            saveTargetUserList.map {
                it.toTPUserInfo()
            }
        }

        // If the user started typing while the fetch ran, the new users are still saved but not
        // added, so a filtered list is not mixed with unfiltered rows.
        if (mLastTextEditText.isNullOrEmpty() == true) {
            val tpAccount = accountRepository.getAccountByAccountId(accountIdWIN)
            val emojisMap = when (tpAccount?.serviceType) {
                ServiceType.Misskey -> {
                    withContext(Dispatchers.IO) {
                        val mkyEmojisRepository =
                            MkyEmojisRepository(logger, accountIdWIN.instanceName)
                        mkyEmojisRepository.loadEmojisAsMap()
                    }
                }
                else -> null
            }
            // フォローA', B', C' をmUserInfoListに追加
            userInfoList.forEach { targetUserInfo ->
                fixMisskeyEmojis(targetUserInfo, tpAccount, emojisMap)
                mUserInfoList.add(targetUserInfo)
            }
            // アダプター更新
            mAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Blocking call meant for an IO dispatcher. It returns null when the account is not found,
     * when the service type is neither Mastodon nor Misskey, or when anything throws, including
     * the !! on the Mastodon client.
     */
    internal fun loadFollowOrFollowers(followerGet: Boolean, count: Int): List<FediverseUserInfo>? {
        logger.dd { "start" }
        try {
            val tpAccount = accountRepository.getAccountByAccountId(accountIdWIN) ?: return null
            return Stats.useNetworkConnectionNoSuspend {
                when (tpAccount.serviceType) {
                    ServiceType.Mastodon -> {
                        loadMstFollowOrFollowersIn(tpAccount, followerGet, count)
                    }
                    ServiceType.Misskey -> {
                        loadMkyFollowOrFollowersIn(tpAccount, followerGet, count)
                    }
                    else -> {
                        logger.ee("invalid service type: ${tpAccount.serviceType}")
                        null
                    }
                }
            }
        } catch (e: Exception) {
            logger.ee(e)
            return null
        }
    }

    private fun loadInitialData() {
        loadUserInfo(null)
    }

    /**
     * Requests one page of at most count users for the account's own id. Follower and following
     * relations are unwrapped to the follower or followee user respectively.
     */
    private fun loadMkyFollowOrFollowersIn(
        tpAccount: TPAccount,
        followerGet: Boolean,
        count: Int
    ): List<FediverseUserInfo> {
        val misskey = Misskey4jUtil.getMisskeyInstance(tpAccount, logger)
        val mkyUserList: MutableList<User> = mutableListOf()
        if (followerGet) {
            val users = misskey.users().followers(
                UsersFollowersRequest.builder()
                    .userId(tpAccount.accountId.rawValue)
                    .limit(count.toLong())
                    .build()
            ).get()
            for (user in users) {
                mkyUserList.add(user.follower)
            }
        } else {
            val users = misskey.users().followings(
                UsersFollowingsRequest.builder()
                    .userId(tpAccount.accountId.rawValue)
                    .limit(count.toLong())
                    .build()
            ).get()
            for (user in users) {
                mkyUserList.add(user.followee)
            }
        }
        val currentMillis = System.currentTimeMillis()
        // Every row from one call gets the same timestamp in both time fields. The acct comes from
        // toScreenNameWIN relative to the account's instance.
        return mkyUserList.map { user ->
            val fullAcct = user.toScreenNameWIN(tpAccount.instanceName).toAcct
            FediverseUserInfo(
                accountIdWIN, fullAcct, user.id, user.getDisplayName(),
                user.emojis?.map { it.getToTPEmoji() } ?: emptyList(),
                user.avatarUrl,
                0,
                currentMillis, currentMillis
            )
        }
    }

    /**
     * Only the first page is read: Range(limit = count) and pageable.value.part, with no paging
     * beyond it.
     */
    private fun loadMstFollowOrFollowersIn(
        tpAccount: TPAccount,
        followerGet: Boolean,
        count: Int
    ): List<FediverseUserInfo> {
        val mstInstance = Mastodon4jUtil.getMastodonClient(tpAccount, logger)!!

        val pageable: MastodonResponse<Pageable<Account>> = if (followerGet) {
            mstInstance.accounts.getFollowers(
                tpAccount.accountId.rawValue,
                Range(limit = count)
            ).execute()
        } else {
            mstInstance.accounts.getFollowing(
                tpAccount.accountId.rawValue,
                Range(limit = count)
            ).execute()
        }

        val currentMillis = System.currentTimeMillis()
        return pageable.value.part.map { user ->
            FediverseUserInfo(
                accountIdWIN,
                user.toFullAcct(tpAccount.instanceName),
                user.id, user.getDisplayNameOrUserName(),
                user.emojis.map { it.toTPEmoji },
                user.avatar,
                0,
                currentMillis, currentMillis
            )
        }
    }

    /**
     * A null prefix means the initial load, and only that case may trigger the following fetch.
     * Text from the watcher, even "", is passed as a non-null prefix.
     */
    private fun loadUserInfo(prefix: String?) {
        logger.dd {
            "start"
        }
        // The previous job is cancelled before launching, so only the latest query reaches the
        // clear-and-fill step below.
        mLoadUserInfoJob?.cancel()
        mLoadUserInfoJob = lifecycleScope.launch(Dispatchers.Main) {
            val userInfoList = withContext(Dispatchers.IO) {
                fediverseUserInfoDataStore.getUserInfoList(prefix, 50, accountIdWIN)
            }

            val tpAccount = accountRepository.getAccountByAccountId(accountIdWIN)
            val emojisMap = when (tpAccount?.serviceType) {
                ServiceType.Misskey -> {
                    withContext(Dispatchers.IO) {
                        val mkyEmojisRepository =
                            MkyEmojisRepository(logger, accountIdWIN.instanceName)
                        mkyEmojisRepository.loadEmojisAsMap()
                    }
                }
                else -> null
            }

            // Clears and refills the same list instance the adapter holds, then notifies it.
            // Replacing the list object instead would leave the adapter showing stale rows.
            mUserInfoList.clear()
            userInfoList.forEach { userInfo ->
                val targetUserInfo = userInfo.toTPUserInfo()
                fixMisskeyEmojis(targetUserInfo, tpAccount, emojisMap)
                mUserInfoList.add(targetUserInfo)
            }
            mAdapter?.notifyDataSetChanged()

            // UI更新後のログを出力する
            logger.dd {
                userInfoList.size.toString()
            }

            // Example: 12 stored entries with a null prefix gives 12 < 50, so one page of
            // followings is fetched and appended. With 50 stored entries, nothing is fetched.
            if (prefix == null && userInfoList.size < 50) {
                // 最初のロードかつ50件未満の場合はフォローをロードする
                loadFollowOnePage()
            }
        }
    }

    /**
     * Empty text does nothing and leaves the dialog open. Any other text is accepted, even if no
     * listed entry matches it, in which case onFinished gets null.
     */
    private fun onClickOKButton() {
        val mScreenNameEditText = findViewById<EditText>(CoreResources.id.search_edit)!!
        val customScreenName = mScreenNameEditText.text.toString()
        if (customScreenName.isEmpty()) {
            // 選択されていない
            return
        }
        // selectedUserInfo
        val selectedUserInfo = mUserInfoList.find {
            it.fullAcct == customScreenName
        }

        // finished
        onFinished(customScreenName, selectedUserInfo)

        // close dialog
        dismiss()
    }

    /**
     * Runs behind a progress dialog. Followings are fetched and saved first, then followers. A
     * failed fetch returns null, which saveUsers skips, so one failure does not stop the other.
     */
    private fun reloadFollowFollower() {
        logger.dd {
            "start"
        }
        lifecycleScope.launch(Dispatchers.Main) {
            // [Follow/Follower更新]バックグランドで更新
            val context = context
            CoroutineUtil.progressDialog(context, "Loading...") {
                withContext(Dispatchers.IO) {
                    // Follow情報を取得して保存
                    logger.dd {
                        "follow get start"
                    }
                    loadFollowOrFollowers(false, 80).let { followList ->
                        saveUsers(followList)
                    }
                    // Follower情報を取得して保存
                    logger.dd {
                        "follower get start"
                    }
                    loadFollowOrFollowers(true, 80).let { followList ->
                        saveUsers(followList)
                    }
                }
                // Follow/Follower情報の保存完了
            }

            // 絞り込みしていないなら先頭をロードしなおす
            if (mLastTextEditText.isNullOrEmpty()) {
                logger.dd {
                    "reload"
                }
                loadInitialData()
            }
        }
    }

    /**
     * Null or empty input returns without touching the store. The call writes to the database, so
     * it is made from IO contexts.
     */
    internal fun saveUsers(userList: List<FediverseUserInfo>?) {
        if (userList.isNullOrEmpty()) {
            return
        }
        val startTime = System.currentTimeMillis()
        val insertIdList = fediverseUserInfoDataStore.saveMentionUserInfo(userList)
        logger.ddWithElapsedTime(
            "saved, inserted=[${insertIdList}records] elapsed[{elapsed}ms]",
            startTime
        )
    }

    private fun setupHandlers() {
        findViewById<TextView>(CoreResources.id.at_text)!!.run {
            setTextColor(Theme.currentTheme.titleTextColor.value)
        }
        findViewById<EditText>(CoreResources.id.search_edit)!!.run {
            setTextColor(Theme.currentTheme.titleTextColor.value)
            // The email-address variation gives a keyboard suited to typing names containing @ and
            // dots.
            this.inputType =
                android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                    // ここでは何もせず、afterTextChanged()内で処理する
                }

                override fun afterTextChanged(editable: Editable) {
                    val text = editable.toString()
                    logger.dd {
                        "TextWatcher: afterTextChanged[${text}]"
                    }
                    // Skipping identical text avoids re-running the query. For example, setText
                    // with the current value, or the initial empty text, does not reload.
                    if (text == mLastTextEditText) {
                        // 前回と同じ値なので無視
                        return
                    }
                    // Runs the query before recording the text, and loadUserInfo cancels any query
                    // still running.
                    loadUserInfo(text)
                    mLastTextEditText = text
                }
            })
        }
        findViewById<ImageButton>(CoreResources.id.reload_button)!!.run {
            setImageDrawable(
                TPIcons.reload.toDrawable(this@FediverseScreenNameSelectDialog.context, IconSize(18))
            )
            setOnClickListener {
                // 確認後にフォロー/フォロワーを再取得する
                showReloadFriendsFollowersConfirmDialog()
            }
        }
        findViewById<Button>(CoreResources.id.cancel_button)!!.run {
            setOnClickListener {
                // ダイアログを閉じる
                dismiss()
            }
        }
        findViewById<Button>(CoreResources.id.ok_button)!!.run {
            setOnClickListener {
                onClickOKButton()
            }
        }
    }

    /**
     * The adapter is given mUserInfoList itself, so every later change to that list is shown once
     * notifyDataSetChanged is called.
     */
    private fun setupListView() {
        mAdapter = ScreenNameSelectDialogAdapter(
            context,
            android.R.layout.simple_list_item_1,
            mUserInfoList,
            mImageGetter
        )
        val listView = findViewById<ListView>(CoreResources.id.list)!!
        listView.adapter = mAdapter
        listView.setOnItemClickListener { parent, view, position, id ->
            if (mAdapter == null) {
                logger.ee("mAdapter is null")
                return@setOnItemClickListener
            }
            // Guards against a position that no longer exists because a reload shrank the list
            // between layout and click.
            if (0 <= position && position < mUserInfoList.size) {
                val selectedScreeName = mUserInfoList[position]
                // setText fires the text watcher, which starts a prefix query. onClickOKButton
                // then finds the entry by exact fullAcct in the current list and dismisses the
                // dialog.
                findViewById<EditText>(CoreResources.id.search_edit)!!.setText(selectedScreeName.fullAcct)
                onClickOKButton()
            }
        }
        listView.onItemLongClickListener =
            AdapterView.OnItemLongClickListener { parent, view, position, id ->
                if (mAdapter == null) {
                    logger.ee("mAdapter is null")
                    return@OnItemLongClickListener false
                }
                if (0 <= position && position < mUserInfoList.size) {
                    confirmToDeleteUser(position)
                }
                // Returning true consumes the long press, so the normal item click that would
                // select and close does not also fire.
                true
            }
    }

    private fun showReloadFriendsFollowersConfirmDialog() {
        val context = context
        MyAlertDialog.Builder(context).run {
            setAppIcon()
            setTitle(PublicResourceIds.string.reload_screen_name_list_confirm_title)
            setMessage(PublicResourceIds.string.reload_fediverse_screen_name_list_confirm_message)
            setPositiveButton(CommonResources.string.common_ok) { dialog, which ->
                reloadFollowFollower()
            }
            setNegativeButton(CommonResources.string.common_cancel, null)
            show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        logger.dd {
            "start"
        }

        // The no-title feature has to be requested before setContentView, which runs further down.
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE)

        // UIセットアップ
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API R and later the window draws behind the keyboard, and the insets listener
            // below pads the root by the IME height. Older versions rely on the adjust-resize soft
            // input mode instead.
            window!!.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        setContentView(CoreResources.layout.dialog_screen_name_select)
        // Focus and keyboard are requested after a 400 ms delay; the safe call simply skips this
        // if the view is gone.
        Handler(Looper.getMainLooper()).postDelayed({
            findViewById<EditText>(CoreResources.id.search_edit)?.let {
                it.requestFocus()
                SoftKeyboardUtil.showSoftKeyboard(context, it)
            }
        }, 400)

        findViewById<RelativeLayout>(CoreResources.id.screenNameSelectDialogRoot)!!.let { rootLayout ->
            rootLayout.setBackgroundResource(
                if (Theme.currentTheme.isLightTheme) {
                    CoreResources.drawable.screen_name_select_dialog_bg_white
                } else {
                    CoreResources.drawable.screen_name_select_dialog_bg_black
                }
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                rootLayout.setOnApplyWindowInsetsListener { _, insets ->
                    val paddingBottom = insets.getInsets(WindowInsets.Type.ime()).bottom
                    // Example: a keyboard inset of 800 px gives the root 800 px of bottom padding,
                    // keeping the list and buttons above the keyboard. When the keyboard hides,
                    // the padding goes back to 0.
                    rootLayout.setPadding(0, 0, 0, paddingBottom)
                    insets
                }
            }
        }

        // Both setup calls need the content view, because their findViewById calls use !!.
        // setupListView must also run before loadInitialData so that mAdapter exists when the
        // first results arrive.
        setupHandlers()
        setupListView()

        loadInitialData()
    }

}
