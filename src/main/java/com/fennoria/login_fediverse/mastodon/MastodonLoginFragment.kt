/*
 * Lets the user pick a Mastodon server and either start the browser OAuth login for it or, in
 * instance select mode, hand the chosen name back to the calling activity. When the view is
 * created, the fragment loads a ranked server list into a Groupie list and, at the same time,
 * loads the domain block list of one fixed instance. Typing in the instance field filters that
 * list. A row click, a row menu entry or the button all lead to onSelected, which either returns
 * the name or goes through startGetRequestToken to getRequestToken. getRequestToken registers the
 * client, builds the OAuth URL, opens MstOAuthActivity and finishes the host activity. The lists
 * servers and blockingServers and the text mLastTextEditText are changed only on the main thread,
 * and binding is usable only between onCreateView and onDestroyView.
 */
package com.fennoria.login_fediverse.mastodon

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.fennoria.auth_api.AccountRepository
import com.fennoria.auth_api.FlavorConstants
import com.fennoria.mst_core.MstConstants
import com.fennoria.mst_core.MstInstanceClientRegistryInfo
import com.fennoria.domain.InstanceName
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.ServiceType
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.login_fediverse.LoginToFediverseActivityViewModel
import com.fennoria.login_fediverse.databinding.FragmentMastodonLoginBinding
import com.fennoria.login_fediverse.mastodon.repository.MastodonServersFetcher
import com.fennoria.login_fediverse.mastodon.repository.MstDomainBlocksRepository
import com.fennoria.login_fediverse.mastodon.repository.MstInstanceClientRegistryRepository
import com.fennoria.login_fediverse.util.TPLoginUtil
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.util.SharedButtonUtil
import com.xwray.groupie.Group
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.OnItemLongClickListener
import jp.quasatro.util.MyLogger
import jp.quasatro.util.StringUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import mastodon4j.MastodonClient
import mastodon4j.api.Scope
import mastodon4j.api.entity.DomainBlock
import mastodon4j.api.exception.MastodonException
import org.koin.android.ext.android.inject

class MastodonLoginFragment : Fragment() {
    /**
     * These are resolved lazily through Koin on first use.
     */
    private val flavorConstants: FlavorConstants by inject()
    private val accountRepository: AccountRepository by inject()
    private val activityProvider: ActivityProvider by inject()

    /**
     * Assigned in onCreate, where the section index from the arguments is passed to it.
     */
    private lateinit var viewModel: MastodonLoginFragmentViewModel
    private var _binding: FragmentMastodonLoginBinding? = null
    private val activityViewModel: LoginToFediverseActivityViewModel by activityViewModels()

    /**
     * Throws if read before onCreateView or after onDestroyView, because _binding is null outside
     * that window.
     */
    private val binding get() = _binding!!
    /**
     * Created in onCreateView after setupViews has run; this is safe because the listeners that
     * setupViews installs on it only fire on later user input.
     */
    private lateinit var groupAdapter: GroupAdapter<GroupieViewHolder>

    /**
     * Setting the text also fires the TextWatcher, which filters the list down to entries matching
     * the chosen name before onSelected(false) proceeds without a forced re-login.
     */
    private val onItemClickListener = OnItemClickListener { item, _ ->
        if (item is MstServerBindableItem) {
            binding.instanceName.setText(item.entry.name)
            onSelected(false)
        }
    }

    private val onItemLongClickListener = OnItemLongClickListener { item, _ ->
        // 選択モードでは処理しない
        if (activityViewModel.mInstanceSelectMode) {
            // Returning false leaves the long click unconsumed in select mode, so no server menu
            // appears there.
            return@OnItemLongClickListener false
        }

        // 長押したアイテムのメニューを表示
        if (item is MstServerBindableItem) showServerMenu(item)

        // Handle the long click
        true
    }

    /**
     * Holds the full result of the last non-empty server search; the adapter only ever shows a
     * filtered copy of it.
     */
    private val servers = ArrayList<MstInstanceEntry>()
    /**
     * Kept so a new search can cancel the one still running.
     */
    private var searchJob: Job? = null
    /**
     * Exact domain strings from the block list. It stays empty until startGetBlockingServers
     * finishes, so a login attempted before then is not checked against it.
     */
    private val blockingServers = ArrayList<String>()

    /**
     * The instance whose published domain blocks feed blockingServers and the warning text.
     */
    private val blockDomainFromInstance = InstanceName("mstdn.jp")

    /**
     * Shows an OK/Cancel dialog; runnable runs only on OK, and Cancel just dismisses it.
     */
    private fun confirm(title: String, message: String, runnable: () -> Unit) {
        val context: Context = requireContext()
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setPositiveButton("OK") { runnable() }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    private fun getRequestToken(instanceNameString: String) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            logger.dd { "start: $instanceNameString" }

            // check instance
            var removed = false
            // Client registration data is wiped only when no saved account uses this instance, so
            // existing accounts keep their client id while a fresh login gets a new registration.
            val accounts = accountRepository.accounts
            if (accounts.any { it.instanceName.rawValue == instanceNameString }) {
                logger.ii("該当インスタンスのアカウントがあるのでアプリデータを削除しない[$instanceNameString]")
            } else {
                logger.ii("該当インスタンスのアカウントがないのでアプリデータを削除する[$instanceNameString]")
                removed = MstInstanceClientRegistryRepository(logger).removeInstance(instanceNameString)
                logger.ii("削除完了 -> removed[$removed]")
            }

            // Filled inside the IO block and read afterwards on the main thread to build the
            // intent.
            var mstInstanceClientRegistryInfo: MstInstanceClientRegistryInfo? = null
            val context = requireContext()
            // The dialog stays up while the block runs; the block yields the OAuth URL, or null on
            // any failure.
            val oAuthUrl = CoroutineUtil.progressDialog(context, "Loading...") {
                logger.dd { "get oAuthUrl: $instanceNameString" }
                withContext(Dispatchers.IO) {
                    try {
                        logger.ii("registration, start[$instanceNameString]")
                        // Reuses a stored client id and secret for the instance, or registers a
                        // new app if none is stored.
                        mstInstanceClientRegistryInfo = MstInstanceClientRegistryRepository(logger)
                            .loadClientIdSecretFromPreferencesOrRegister(instanceNameString)
                        logger.ii("registration, clientId[${mstInstanceClientRegistryInfo!!.clientId}][$instanceNameString]")

                        val mastodonClient = MastodonClient.Builder(instanceNameString,
                            MstConstants.sOkHttpClientBuilder,
                            MstConstants.sGson).build()
                        val callbackUrl: String = flavorConstants.mastodonCallbackUrl
                        // Requests all scopes and passes the flavor's callback URL URL-encoded.
                        mastodonClient.apps.getOAuthUrl(
                            mstInstanceClientRegistryInfo!!.clientId!!,
                            Scope(Scope.Name.ALL),
                            StringUtil.urlEncodeNN(callbackUrl))
                    } catch (e: MastodonException) {
                        // Both exception branches yield null, which leads to the toast below
                        // instead of a crash.
                        logger.e(e)
                        null
                    } catch (e: Exception) {
                        logger.ee(e)
                        null
                    }
                }
            }
            logger.ii("oAuthUrl[$oAuthUrl]")

            if (oAuthUrl == null) {
                logger.ww("cannot get oAuthUrl")
                Toast.makeText(context, "cannot get oAuthUrl", Toast.LENGTH_SHORT).show()
                return@launch
            }

            val activity = requireActivity()

            // The OAuth flow continues in MstOAuthActivity, and finishing the host activity
            // removes this screen from the back stack.
            activity.startActivity(MstOAuthActivity.createIntent(activity, mstInstanceClientRegistryInfo!!, oAuthUrl))

            activity.finish()
        }
    }

    @Suppress("unused")
    internal fun onClickedMenuButton(pos: Int) {
        logger.dd { "pos: $pos" }
        // 選択モードでは処理しない
        if (activityViewModel.mInstanceSelectMode) return

        val entry: MstInstanceEntry = (groupAdapter.getItem(pos) as MstServerBindableItem).entry
        showServerMenu(entry)
    }

    /**
     * The field is normalized first, so both the returned result and the login use the cleaned
     * name.
     */
    private fun onSelected(forceReLogin: Boolean) {
        // normalize instance name
        TPLoginUtil.normalizeInstanceName(binding.instanceName)

        if (activityViewModel.mInstanceSelectMode) {
            val activity = requireActivity()

            // 選択モード -> EditTextのインスタンス名を返す
            val return_intent = Intent()
            // Callers read the chosen instance from the INSTANCE_NAME extra.
            return_intent.putExtra("INSTANCE_NAME", binding.instanceName.text.toString())
            activity.setResult(Activity.RESULT_OK, return_intent)
            activity.finish()
        } else {
            // 通常ログインモード -> request token からOAuthサイトを開く
            startGetRequestToken(binding.forceRelogin.isChecked || forceReLogin)
        }
    }

    /**
     * Hides instruction and re-login controls in select mode, relabels the button, and wires the
     * text filter and language checkbox.
     */
    private fun setupViews() {
        // 選択モードの場合はUIを調整
        if (activityViewModel.mInstanceSelectMode) {
            binding.instruction.visibility = View.GONE
        }

        binding.instanceName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                val editText = editable.toString()
                logger.dd { "TextWatcher: afterTextChanged[$editText]" }

                // 前回イベントと差異がないならなにもしない
                if (editText == mLastTextEditText) {
                    return
                }

                showServersFilteredByInputUrl(editText)
                mLastTextEditText = editText
            }
        })

        // 言語一致チェックボックス
        binding.sameLanguageOnly.setOnCheckedChangeListener { _, _ ->
            groupAdapter.update(emptyList())    // データを一旦クリアしてリロード
            // Clearing first keeps stale rows from showing while the new language-dependent list
            // loads.
            startSearchServers()
        }

        // インスタンス選択モードなら強制再ログインを非表示にする
        if (activityViewModel.mInstanceSelectMode) {
            binding.forceRelogin.visibility = View.GONE
        }

        // インスタンス選択モードならボタンを"OK"にする
        if (activityViewModel.mInstanceSelectMode) {
            binding.loginViaBrowserButton.setText(com.fennoria.common.R.string.common_ok)
        }

        // OAuthボタンの色をテーマに合わせる
        val context = requireContext()
        val loginViaBrowserButton = binding.loginViaBrowserButton
        // Uses the current theme's light/dark flag to pick the button colors.
        SharedButtonUtil.setButtonColorAsLegacyColor(context,
            loginViaBrowserButton,
            Theme.currentTheme.isLightTheme)

        binding.loginViaBrowserButton.setOnClickListener { this.onSelected(false) }
    }

    /**
     * Starts empty, so an edit that leaves the field empty does not trigger a refilter.
     */
    private var mLastTextEditText: String = ""

    private fun showServerMenu(item: MstServerBindableItem) {
        val entry = item.entry
        showServerMenu(entry)
    }

    /**
     * Offers login, login with another account (forced re-login) and local timeline entries for
     * the server.
     */
    private fun showServerMenu(entry: MstInstanceEntry) {
        val context: Context = requireContext()
        val builder = context.createIconAlertDialogBuilderFromIconProvider()
        builder.setTitle(entry.name)
        builder.addMenu(com.fennoria.public_resource.R.string.login) {
            binding.instanceName.setText(entry.name)
            onSelected(false)
        }
        builder.addMenu(com.fennoria.public_resource.R.string.login_with_another_account) {
            binding.instanceName.setText(entry.name)
            onSelected(true)
        }
        builder.addMenu(com.fennoria.public_resource.R.string.menu_show_local_timeline_of_this_server) {
            // Browsing a local timeline needs at least one logged-in Mastodon account to open the
            // main activity with.
            if (accountRepository.getAccountCount(ServiceType.Mastodon) < 1) {
                Toast.makeText(context, "Login any instance first.", Toast.LENGTH_SHORT).show()
            } else {
                val intent = activityProvider.createMainActivityIntentForMstLocalTimeline(context,
                    entry.name)
                startActivity(intent)
            }
        }
        builder.show()
    }

    /**
     * Rebuilds the adapter from servers. An empty input shows every entry with indexes 0..n-1;
     * otherwise a case-sensitive substring match on name or short description is required, and
     * indexes count only the matches. Example: for servers a.social, ab.net, b.social and input
     * "ab", only ab.net is shown, with index 0.
     */
    private fun showServersFilteredByInputUrl(editText: String) {
        val filtered = ArrayList<Group>()
        if (editText.isEmpty()) {
            servers.forEachIndexed { index, entry ->
                filtered.add(MstServerBindableItem(index, entry, !activityViewModel.mInstanceSelectMode, ::onClickedMenuButton))
            }
        } else {
            var index = 0
            servers.forEach { entry ->
                if (entry.name.contains(editText) ||
                    entry.info?.short_description?.contains(editText) == true
                ) {
                    filtered.add(MstServerBindableItem(index, entry, !activityViewModel.mInstanceSelectMode, ::onClickedMenuButton))
                    index++
                }
            }
        }
        groupAdapter.update(filtered)

        (binding.serverList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
    }

    private val logger = MyLogger("[MastodonLogin]: ")

    private fun startGetBlockingServers() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            logger.dd { "start" }

            try {
                // Short delay before the network load so it starts after the view is set up.
                delay(200)

                val repository = MstDomainBlocksRepository(logger, blockDomainFromInstance)
                val domainBlocks: List<DomainBlock> = repository.loadAsync(false)
                logger.dd { "domainBlocks: ${domainBlocks.size}" }

                // 保持
                withContext(Dispatchers.Main) {
                    blockingServers.clear()
                    domainBlocks.forEach { domainBlock ->
                        blockingServers.add(domainBlock.domain)
                    }
                }

                logger.dd { "done: ${blockingServers.size}}" }
            } catch (e: Exception) {
                logger.ee(e)
            }
        }
    }

    /**
     * Mastodonインスタンス一覧を取得する
     */
    private fun startSearchServers() {
        // Only the newest search may update the list; a check-box toggle mid-load cancels the
        // older one.
        searchJob?.cancel()
        searchJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            var listOfInstanceResponse: List<MstInstanceEntry>? = null

            binding.loadingProgress.visibility = View.VISIBLE

            val sameLanguageOnly = binding.sameLanguageOnly.isChecked
            logger.dd { "sameLanguageOnly[$sameLanguageOnly]" }
            // Asks for up to 100 servers with at least 10 users, sorted by user count descending,
            // filtered to the current UI language when the box is checked; the asset file name
            // follows the same choice.
            val countAndLanguage = if(sameLanguageOnly) {
                "?count=100&min_users=10&sort_by=users&sort_order=desc&language=${LocaleConfig.currentLang}"
            } else {
                "?count=100&min_users=10&sort_by=users&sort_order=desc"
            }
            val assetFile = if(sameLanguageOnly) {
                "instances_list_same_language.json"
            } else {
                "instances_list_all.json"
            }

            val context = requireContext()

            val fetcher = MastodonServersFetcher(logger)
            listOfInstanceResponse = fetcher.searchServers(context, countAndLanguage, assetFile)

            // If this job was cancelled during the fetch, yield throws here, so a superseded
            // search never touches the views.
            yield()

            binding.loadingProgress.visibility = View.GONE

            try {
                // A null or empty result leaves the previously shown servers in place.
                listOfInstanceResponse?.let { response ->
                    if (response.isNotEmpty()) {
                        logger.dd { "servers: " + response.size }

                        servers.clear()
                        servers.addAll(response)
                        // Reapplies the current filter text to the new list.
                        showServersFilteredByInputUrl(binding.instanceName.text.toString())
                    }
                }
            } catch (e: Throwable) {
                logger.ee(e)
            }
        }
    }

    /**
     * With forceReLogin the stored client registration is removed before any check, so
     * getRequestToken registers anew.
     */
    private fun startGetRequestToken(forceReLogin: Boolean) {
        logger.dd { "start: forceReLogin[$forceReLogin]" }
        val instanceNameString = binding.instanceName.text.toString()

        if (forceReLogin) {
            // 再認証の場合は事前にインスタンス情報を削除しておく
            logger.dd { "removeInstance: $instanceNameString" }
            MstInstanceClientRegistryRepository(logger).removeInstance(instanceNameString)
        }

        val context: Context = requireContext()
        var blocked = false
        // Only an exact domain match counts as blocked; a blocked instance still gets through
        // after confirmation, while a name containing '@' is rejected outright.
        if (blockingServers.contains(instanceNameString)) {
            logger.ee("ブロックドメインの対象なのでログインできない")
            blocked = true
        } else if (instanceNameString.contains("@")) {
            Toast.makeText(context, "Instance name should not contain '@'", Toast.LENGTH_SHORT).show()
            return
        }

        if (blocked) {
            confirm("domain confirmation", "This instance is blocked from $blockDomainFromInstance. Do you really want to login?") {
                getRequestToken(instanceNameString)
            }
        } else {
            getRequestToken(instanceNameString)
        }
    }

    /**
     * アクセストークン更新を開始
     */
    @Suppress("unused")
    private fun startRefreshAccessTokenByInstanceName(instanceName: String) {
        binding.instanceName.setText(instanceName)
        startGetRequestToken(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelの設定
        viewModel = ViewModelProvider(this).get(MastodonLoginFragmentViewModel::class.java)
        // Falls back to section 1 when no arguments were set.
        val index = (arguments?.getInt(ARG_SECTION_NUMBER) ?: 1)
        viewModel.setIndex(index)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentMastodonLoginBinding.inflate(inflater, container, false)
        val root = binding.root

        // Views
        setupViews()

        // リストアイテム初期化
        groupAdapter = GroupAdapter<GroupieViewHolder>().also {
            it.setOnItemClickListener(onItemClickListener)
            it.setOnItemLongClickListener(onItemLongClickListener)
        }
        with(binding.serverList) {
            // Uses the host activity as the layout manager's context.
            setLayoutManager(LinearLayoutManager(activity))
            adapter = groupAdapter
        }

        // サーバー情報検索
        startSearchServers()

        // ブロックドメイン情報取得
        startGetBlockingServers()

        // リフレッシュ対象のインスタンスがあれば再認証する
        activityViewModel.refreshTargetInstanceName.value?.let {
            if (it.isNotEmpty()) {
                startRefreshAccessTokenByInstanceName(it)
            }
        }

        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not hold the destroyed view hierarchy.
        _binding = null
    }

    companion object {
        private const val ARG_SECTION_NUMBER = "section_number"

        @JvmStatic
        fun newInstance(sectionNumber: Int): MastodonLoginFragment {
            return MastodonLoginFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }
}
