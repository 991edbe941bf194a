package com.fennoria.side_navigation

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.recyclerview.widget.LinearLayoutManager
import com.fennoria.FennoRia
import com.fennoria.common.util.PrefUtil
import com.fennoria.core.MainActivityViewModelImpl
import com.fennoria.core.TabEditActivityAlias
import com.fennoria.core.TabTitle
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.ui.EmojiImageGetterForTextView
import com.fennoria.core.ui.RecyclerViewScrollInfoHelper
import com.fennoria.domain.IconSize
import com.fennoria.domain.IconWithColor
import com.fennoria.domain.SideMenuBackgroundImageConfig
import com.fennoria.domain.TPColor
import com.fennoria.domain.Theme
import com.fennoria.icon_api.toDrawable
import com.fennoria.main.databinding.FragmentNavigationDrawerBinding
import com.fennoria.main.ui.AboutActivity
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_api.ServiceFunctionProvider
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_core.R
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.SharedUtil
import com.fennoria.shared_core.util.appendWith
import jp.quasatro.util.adutil.AdUtil
import com.fennoria.shared_core.util.orMainAccountIdWIN
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.OnItemClickListener
import com.xwray.groupie.OnItemLongClickListener
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import jp.quasatro.util.TkUtil
import jp.quasatro.util.saveIntValueAsString
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

/**
 * Show the navigation drawer.
 */
class NavigationDrawerFragment : Fragment(), KoinComponent {

    private val serviceFunctionProvider: ServiceFunctionProvider by inject {
        parametersOf(MyLogger(""))
    }
    private val logger = MyLogger("[ND]: ")
    private val mainActivityViewModel: MainActivityViewModelImpl by activityViewModels {
        SavedStateViewModelFactory(requireActivity().application, requireActivity())
    }
    private val viewModel: NavigationDrawerViewModel by viewModels {
        SavedStateViewModelFactory(requireActivity().application, this)
    }
    private val profileViewModel: NavigationDrawerProfileViewModel by viewModels()

    private val profileRenderer by lazy {
        NavigationDrawerProfileRenderer(logger)
    }

    private val mImageGetter by lazy {
        EmojiImageGetterForTextView(requireActivity())
    }

    private lateinit var binding: FragmentNavigationDrawerBinding
    private lateinit var groupAdapter: GroupAdapter<GroupieViewHolder>
    private var items: List<TabListItem> = listOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        logger.dd { "start" }

        binding = FragmentNavigationDrawerBinding.inflate(inflater, container, false)

        // groupAdapter生成
        groupAdapter = GroupAdapter()
        groupAdapter.setOnItemClickListener(onItemClickListener)
        groupAdapter.setOnItemLongClickListener(onItemLongClickListener)

        // テーマ
        if (!Theme.currentTheme.isLightTheme) {
            binding.pageConfigButton.setTextColor(Color.WHITE)
        }

        // RecyclerViewの設定
        binding.tabListRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@NavigationDrawerFragment.context)
            adapter = groupAdapter
        }

        logger.dd { "sideMenuBackgroundImage: ${TPConfig.sideMenuBackgroundImage}" }
        when (TPConfig.sideMenuBackgroundImage.value) {
            SideMenuBackgroundImageConfig.SHOW_BACKGROUND_OF_PROFILE.rawValue -> {
                binding.backgroundImageBelowProfile.visibility = View.GONE
                binding.backgroundImageBackgroundOfProfile.visibility = View.VISIBLE
            }
            SideMenuBackgroundImageConfig.SHOW_BELOW_PROFILE.rawValue -> {
                binding.backgroundImageBelowProfile.visibility = View.VISIBLE
                binding.backgroundImageBackgroundOfProfile.visibility = View.GONE
            }
            SideMenuBackgroundImageConfig.INVISIBLE.rawValue -> {
                binding.backgroundImageBelowProfile.visibility = View.GONE
                binding.backgroundImageBackgroundOfProfile.visibility = View.GONE
            }
        }

        // 表示切り替えイベントの購読
        viewModel.visiblePageConfigButton.observe(viewLifecycleOwner) {
            binding.pageConfigButton.visibility =
                if (it == true) View.VISIBLE else View.GONE
        }

        // ユーザ情報更新イベント
        profileViewModel.userWrap.observe(viewLifecycleOwner, Observer {
            profileRenderer.renderUser(it, binding, requireContext(), mImageGetter)

            // サポートエリア更新
            updateSupportArea()
        })

        // 各ボタンイベントの設定
        binding.backgroundImageBackgroundOfProfile.setOnClickListener {
            showUserBackgroundProfileBanner()
        }
        binding.profileIcon.setOnClickListener {
            viewModel.showAccountListMenu(activity)
        }
        binding.profileName.setOnClickListener {
            viewModel.showAccountListMenu(activity)
        }
        binding.profileScreenName.setOnClickListener {
            viewModel.showAccountListMenu(activity)
        }
        binding.backgroundImageBelowProfile.setOnClickListener {
            showUserBackgroundProfileBanner()
        }
        binding.pageConfigButton.setOnClickListener {
            val pane = (activity as FennoRia?) ?: return@setOnClickListener
            val intent = Intent(pane, TabEditActivityAlias::class.java)
            pane.tabEditActivityLauncher.launch(intent)
        }

        binding.backgroundImageBelowProfile.setOnLongClickListener {
            toggleSideMenuBackgroundImageMode()
            true
        }

        binding.backgroundImageBackgroundOfProfile.setOnLongClickListener {
            toggleSideMenuBackgroundImageMode()
            true
        }


        // 未読件数更新イベントの購読
        mainActivityViewModel.unreadCountUpdated.observe(
            viewLifecycleOwner, "NavigationDrawerFragment"
        ) {
            logger.d { "unreadCountUpdated(NavigationDrawer), current-tab[${mainActivityViewModel.currentTab}]" }
            updateTabList(mainActivityViewModel.currentTab)
        }
        mainActivityViewModel.unreadCountCache.observe(viewLifecycleOwner, Observer {
            logger.dd { "未読件数更新" }
            updateTabList(-1)
        })

        mainActivityViewModel.setupSideMenuEvent.observe(viewLifecycleOwner, Observer {
            setupSideMenu()
        })

        mainActivityViewModel.sideMenuSupportAreaUpdated.observe(viewLifecycleOwner, Observer {
            updateSupportArea()
        })

        mainActivityViewModel.currentTabLiveData.observe(viewLifecycleOwner, Observer { currentPage ->
            logger.dd { "currentPage[$currentPage][${items.size}]" }

            if (currentPage in items.indices) {
                // 選択状態を変更する
                items.forEachIndexed { index, item ->
                    if (item.setLeftColorLabelIndicatorEnable(index == currentPage)) {
                        groupAdapter.notifyItemChanged(index)
                    }
                }
            }
        })

        return binding.root
    }

    private val onItemClickListener = OnItemClickListener { item, _ ->
        if (item is TabListItem) {
            mainActivityViewModel.sideMenuClicked.postValue(item.index)
        }
    }

    private val onItemLongClickListener = OnItemLongClickListener { item, _ ->
        if (item is TabListItem) {
            mainActivityViewModel.sideMenuLongClicked.postValue(item.index)
        }
        false
    }

    private fun setupProfileArea() {
        val pane = activity as FennoRia? ?: return
        val accountIdWIN =
            pane.viewModel.intentData.accountIdWINFromIntent.orMainAccountIdWIN()
        val account = pane.accountRepository.getAccountByAccountId(accountIdWIN)
        logger.dd {
            "アカウントID[$accountIdWIN], ServiceType[${account?.serviceType}], myScreenName[${account?.screenName}]"
        }
        if (account == null) {
            return
        }

        val screenName = account.screenName
        val serviceType = account.serviceType

        val accountLoader = serviceFunctionProvider.getServiceAccountLoader(serviceType)
        if (accountLoader == null) {
            logger.ee("not supported: $serviceType")
            return
        }

        profileViewModel.loadUser(screenName, account.accountIdWIN, accountLoader)
    }

    private fun setupSideMenu() {
        logger.dd { "" }

        // プロフィール情報の表示
        setupProfileArea()

        // タブ一覧の表示
        setupTabList()

        viewModel.visiblePageConfigButton.value = mainActivityViewModel.isHome()
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun setupTabList() {
        logger.dd { "" }
        val items = mutableListOf<TabListItem>()

        // スクロール位置復帰準備
        val helper = RecyclerViewScrollInfoHelper(logger)
        val scrollInfo = helper.getScrollInfo(binding.tabListRecyclerView)

        // Iconの色はアイコンごとに指定する。
        // 指定がない場合はサイドメニュー用のデフォルト色にする。
        val context = requireContext()
        (0 until mainActivityViewModel.tabCount).forEach {
            val paneInfo = mainActivityViewModel.paneInfo(it)
            val tabTitle = mainActivityViewModel.getTabTitle(it) ?: TabTitle("", null, false, null, null)

            val iconColor = paneInfo.getColorOrDefaultIconColor(TPColor.DEFAULT_TAB_ICON_COLOR_SIDE_MENU)
            val item = TabListItem(
                it,
                IconWithColor(paneInfo.iconId, iconColor).toDrawable(context, IconSize(26)),
                tabTitle,
                iconColor,
                TPColor.COLOR_TRANSPARENT,
                paneInfo.useAutoUpdate
            )
            if (it == mainActivityViewModel.currentTab) {
                item.setLeftColorLabelIndicatorEnable(true)
            }

            items.add(item)
        }

        this.items = items
        groupAdapter.update(items)

        // スクロール位置復帰
        helper.scrollToPositionWithOffset(binding.tabListRecyclerView, scrollInfo)
    }

    private fun showUserBackgroundProfileBanner() {
        val pane = (activity as FennoRia?) ?: return
        val (bannerUrl, userUrl) = profileViewModel.getUserBannerImageUrlAndUserUrl(
            pane.viewModel.currentTabAccountIdWIN.instanceName)
            ?: return

        // 画像表示
        startActivity(
            pane.activityProvider.createImageViewerActivityIntent(
                requireContext(),
                ImageViewerMediaParam(bannerUrl, userUrl))
        )
    }

    /**
     * 背景画像表示モードのトグル。
     */
    private fun toggleSideMenuBackgroundImageMode() {
        val prev = TPConfig.sideMenuBackgroundImage.value

        // 2種類のモードをトグルする。
        TPConfig.sideMenuBackgroundImage.value =
            when (prev) {
                SideMenuBackgroundImageConfig.SHOW_BACKGROUND_OF_PROFILE.rawValue ->
                    SideMenuBackgroundImageConfig.SHOW_BELOW_PROFILE.rawValue
                else ->
                    SideMenuBackgroundImageConfig.SHOW_BACKGROUND_OF_PROFILE.rawValue
            }

        // 保存
        val editor = PrefUtil.sharedPreferences.edit()
        TPConfig.sideMenuBackgroundImage.saveIntValueAsString(editor)
        editor.apply()

        // プロフィールを再表示
        profileViewModel.redraw()

        // アイコンを表示しておく。
        binding.profileIcon.visibility = View.VISIBLE
    }

    /**
     *  サポートエリアの設定・更新
     */
    private fun updateSupportArea() {
        val textView = binding.supportText

        val spannableStringBuilder = SpannableStringBuilder()
        val context = requireContext()
        (activity as FennoRia?)?.let { pane ->
            val edition = pane.fennoRiaEdition
            val versionNameStr =
                SharedUtil.replaceSubsVersion(edition, TkUtil.getAppVersionString(context, R.string.main_message))
            spannableStringBuilder.appendWith(versionNameStr)
                .foregroundColor(TPColor.rgb(0xaaaaaa))
            if (edition.isFreeEdition || edition == FennoRiaEdition.KindleLimited || edition == FennoRiaEdition.Light || edition == FennoRiaEdition.ResearchNoSubscription || edition == FennoRiaEdition.ZonePaneNoSubscription) {
                val adInfo = pane.additionalAdInfo
                val adAdditionalInfo = if (adInfo.isEmpty()) "" else ":$adInfo"
                spannableStringBuilder.appendWith(" (${AdUtil.adType.sideMenuIndicator}$adAdditionalInfo)")
                    .foregroundColor(TPColor.rgb(0xaaaaaa))
            }
            if (TkConfig.debugMode) {
                spannableStringBuilder.append("\n")
                spannableStringBuilder.appendWith(context.packageName)
                    .foregroundColor(TPColor.COLOR_SKYBLUE)
            }
            spannableStringBuilder.append("\n")
            spannableStringBuilder.appendWith("${Build.MANUFACTURER} ${Build.MODEL} / ${Build.VERSION.RELEASE}")
                .foregroundColor(TPColor.rgb(0x888888))
        }
        textView.text = spannableStringBuilder

        binding.supportText.setOnClickListener {
            requireActivity().startActivity(Intent(requireActivity(), AboutActivity::class.java))
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun updateTabList(changedTabIndex: Int) {
        if (items.isEmpty()) {
            return
        }

        (0 until mainActivityViewModel.tabCount).forEach { columnIndex ->
            val item = items[columnIndex]
            if (columnIndex == changedTabIndex || changedTabIndex == -1) {
                val tabTitle = mainActivityViewModel.getTabTitle(columnIndex)
                if (tabTitle != null && item.tabTitle != tabTitle) {
                    item.tabTitle = tabTitle
                }
            }
        }

        groupAdapter.update(items)
        groupAdapter.notifyDataSetChanged()
    }

}
