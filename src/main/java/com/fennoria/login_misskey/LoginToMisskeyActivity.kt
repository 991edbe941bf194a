/*
 * Lets the user pick a Misskey-family server and starts its login in the browser. On creation it
 * loads two server lists, keeps nodes with at least 10 users, sorts them by user count, can limit
 * them to the current language, stores them in servers and shows them through groupAdapter
 * filtered by the typed text. Every way of choosing a server writes the domain into serverName and
 * goes through onSelected, startAuthentication and startAuthenticationIn. That chain loads or
 * registers an app secret, builds an auth session URL, hands off to MkyOAuthActivity and finishes.
 * A REFRESH_TARGET_INSTANCE_NAME extra runs the same chain with forced registration.
 */
package com.fennoria.login_misskey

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
import com.fennoria.domain.LocaleConfig
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.login_mastodon.R
import com.fennoria.login_mastodon.databinding.ActivityLoginToMisskeyBinding
import com.fennoria.login_mastodon.util.TPLoginUtil
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.DrawableUtil
import com.fennoria.shared_core.util.appendWith
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.OnItemLongClickListener
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import misskey4j.MisskeyException
import misskey4j.MisskeyFactory
import misskey4j.api.request.GenerateAuthSessionRequest
import misskey4j.api.response.GenerateAuthSessionResponse
import org.koin.android.ext.android.inject

class LoginToMisskeyActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds a plain intent with no extras, so the token refresh path in onCreate is not taken
         * for intents made here.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, LoginToMisskeyActivity::class.java)
        }
    }

    val logger = MyLogger("[MisskeyLogin]: ")

    private val sharedUtilProvider: SharedUtilProvider by inject()

    private lateinit var groupAdapter: GroupAdapter<GroupieViewHolder>
    /**
     * Full loaded list that the text filter reads from. The positions given to
     * MkyServerBindableItem are indexes into this list, which is what onClickedMenuButton looks
     * them up by.
     */
    private val servers = ArrayList<MkyServerNode>()
    /**
     * Kept so that starting a new search cancels the one still running, for example when
     * sameLanguageOnly is toggled quickly.
     */
    private var searchJob: Job? = null

    private lateinit var binding: ActivityLoginToMisskeyBinding
    /**
     * Null until onCreateOptionsMenu runs. Both readers use safe calls, so before then the Menu
     * key does nothing special and force_relogin counts as unchecked.
     */
    private var mMainMenu: Menu? = null
    /**
     * Last text the filter ran for. It stops afterTextChanged from rebuilding the list when the
     * text has not actually changed.
     */
    private var mLastTextEditText: String = ""

    /**
     * A tap logs in without forced registration. The force_relogin menu check can still turn it on
     * inside startAuthentication.
     */
    private val onItemClickListener = OnItemClickListener { item, _ ->
        if (item is MkyServerBindableItem) {
            binding.serverName.setText(item.node.domain)
            onSelected(false)
        }
    }

    /**
     * Returns true even for other item types, so every long press is consumed.
     */
    private val onItemLongClickListener = OnItemLongClickListener { item, _ ->
        if (item is MkyServerBindableItem) {
            showServerMenu(item.node)
        }
        true
    }

    /**
     * pos is an index into servers, not the adapter row. If only servers[3] and servers[7] match
     * the filter, the second visible row passes 7.
     */
    fun onClickedMenuButton(pos: Int) {
        logger.dd("pos: $pos")
        showServerMenu(servers[pos])
    }

    /**
     * Normalizes the field first because startAuthentication reads the instance name from that
     * same field.
     */
    private fun onSelected(forceRegister: Boolean) {
        TPLoginUtil.normalizeInstanceName(binding.serverName)
        startAuthentication(forceRegister)
    }

    /**
     * On release of the Menu key the overflow menu opens. Key presses and all other keys go to the
     * default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        logger.dd("")

        val action = event.action
        val keyCode = event.keyCode
        if (action == KeyEvent.ACTION_UP) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // メインメニューを優先起動
                mMainMenu?.performIdentifierAction(R.id.overflow_options, 0)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and layout inflation so the theme is in place when the views
        // are created.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.Default)
        super.onCreate(savedInstanceState)

        binding = ActivityLoginToMisskeyBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The listeners set here touch groupAdapter only when they fire, after it is assigned
        // below.
        setupViews()

        groupAdapter = GroupAdapter<GroupieViewHolder>().apply {
            setOnItemClickListener(onItemClickListener)
            setOnItemLongClickListener(onItemLongClickListener)
        }
        binding.serverList.layoutManager = LinearLayoutManager(this)
        binding.serverList.adapter = groupAdapter

        // The search is started before the refresh check, so a token refresh proceeds without
        // waiting for the server list.
        startSearchServers()

        val refreshTargetInstanceName = intent.getStringExtra("REFRESH_TARGET_INSTANCE_NAME")
        if (refreshTargetInstanceName != null) {
            startRefreshAccessTokenByInstanceName(refreshTargetInstanceName)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        logger.dd("")
        menuInflater.inflate(R.menu.menu_login_to_mastodon_activity, menu)
        mMainMenu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.dd("")
        when (item.itemId) {
            R.id.force_relogin -> {
                // The check state is toggled by hand and is only read when authentication starts.
                item.isChecked = !item.isChecked
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupViews() {
        run {
            // Title reads as the app name, an arrow, a single space carrying a drawable span from
            // DrawableUtil, then "Misskey".
            val ssb = SpannableStringBuilder().also {
                it.append(getString(R.string.app_name))
                it.append(" -> ")
                it.appendWith(" ")
                    .drawable(DrawableUtil.loadMisskeyDrawable(resources, 20f), 0)
                it.append("Misskey")
            }
            title = ssb
        }
        binding.serverName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                logger.dd("TextWatcher: afterTextChanged[$text]")
                // Repeated callbacks with the same text are skipped. The stored text is updated
                // only after filtering.
                if (text == mLastTextEditText) return
                showServersFilteredByInputUrl(text)
                mLastTextEditText = text
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })
        // The language filter is applied at load time, not in showServersFilteredByInputUrl. So a
        // toggle clears the visible list and reloads everything.
        binding.sameLanguageOnly.setOnCheckedChangeListener { _, _ ->
            groupAdapter.update(emptyList())
            startSearchServers()
        }
        binding.loginViaBrowserButton.setOnClickListener {
            onSelected(false)
        }
    }

    private fun showServerMenu(node: MkyServerNode) {
        // アラートダイアログを作成
        val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(this).apply {
            setTitle(node.name)
            addMenu(R.string.login) {
                binding.serverName.setText(node.domain)
                onSelected(false)
            }
            addMenu(R.string.login_with_another_account) {
                binding.serverName.setText(node.domain)
                onSelected(true)
            }
        }
        // アラートダイアログを表示
        dialogBuilder.show()
    }

    /**
     * Case-sensitive substring match on domain, name or metaDescription. A missing description
     * never matches. Empty text shows every server. The list scrolls back to the top after each
     * update.
     */
    private fun showServersFilteredByInputUrl(newText: String) {
        // filter and show
        val newItems = arrayListOf<MkyServerBindableItem>()
        if (newText.isEmpty()) {
            servers.forEachIndexed { pos, node ->
                newItems.add(MkyServerBindableItem(pos, node,
                    showMenuButton = true,
                    onClickedOverflowMenu = ::onClickedMenuButton
                ))
            }
        } else {
            servers.forEachIndexed { pos, node ->
                if (node.domain.contains(newText) || node.name.contains(newText) || node.metaDescription?.contains(newText) == true) {
                    newItems.add(MkyServerBindableItem(pos, node,
                        showMenuButton = true,
                        onClickedOverflowMenu = ::onClickedMenuButton
                    ))
                }
            }
        }
        groupAdapter.update(newItems)
        (binding.serverList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
    }

    private fun startAuthentication(forceRegister: Boolean) {
        logger.dd("start")
        val instanceName = binding.serverName.text.toString()

        // 入力値チェック
        if (instanceName.contains("@")) {
            Toast.makeText(this, "Instance name should not contain '@'", Toast.LENGTH_SHORT).show()
            return
        }

        // メニュー押された or 強制再登録
        val forceRegister2 = forceRegister || mMainMenu?.findItem(R.id.force_relogin)?.isChecked == true

        startAuthenticationIn(instanceName, forceRegister2)
    }

    private fun startAuthenticationIn(instanceName: String, forceRegister: Boolean) {
        // The four steps are shown through one progress dialog. The finally block closes it on
        // every early return or exception. In the dialog branch it also closes as soon as that
        // dialog is shown, not when the user answers it.
        lifecycleScope.launch(Dispatchers.Main) {

            val progress = ProgressDialogSupport()
            try {
                progress.showOrSetMessage(this@LoginToMisskeyActivity, "Loading...(1/4)")

                // app secret の登録
                val secret = try {
                    withContext(Dispatchers.Default) {
                        MkyApplicationRegistryRepository(logger)
                            .loadAppSecretOrRegister(instanceName, forceRegister)
                    }
                } catch (e: MisskeyException) {
                    logger.ee(e)
                    null
                }

                logger.dd("secret loaded: ${secret != null}")

                if (secret == null) {
                    Toast.makeText(this@LoginToMisskeyActivity, "Cannot register app", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                progress.showOrSetMessage(this@LoginToMisskeyActivity, "Waiting...(2/4)")
                // Together with the pause at step 4, these fixed 1500 ms pauses add three seconds
                // to every login.
                delay(1500)
                progress.showOrSetMessage(this@LoginToMisskeyActivity, "Loading...(3/4)")

                // OAuth URL の生成
                val url = try {
                    withContext(Dispatchers.Default) {
                        getAuthenticationUrl(instanceName, secret)
                    }
                } catch (e: MisskeyException) {
                    logger.ee(e)
                    null
                }

                logger.ii("URL: $url")

                if (url == null) {
                    Toast.makeText(this@LoginToMisskeyActivity, "cannot get authentication url", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                progress.showOrSetMessage(this@LoginToMisskeyActivity, "Waiting...(4/4)")
                delay(1500)
                logger.dd("wait done")

                // Captures instanceName, secret and url. finish removes this screen, so Back from
                // the OAuth screen does not return here.
                fun startLoginLogic() {
                    // OAuth URL をユーザーへ案内（ログイン画面を表示）
                    val intent = MkyOAuthActivity.createIntent(this@LoginToMisskeyActivity, instanceName, secret, url)
                    startActivity(intent)
                    finish()
                }

                // Exact string comparison with the typed name. The dialog warns that the next
                // screen may show an error and that reloading the browser a few times may help.
                // Both OK and cancel continue the login.
                if (instanceName == "misskey.io") {
                    // ログインに失敗する場合への対応
                    val dialogBuilder = createIconAlertDialogBuilderFromIconProvider(this@LoginToMisskeyActivity).apply {
                        setTitle("$instanceName へのログインについて")
                        setIcon(R.drawable.ic_launcher)
                        setMessage(
                                "次の画面で「問題が発生しました」と表示される場合があります。\n" +
                                        "\n" +
                                        "その際は慌てずに「ブラウザを何回かリロードする」と進める場合がありますのでお試しください。"
                        )
                        setPositiveButton(R.string.common_ok) {
                            startLoginLogic()
                        }
                        setOnCancelListener {
                            startLoginLogic()
                        }
                    }
                    dialogBuilder.show()
                } else {
                    startLoginLogic()
                }
            } finally {
                progress.close()
            }
        }
    }

    private fun startRefreshAccessTokenByInstanceName(instanceName: String) {
        binding.serverName.setText(instanceName)
        // Always forces app registration, whatever the menu check says.
        startAuthentication(true)
    }

    private fun startSearchServers() {
        // Cancels any earlier search so that two loads cannot both rewrite servers.
        searchJob?.cancel()
        searchJob = lifecycleScope.launch(Dispatchers.Main) {

            binding.loadingProgress.visibility = View.VISIBLE

            val sameLanguageOnly = binding.sameLanguageOnly.isChecked
            logger.dd("sameLanguageOnly[$sameLanguageOnly]")

            // サーバ一覧読み込み
            val serversFromFediverseInfoMisskey = MkyServerListRepository(logger, MkyServerListRepository.SoftwareType.Misskey).loadAsyncOrNull(false)
            val calcKeyServerData = MkyServerListRepository(logger, MkyServerListRepository.SoftwareType.Calckey).loadAsyncOrNull(false)
            // yield throws if this job was cancelled by a newer search, so a stale load stops
            // before touching servers.
            yield()

            binding.loadingProgress.visibility = View.GONE

            try {
                servers.clear()
                val newServers = ArrayList<MkyServerNode>()
                if (serversFromFediverseInfoMisskey != null) {
                    val nodes = serversFromFediverseInfoMisskey.data?.nodes
                    logger.dd("misskey servers: ${nodes?.size}")
                    nodes?.forEach { node ->
                        // 登録ユーザが少ないインスタンスはスキップ
                        if (node.totalUsers >= 10) {
                            newServers.add(node)
                        }
                    }
                }
                if (calcKeyServerData != null) {
                    val nodes = calcKeyServerData.data?.nodes
                    logger.dd("calckey servers: ${nodes?.size}")
                    nodes?.forEach { node ->
                        // 登録ユーザが少ないインスタンスはスキップ
                        if (node.totalUsers >= 10) {
                            newServers.add(node)
                        }
                    }
                }

                logger.ii("total servers: ${newServers.size}")

                // sort
                newServers.sortByDescending {
                    it.totalUsers
                }

                if (sameLanguageOnly) {
                    val lang = LocaleConfig.getCurrentLang()
                    logger.dd("lang: $lang")

                    // Exact equality with the current language, so any node whose detected
                    // language differs or is absent is dropped.
                    newServers.removeAll { it.detectedLanguage != lang }
                }

                servers.addAll(newServers)

                // update list
                showServersFilteredByInputUrl(binding.serverName.text.toString())

            } catch (e: Throwable) {
                logger.ee(e)
            }
        }
    }

    /**
     * Blocks until the server answers via get(), which is why the caller runs it on
     * Dispatchers.Default. A MisskeyException from here is caught by that caller.
     */
    private fun getAuthenticationUrl(instanceName: String, secret: String): String {
        val misskey = MisskeyFactory.getInstance(instanceName)
        val response = misskey.auth().sessionGenerate(
            GenerateAuthSessionRequest.builder()
                .appSecret(secret)
                .build()
        ).get() as GenerateAuthSessionResponse
        return response.url
    }
}
