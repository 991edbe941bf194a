/*
 * Shows a searchable list of Misskey and Calckey servers and starts the login on the server the
 * user picks or types. When the view is created, the fragment loads both server lists in a
 * coroutine and keeps the servers with at least 10 users. It sorts them by user count, can narrow
 * them to the current language, stores them in `servers` and displays them through the Groupie
 * adapter. Typing in the server field filters that stored list. A tap, a menu entry or the login
 * button normalizes the typed name and runs a four-step coroutine: get or register the app secret,
 * wait, fetch a session URL, wait, then open `MkyOAuthActivity` and finish the host activity. List
 * items carry their position in `servers`, so the menu looks nodes up there.
 */
package com.fennoria.login_fediverse.misskey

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
import com.fennoria.common.CommonResources
import com.fennoria.domain.LocaleConfig
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.login_fediverse.LoginToFediverseActivityViewModel
import com.fennoria.login_fediverse.databinding.FragmentMisskeyLoginBinding
import com.fennoria.login_fediverse.misskey.repository.MkyApplicationRegistryRepository
import com.fennoria.login_fediverse.misskey.repository.MkyServerListRepository
import com.fennoria.login_fediverse.util.TPLoginUtil
import com.fennoria.public_resource.PublicResourceIds
import com.fennoria.shared_core.util.SharedButtonUtil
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

class MisskeyLoginFragment : Fragment() {
    private val logger = MyLogger("[MisskeyLogin]: ")

    private val activityViewModel: LoginToFediverseActivityViewModel by activityViewModels()

    /**
     * Nullable backing field so the view binding can be dropped in onDestroyView; set in
     * onCreateView.
     */
    private var _binding: FragmentMisskeyLoginBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, so only touch it while the view
     * exists.
     */
    private val binding get() = _binding!!
    private lateinit var viewModel: MisskeyLoginFragmentViewModel
    /**
     * Servers that passed the user-count and language filters, most users first; item indexes
     * point into this list.
     */
    private val servers = ArrayList<MkyServerNode>()
    /**
     * The running server-list load, kept so that a new load can cancel it first.
     */
    private var searchJob: Job? = null

    private fun setupViews() {
        binding.serverName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val newText = s.toString()
                logger.dd { "TextWatcher: afterTextChanged[$newText]" }
                // Ignores callbacks where the text has not changed since the last filter, so the
                // same text never rebuilds the list twice.
                if (newText == mLastTextEditText) {
                    return
                }
                showServersFilteredByInputUrl(newText)
                mLastTextEditText = newText
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        // The language filter is applied only while loading, so toggling it empties the list and
        // reloads both server lists.
        binding.sameLanguageOnly.setOnCheckedChangeListener { _, _ ->
            groupAdapter.update(emptyList())
            startSearchServers()
        }

        SharedButtonUtil.setButtonColorAsLegacyColor(requireContext(), binding.loginViaBrowserButton, Theme.currentTheme.isLightTheme)
        // Uses whatever is in the server field; relogin is forced only if the checkbox is ticked.
        binding.loginViaBrowserButton.setOnClickListener {
            onSelected(false)
        }
    }

    /**
     * Last text the watcher filtered with; starts empty, matching the empty field.
     */
    private var mLastTextEditText = ""
    private fun showServersFilteredByInputUrl(inputUrl: String) {
        val groups = ArrayList<MkyServerBindableItem>()
        // Empty input shows every stored server.
        if (inputUrl.isEmpty()) {
            servers.forEachIndexed { index, node ->
                groups.add(MkyServerBindableItem(index, node, showMenuButton = true, ::onClickedMenuButton))
            }
        } else {
            // Case-sensitive substring match on domain, name or description; for example "io"
            // matches domain "misskey.io", but "IO" does not.
            servers.forEachIndexed { index, node ->
                if (node.domain.contains(inputUrl) || node.name.contains(inputUrl) ||
                    (node.metaDescription?.contains(inputUrl) == true)) {
                    // The index is the node's position in the full list, so it can be looked up
                    // in servers.
                    groups.add(MkyServerBindableItem(index, node, showMenuButton = true, ::onClickedMenuButton))
                }
            }
        }
        // Replaces the adapter contents with the filtered items.
        groupAdapter.update(groups)

        // 先頭行にスクロール
        (binding.serverList.layoutManager as LinearLayoutManager)
            .scrollToPositionWithOffset(0, 0)
    }

    /**
     * index is a position in servers, not in the filtered list, so it still finds the right node
     * while a filter is active.
     */
    private fun onClickedMenuButton(index: Int) {
        logger.dd { "pos: $index" }
        val node = servers[index]
        showServerMenu(node)
    }

    /**
     * Builds a two-entry dialog for one server: normal login, or login with another account, which
     * forces re-registration.
     */
    private fun showServerMenu(node: MkyServerNode) {
        val url = requireContext().createIconAlertDialogBuilderFromIconProvider()
        url.setTitle(node.name)

        // ログイン
        url.addMenu(PublicResourceIds.string.login) {
            // The domain goes into the field first because onSelected and startAuthentication read
            // the server name from the field.
            binding.serverName.setText(node.domain)
            onSelected(false)
        }

        // アカウントを追加してログイン
        url.addMenu(PublicResourceIds.string.login_with_another_account) {
            binding.serverName.setText(node.domain)
            onSelected(true)
        }

        url.show()
    }

    /**
     * Returns true so the long press is consumed and does not also count as a tap.
     */
    @Suppress("UNUSED_PARAMETER")
    private val onItemLongClickListener =
        OnItemLongClickListener { item, view ->
            if (item is MkyServerBindableItem) {
                showServerMenu(item.node)
            }
            true
        }

    private val onItemClickListener =
        OnItemClickListener { item, view ->
            if (item is MkyServerBindableItem) {
                binding.serverName.setText(item.node.domain)
                onSelected(false)
            }
        }

    /**
     * Normalizes the text in the field in place before startAuthentication reads it back.
     */
    private fun onSelected(forceRelogin: Boolean) {
        TPLoginUtil.normalizeInstanceName(binding.serverName)
        startAuthentication(forceRelogin)
    }

    private fun startAuthentication(forceRelogin: Boolean) {
        logger.dd { "start" }
        val instanceName = binding.serverName.text.toString()
        // Rejects account-style input such as "user@host"; only a bare host is accepted.
        if (instanceName.contains("@")) {
            Toast.makeText(requireContext(), "Instance name should not contain '@'", Toast.LENGTH_SHORT).show()
            return
        }

        // Registration is forced when either the caller asks for it or the relogin checkbox is
        // ticked.
        startAuthenticationIn(instanceName, forceRelogin || binding.forceRelogin.isChecked)
    }

    private fun startAuthenticationIn(serverName: String, forceRegisterApp: Boolean) {
        // Runs in the view lifecycle scope, so destroying the view cancels the flow, and the
        // finally block closes the progress dialog.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            val ctx = this@MisskeyLoginFragment.requireContext()
            val progress = ProgressDialogSupport()
            try {
                progress.showOrSetMessage(ctx, "Loading...(1/4)")

                // Written inside withContext and read on Main after it returns; it stays null if
                // registration throws a MisskeyException.
                var secret: String? = null
                try {
                    // Only MisskeyException is caught here; any other exception from the
                    // repository leaves the coroutine through the finally block.
                    withContext(Dispatchers.IO) {
                        secret = MkyApplicationRegistryRepository(logger).loadAppSecretOrRegister(serverName, forceRegisterApp)
                    }
                } catch (e: MisskeyException) {
                    logger.ee(e)
                }
                // Logs only whether a secret exists, masked as "***", never its value.
                logger.dd { "secret: ${secret?.let { "***" }}" }
                if (secret == null) {
                    Toast.makeText(ctx, "Cannot register app", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                progress.showOrSetMessage(ctx, "Waiting...(2/4)")
                // Pauses 1500 ms between steps while the progress message shows.
                delay(1500)

                progress.showOrSetMessage(ctx, "Loading...(3/4)")

                var oAuthUrl: String? = null
                try {
                    withContext(Dispatchers.IO) {
                        // secret is non-null here because a null secret returned from the
                        // coroutine above; the network call runs on the IO dispatcher.
                        oAuthUrl = getAuthenticationUrl(serverName, secret!!)
                    }
                } catch (e: MisskeyException) {
                    logger.ee(e)
                }
                logger.ii("URL: $oAuthUrl")
                // A failed or thrown session request ends the flow with a toast, and no activity
                // is started.
                if (oAuthUrl == null) {
                    Toast.makeText(ctx, "cannot get authentication url", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                progress.showOrSetMessage(ctx, "Waiting...(4/4)")
                delay(1500)

                logger.dd { "wait done" }

                // Taken here because the OAuth activity is started from the host activity, which
                // is then finished.
                val act = requireActivity()

                // Misskey.io の場合だけ「リロード」についての注意文を表示する
                val openOAuth: () -> Unit = {
                    act.startActivity(
                        MkyOAuthActivity.createIntent(
                            act,
                            serverName,
                            secret!!,
                            oAuthUrl!!
                        )
                    )
                    act.finish()
                }
                // Exact match on "misskey.io" only; that host first gets a note telling the user
                // to reload the browser if the next screen shows an error. Both OK and cancel
                // continue to OAuth.
                if (serverName == "misskey.io") {
                    val dialog = act.createIconAlertDialogBuilderFromIconProvider()
                    dialog.setTitle("$serverName へのログインについて")
                    dialog.setAppIcon()
                    dialog.setMessage("次の画面で「問題が発生しました」と表示される場合があります。\n\nその際は慌てずに「ブラウザを何回かリロードする」と進める場合がありますのでお試しください。")
                    dialog.setPositiveButton(CommonResources.string.common_ok) {
                        openOAuth()
                    }
                    dialog.setOnCancelListener {
                        openOAuth()
                    }
                    dialog.show()
                } else {
                    openOAuth()
                }
            } finally {
                // Also runs on the early returns, so the dialog never stays open; for misskey.io
                // it closes while the note dialog is still showing.
                progress.close()
            }
        }
    }

    /**
     * Makes a blocking network call through misskey4j, so it is only called inside Dispatchers.IO.
     */
    private fun getAuthenticationUrl(host: String, appSecret: String): String {
        val misskey = MisskeyFactory.getInstance(host)

        return misskey.auth()
            .sessionGenerate(
                GenerateAuthSessionRequest.builder()
                    .appSecret(appSecret)
                    .build()
            )
            .get()
            .url
    }

    /**
     * Token refresh path: fills the field with the server name and forces re-registration.
     */
    private fun startRefreshAccessTokenByInstanceName(instanceName: String) {
        binding.serverName.setText(instanceName)
        startAuthentication(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMisskeyLoginBinding.inflate(inflater, container, false)
        val root = binding.root

        // Sets up the listeners before groupAdapter is assigned; they read groupAdapter only when
        // a callback fires, after the assignment below.
        setupViews()

        // setup view
        groupAdapter = GroupAdapter()
        groupAdapter.setOnItemClickListener(onItemClickListener)
        groupAdapter.setOnItemLongClickListener(onItemLongClickListener)

        // set adapter
        binding.serverList.layoutManager = LinearLayoutManager(requireContext())
        binding.serverList.adapter = groupAdapter

        // The first load starts as soon as the list and adapter are in place.
        startSearchServers()

        // トークンのリフレッシュ対応
        // 既に引数で渡されている場合はここで実行する
        activityViewModel.refreshTargetServerName.value?.takeIf { it.isNotEmpty() }?.let {
            // A non-empty server name in the shared activity view model starts the forced
            // re-authentication straight away.
            startRefreshAccessTokenByInstanceName(it)
        }

        return root
    }

    private fun startSearchServers() {
        // Cancels an earlier load so two loads never fill servers at the same time.
        searchJob?.cancel()
        searchJob = viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            binding.loadingProgress.visibility = View.VISIBLE

            // 言語でのフィルタをするか
            val filterSameLanguageOnly = binding.sameLanguageOnly.isChecked
            logger.dd { "sameLanguageOnly[$filterSameLanguageOnly]" }

            // misskey.io 互換サーバーを複数読み込む
            val misskeyRepository = MkyServerListRepository(logger, MkyServerListRepository.SoftwareType.Misskey)
            // The two lists load one after the other; a null result for either is skipped below.
            val misskeyFiles = misskeyRepository.loadAsyncOrNull(false)
            val calckeyRepository = MkyServerListRepository(logger, MkyServerListRepository.SoftwareType.Calckey)
            val calckeyFiles = calckeyRepository.loadAsyncOrNull(false)
            // If this job was cancelled during loading, yield throws here, so servers is left
            // unchanged.
            yield()

            binding.loadingProgress.visibility = View.GONE

            try {
                // servers is cleared and refilled in the same main-thread step, so no click sees
                // it half built.
                servers.clear()
                val tmpServers = ArrayList<MkyServerNode>()
                if (misskeyFiles != null) {
                    val nodes = misskeyFiles.data?.nodes
                    logger.dd { "misskey servers: ${nodes?.size}" }
                    // Drops small servers: 10 users is kept, 9 is not.
                    nodes?.filter { it.totalUsers >= 10 }?.let {
                        tmpServers.addAll(it)
                    }
                }
                if (calckeyFiles != null) {
                    val nodes = calckeyFiles.data?.nodes
                    logger.dd { "calckey servers: ${nodes?.size}" }
                    nodes?.filter { it.totalUsers >= 10 }?.let {
                        tmpServers.addAll(it)
                    }
                }
                logger.ii("total servers: ${tmpServers.size}")
                if (tmpServers.size > 1) {
                    // Merges both lists into one order, most users first; for example 500, 120,
                    // 10.
                    tmpServers.sortByDescending { it.totalUsers }
                }

                // フィルタ条件をチェックする
                if (filterSameLanguageOnly) {
                    val lang = LocaleConfig.currentLang
                    logger.dd { "lang: $lang" }
                    // Exact match with LocaleConfig.currentLang; servers with no detected language
                    // are dropped too.
                    tmpServers.removeAll { it.detectedLanguage != lang }
                }
                servers.addAll(tmpServers)

                val inputUrl = binding.serverName.text.toString()
                // Reapplies whatever the user has already typed to the new list.
                showServersFilteredByInputUrl(inputUrl)
            } catch (e: Throwable) {
                logger.ee(e)
            }
        }
    }

    /**
     * Assigned in onCreateView before any load or filter can use it.
     */
    private lateinit var groupAdapter: GroupAdapter<GroupieViewHolder>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stores the section number from the arguments in the view model, using 1 when no
        // arguments are set.
        viewModel = ViewModelProvider(this).get(MisskeyLoginFragmentViewModel::class.java).apply {
            setIndex(arguments?.getInt(ARG_SECTION_NUMBER) ?: 1)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the binding so the destroyed view is not kept alive.
        _binding = null
    }

    companion object {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private const val ARG_SECTION_NUMBER = "section_number"

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        @JvmStatic
        fun newInstance(sectionNumber: Int): MisskeyLoginFragment {
            // The section number saved here is read back in onCreate.
            return MisskeyLoginFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_SECTION_NUMBER, sectionNumber)
                }
            }
        }
    }
}
