/*
 * Lets the user pick a Mastodon server from a fetched, filterable list or type one in, then either
 * starts the OAuth login or, in instance-select mode, returns the chosen name to the caller.
 * onCreate wires the list adapter and starts two background loads: one fills `servers` with the
 * server list and the other fills `blockingServers` with domain blocks. Typing in the
 * instance-name field filters `servers` into the adapter. Every selection path writes the name
 * into that field and then calls onSelected, which reads it back and either sets the activity
 * result or runs startGetRequestToken and getRequestToken to register a client, build the OAuth
 * URL and hand off to MstOAuthActivity.
 */
package com.fennoria.login_mastodon.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.ServiceType
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.login_mastodon.MstInstanceEntry
import com.fennoria.login_mastodon.R
import com.fennoria.login_mastodon.databinding.ActivityLoginToMastodonBinding
import com.fennoria.login_mastodon.repository.DomainBlocksRepository
import com.fennoria.login_mastodon.usecase.MastodonServersFetcher
import com.fennoria.login_mastodon.util.TPLoginUtil
import com.fennoria.mst_core.MstConstants
import com.fennoria.mst_core.MstInstanceClientRegistryInfo
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.DrawableUtil
import com.fennoria.shared_core.util.appendWith
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.OnItemLongClickListener
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mastodon4j.MastodonClient
import mastodon4j.api.Scope
import mastodon4j.api.exception.MastodonException
import org.koin.android.ext.android.inject

class LoginToMastodonActivity : AppCompatActivity() {
    companion object {
        /**
         * Builds a plain intent with no extras; a caller that wants select mode or a token refresh
         * must add "INSTANCE_SELECT_MODE" or "REFRESH_TARGET_INSTANCE_NAME" itself, because
         * onCreate reads those keys.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, LoginToMastodonActivity::class.java)
        }
    }

    private val sharedUtilProvider: SharedUtilProvider by inject()
    private lateinit var binding: ActivityLoginToMastodonBinding
    internal val flavorConstants: FlavorConstants by inject()
    private val accountRepository: AccountRepository by inject()
    private val activityProvider: ActivityProvider by inject()
    /**
     * Holds the full fetched list; it is replaced only after a fetch returns a non-empty result,
     * and the adapter always shows a filtered copy of it.
     */
    private val servers = ArrayList<MstInstanceEntry>()
    /**
     * Filled on the main thread by startBlockingServers; startGetRequestToken refuses any field
     * text that equals an entry exactly, and until the load finishes the list is empty, so nothing
     * is refused.
     */
    private val blockingServers = ArrayList<String>()
    /**
     * Kept so each new search cancels the previous one, and an older fetch cannot overwrite the
     * servers of a newer one.
     */
    private var searchJob: Job? = null
    private val blockDomainFromInstance = InstanceName("mstdn.jp")
    private lateinit var groupAdapter: GroupAdapter<GroupieViewHolder>
    internal val logger = MyLogger("[MastodonLogin]: ")
    private var mMainMenu: Menu? = null
    /**
     * When true, menus and long-press dialogs are suppressed and onSelected returns the name
     * through setResult instead of logging in.
     */
    private var mInstanceSelectMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Config and theme are applied before super.onCreate so the theme is in place when the
        // activity's views are created.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.Default)
        super.onCreate(savedInstanceState)

        // Read before setupViews runs, because setupViews hides the instruction and relabels the
        // button based on this flag.
        mInstanceSelectMode = intent.getBooleanExtra("INSTANCE_SELECT_MODE", false)
        binding = ActivityLoginToMastodonBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViews()

        groupAdapter = GroupAdapter<GroupieViewHolder>().apply {
            setOnItemClickListener(onItemClickListener)
            setOnItemLongClickListener(onItemLongClickListener)
        }
        binding.serverList.layoutManager = LinearLayoutManager(this)
        binding.serverList.adapter = groupAdapter
        startSearchServers()
        startBlockingServers() // ブロックしているサーバ情報を取得する

        // REFRESH
        intent.getStringExtra("REFRESH_TARGET_INSTANCE_NAME")?.let {
            // アクセストークン更新
            startRefreshAccessTokenByInstanceName(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        logger.dd("")
        @Suppress("RedundantIf")
        if (mInstanceSelectMode) {
            // モード選択モード時はメニューを表示しない
        } else {
            // The menu is kept only in normal mode; onSelected and dispatchKeyEvent reach it
            // through safe calls, so in select mode the force re-login check reads as false.
            menuInflater.inflate(R.menu.menu_login_to_mastodon_activity, menu)
            mMainMenu = menu
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.dd("")
        when (item.itemId) {
            // Only the checkmark is toggled here; nothing happens until onSelected reads the
            // checked state at selection time.
            R.id.force_relogin -> {
                // 強制再ログインモード選択
                item.isChecked = !item.isChecked
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns false in select mode so the long press is not consumed; otherwise it is consumed
     * even when the item is not a server row.
     */
    private val onItemLongClickListener = OnItemLongClickListener { item: Item<*>, _: View ->
        if (mInstanceSelectMode) {
            // モード選択時はメニューを表示しない
            false
        } else {
            if (item is MstServerBindableItem) {
                showServerMenu(item)
            }
            true
        }
    }

    private fun showServerMenu(item: MstServerBindableItem) {
        val service = item.entry
        showServerMenu(service)
    }

    /**
     * Each login action sets the field first, because onSelected reads the name from there. The
     * second action passes true, which makes startGetRequestToken drop the stored client
     * registration before logging in. The timeline action needs at least one Mastodon account.
     */
    private fun showServerMenu(service: MstInstanceEntry) {
        // メニュー表示
        val builder = createIconAlertDialogBuilderFromIconProvider(this)
        builder.setTitle(service.name)

        // ログイン
        builder.addMenu(R.string.login) {
            binding.instanceName.setText(service.name)
            onSelected(false)
        }

        // アカウント追加
        builder.addMenu(R.string.login_with_another_account) {
            binding.instanceName.setText(service.name)
            onSelected(true)
        }

        // ローカルタイムライン
        builder.addMenu(R.string.menu_show_local_timeline_of_this_server) {
            if (accountRepository.getAccountCount(ServiceType.Mastodon) >= 1) {
                val intent = activityProvider.createMainActivityIntentForMstLocalTimeline(this, service.name)
                startActivity(intent)
            } else {
                Toast.makeText(this, "Login any instance first.", Toast.LENGTH_SHORT).show()
            }
        }

        builder.show()
    }

    /**
     * The field is normalized in place before it is read. Force re-login is on if the caller asks
     * for it or the menu item is checked; with no menu, as in select mode, it is off.
     */
    private fun onSelected(forceRelogin: Boolean) {
        // 正規化する
        TPLoginUtil.normalizeInstanceName(binding.instanceName)

        @Suppress("RedundantIf")
        if (mInstanceSelectMode) {
            // 選択モード時の OK アクション
            val data = Intent()
            data.putExtra("INSTANCE_NAME", binding.instanceName.text.toString())
            setResult(RESULT_OK, data)
            finish()
        } else {
            startGetRequestToken(forceRelogin || mMainMenu?.findItem(R.id.force_relogin)?.isChecked == true)
        }
    }

    /**
     * A plain tap always logs in without forcing; forcing comes only from the long-press menu or
     * the checked menu item.
     */
    private val onItemClickListener = OnItemClickListener { item, view ->
        if (item is MstServerBindableItem) {
            val service = item.entry
            binding.instanceName.setText(service.name)
            onSelected(false)
        }
    }

    /**
     * Passed to each row as its menu-button callback. pos is an adapter position, which matches
     * the row's index in the filtered list because the adapter holds only those rows.
     */
    internal fun onClickedMenuButton(pos: Int) {
        logger.dd("pos: $pos")
        if (mInstanceSelectMode) {
            // 選択モード時はメニューを表示しない
        } else {
            val item = groupAdapter.getItem(pos)
            if (item is MstServerBindableItem) {
                showServerMenu(item)
            }
        }
    }

    private fun setupViews() {

        run {
            // ActionBar のタイトルを変更
            val builder = SpannableStringBuilder()
            builder.append(getString(R.string.app_name))
            builder.append(" -> ")
            builder.appendWith(" ").drawable(DrawableUtil.loadMastodonDrawable(resources, 20f), 0)
            builder.append("Mastodon")
            title = builder
        }

        if (mInstanceSelectMode) {
            binding.instruction.visibility = View.GONE
        }

        // Each edit re-filters the list, except when the text equals the last handled value.
        binding.instanceName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val str = s.toString()
                logger.dd("TextWatcher: afterTextChanged[$str]")

                // なにか入力されたらマッチしたサーバを一覧表示する

                if (str == mLastTextEditText) {
                    // 前回と同じテキストなのでなにもしない
                    return
                }

                // リストを更新
                showServersFilteredByInputUrl(str)

                // Stored after filtering, so a repeated setText with the same name, as the row
                // click does, skips a second filter and scroll.
                mLastTextEditText = str
            }
        })

        // Clears the visible rows and refetches with the new language setting; the fetch
        // re-filters with whatever is in the field when it finishes.
        binding.sameLanguageOnly.setOnCheckedChangeListener { _, _ ->
            // リスト更新

            // リストクリア
            groupAdapter.update(listOf())

            // 読み込み
            startSearchServers()
        }

        if (mInstanceSelectMode) {
            binding.loginViaBrowserButton.setText(R.string.common_ok)
        }
        binding.loginViaBrowserButton.setOnClickListener {
            onSelected(false)
        }
    }

    /**
     * Starts empty, so an afterTextChanged call with empty text is ignored until something else
     * has been handled.
     */
    private var mLastTextEditText = ""

    private fun showServersFilteredByInputUrl(str: String) {
        // フィルタ後のサーバーリスト
        val groupItems = ArrayList<Item<*>>()
        // The match is a case-sensitive substring test on the name or the short description; for
        // example "abc" matches "abc.example" but not "ABC.example".
        val filtered = (if (str.isEmpty()) {
            // 未入力なら全部
            servers.toList()
        } else {
            // フィルタ
            servers.filter {
                it.name.contains(str) || (it.info?.short_description?.contains(str) == true)
            }
        })
        // The index passed to each row is its position in the filtered list, not in servers.
        filtered.forEachIndexed { index, service ->
            // 見つかったリストに追加
            groupItems.add(
                MstServerBindableItem(
                    index,
                    service,
                    !mInstanceSelectMode,
                    ::onClickedMenuButton
                )
            )
        }
        groupAdapter.update(groupItems)
        // Scrolls back to the top after every filter, so a narrowed list never opens partway down.
        binding.serverList.run {
            (this.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
        }
    }

    private fun startBlockingServers() {
        // Loads on the Default dispatcher after a 200 ms delay and changes blockingServers only on
        // Main, the same thread where startGetRequestToken reads it. If the load fails, the error
        // is logged and the list keeps its previous contents.
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                logger.dd("start")
                delay(200)
                val repo = DomainBlocksRepository(logger, blockDomainFromInstance)
                val domainBlocks = repo.loadAsync(false)
                logger.dd("domainBlocks: ${domainBlocks.size}")
                withContext(Dispatchers.Main) {
                    blockingServers.clear()
                    for (domainBlock in domainBlocks) {
                        blockingServers.add(domainBlock.domain)
                    }
                }
                logger.dd("done: ${blockingServers.size}}")
            } catch (e: Exception) {
                logger.ee(e)
            }
        }
    }

    /**
     * When forced, the stored registration is removed before the checks, so it is removed even for
     * names that are then rejected. A name containing '@' such as "user@host" is refused. Only the
     * else branch goes on, and its return skips the toast.
     */
    private fun startGetRequestToken(forceReLogin: Boolean) {
        logger.dd("start: forceReLogin[$forceReLogin]")
        val instanceName = binding.instanceName.text.toString()
        if (forceReLogin) {
            logger.dd("removeInstance: $instanceName")
            MstInstanceClientRegistryRepository(logger).removeInstance(instanceName)
        }

        val errorMessage = when {
            blockingServers.contains(instanceName) -> "Cannot login to this instance"
            instanceName.contains("@") -> "Instance name should not contain '@'"
            else -> {
                getRequestToken(instanceName)
                return
            }
        }
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
    }

    /**
     * Runs on Main so it can show the dialog and toast and start the next activity, and moves only
     * the network work onto IO.
     */
    private fun getRequestToken(instanceName: String) {
        @Suppress("UNUSED_VARIABLE")
        lifecycleScope.launch(Dispatchers.Main) {
            logger.dd("start: $instanceName")

            // 対象インスタンスのアカウントがなければクライアント登録情報を削除する
            val accounts = accountRepository.getAccounts()
            // Compares each account's raw instance name with the field text exactly. When no
            // account matches, the stored registration is dropped so a fresh client is registered
            // below.
            val accountCount = accounts
                .filter { it.instanceName.rawValue == instanceName }
                .size
            if (accountCount == 0) {
                // なければクライアント登録情報を削除
                logger.ii("該当インスタンスのアカウントがないのでアプリデータを削除する[$instanceName]")
                val removed = MstInstanceClientRegistryRepository(logger).removeInstance(instanceName)

                logger.ii("削除完了 -> removed[$removed]")
            } else {
                // あれば消さない
                logger.ii("該当インスタンスのアカウントがあるのでアプリデータを削除しない[$instanceName]")
            }

            // 登録 & リクエストトークンの取得
            val activity = this@LoginToMastodonActivity
            var clientInfo: MstInstanceClientRegistryInfo? = null
            // The progress dialog wraps the IO block. Any exception turns the result into null,
            // and clientInfo is assigned before getOAuthUrl runs.
            val oAuthUrl = CoroutineUtil.progressDialog(activity, "Loading...") {
                logger.dd("get oAuthUrl: $instanceName")
                withContext(Dispatchers.IO) {
                    try {
                        logger.ii("registration, start[$instanceName]")
                        val clientData = MstInstanceClientRegistryRepository(logger)
                            .loadClientIdSecretFromPreferencesOrRegister(instanceName)
                        clientInfo = clientData
                        logger.ii("registration, clientId[${clientData.clientId}][$instanceName]")
                        val client = MastodonClient.Builder(
                            instanceName,
                            MstConstants.sOkHttpClientBuilder,
                            MstConstants.sGson
                        ).build()
                        // The callback URL is URL-encoded before it goes into the OAuth URL.
                        val mastodonCallbackUrl = flavorConstants.mastodonCallbackUrl

                        // 認証後のリダイレクトURLの作成
                        client.apps.getOAuthUrl(
                            clientData.clientId!!,
                            Scope(Scope.Name.ALL),
                            StringUtil.urlEncodeNN(mastodonCallbackUrl)
                        )
                    } catch (e: MastodonException) {
                        logger.e(e)
                        null
                    } catch (e: Exception) {
                        logger.ee(e)
                        null
                    }
                }
            }

            logger.ii("oAuthUrl[$oAuthUrl]")
            // A null result leaves this screen open so the user can try again. Otherwise
            // clientInfo was already set inside the block, and finish removes this screen once
            // MstOAuthActivity starts.
            if (oAuthUrl == null) {
                logger.ww("cannot get oAuthUrl")
                Toast.makeText(activity, "cannot get oAuthUrl", Toast.LENGTH_SHORT).show()
            } else {
                // ログイン画面へ遷移
                val intent = MstOAuthActivity.createIntent(this@LoginToMastodonActivity, clientInfo!!, oAuthUrl)
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * Setting the field also triggers the filter. Passing true drops the stored registration, so
     * the refresh re-registers and logs in again.
     */
    private fun startRefreshAccessTokenByInstanceName(instanceName: String) {
        binding.instanceName.setText(instanceName)
        startGetRequestToken(true)
    }

    private fun startSearchServers() {
        // Cancelling the previous job first keeps only the latest fetch alive.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch(Dispatchers.Main) {
            binding.loadingProgress.visibility = View.VISIBLE
            val sameLanguageOnly = binding.sameLanguageOnly.isChecked
            logger.dd("sameLanguageOnly[$sameLanguageOnly]")

            // Both queries ask for 100 servers with at least 10 users, sorted by user count in
            // descending order; the same-language query also adds the current language code.
            val urlQuery =
                if (sameLanguageOnly) {
                    // 表示言語のみ
                    "?count=100&min_users=10&sort_by=users&sort_order=desc&language=" + LocaleConfig.getCurrentLang()
                } else {
                    "?count=100&min_users=10&sort_by=users&sort_order=desc"
                }
            // Each mode passes its own file name to searchServers along with its query.
            val fileName = if (sameLanguageOnly) {
                // 表示言語のみ
                "instances_list_same_language.json"
            } else {
                // 全言語
                "instances_list_all.json"
            }

            val fetcher = MastodonServersFetcher(logger)
            val filteredList = fetcher.searchServers(this@LoginToMastodonActivity, urlQuery, fileName)

            binding.loadingProgress.visibility = View.GONE

            // On a null or empty result, servers and the adapter stay as they were; after a
            // checkbox change the adapter was already cleared, so the list stays empty.
            @Suppress("SENSELESS_COMPARISON")
            if (filteredList == null || filteredList.isEmpty()) {
                return@launch
            }
            try {
                logger.dd("servers: ${filteredList.size}")

                servers.clear()
                servers.addAll(filteredList)

                // Re-filters with the current field text, so anything typed while loading still
                // applies.
                showServersFilteredByInputUrl(binding.instanceName.text.toString())
            } catch (e: Throwable) {
                logger.ee(e)
            }
        }
    }

    /**
     * Only the release of the menu key is consumed, opening the overflow item; in select mode
     * there is no menu, so the key is consumed and nothing opens.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        logger.dd("")
        val action = event.action
        val keyCode = event.keyCode
        if (action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // Menu Key
                mMainMenu?.performIdentifierAction(R.id.overflow_options, 0)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
