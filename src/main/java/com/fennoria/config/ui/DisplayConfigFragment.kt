/*
 * Shows a settings preview list that renders three sample statuses read from raw JSON resources,
 * drawn with the current display options from TPConfig. setupPreviewList fills the list once when
 * the view is created, and each timelineDisplaySettingsUpdated event calls updatePreviewUI, which
 * rebuilds the adapter and keeps the scroll position. onStart and onStop add and then remove the
 * same fake follow entries in the main account's cached follow ids.
 */
package com.fennoria.config.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fennoria.auth_api.AccountProvider
import com.fennoria.common.AppInjector
import com.fennoria.config.R
import com.fennoria.core.AppCache
import com.fennoria.core.ui.MyImageGetterForRowAdapter
import com.fennoria.core.ui.RecyclerViewUtil
import com.fennoria.db_api.listdata.ListData
import com.fennoria.core_tw.listdata.StatusListData
import com.fennoria.domain.AccountId
import com.fennoria.domain.ThemeColor
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.TPConfig
import com.fennoria.timeline_renderer_api.TimelineAdapter
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLog
import twitter4j.TwitterObjectFactory
import java.io.InputStream
import java.util.LinkedList
import javax.inject.Inject

class DisplayConfigFragment : Fragment() {

    private lateinit var activityViewModel: ConfigActivityViewModel

    /**
     * The list instance is kept for the fragment's life; setupPreviewList clears and refills it,
     * and each rebuilt adapter is given this same list.
     */
    private val mStatusList = LinkedList<ListData>()
    private var mAdapter: TimelineAdapter? = null

    @Inject
    lateinit var sharedUtilProvider: SharedUtilProvider

    @Inject
    lateinit var accountProvider: AccountProvider

    @Inject
    lateinit var timelineAdapterProvider: TimelineAdapterProvider

    /**
     * Reads the whole raw resource as text and parses it with twitter4j; a read or parse failure
     * throws to the caller.
     */
    private fun createStatusDataFromResource(id: Int): ListData {
        val resources = resources
        val stream: InputStream = resources.openRawResource(id)
        val status = TwitterObjectFactory.createStatus(IOUtil.inputStreamToString(stream))
        return StatusListData(status)
    }

    /**
     * Builds a new adapter on each call, so options read from TPConfig here take effect on
     * rebuild. Returns without change if there is no root view or no activity.
     */
    private fun reflectSettingsToView(configRootView: View?) {
        val rootView = configRootView ?: return

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.preview_list)

        // ダミーのユーザーID
        val myAccountId = AccountId(1565770557)

        val timelineAdapterConfig = TimelineAdapterConfig()
        timelineAdapterConfig.onRowClickListener = null
        timelineAdapterConfig.myUserId = myAccountId
        timelineAdapterConfig.disableMute = false
        timelineAdapterConfig.showMutualFollowMark = TPConfig.showMutualIcon.value
        timelineAdapterConfig.showFollowCount = TPConfig.showFollowCountOnTL.value

        val context = activity ?: return

        mAdapter = timelineAdapterProvider.createTimelineAdapter(
            context,
            null,
            AccountId.DEFAULT,
            mStatusList,
            timelineAdapterConfig)
        timelineAdapterConfig.mImageGetter = MyImageGetterForRowAdapter(context, mAdapter!!)

        RecyclerViewUtil.setupRecyclerView(recyclerView, context)
        recyclerView.adapter = mAdapter
    }

    /**
     * Creates the adapter first, then fills the list.
     */
    private fun setupPreviewList(rootView: View) {
        reflectSettingsToView(rootView)

        //
        // プルダウンによるステータス更新を無効化
        //
        val swipeRefreshLayout = rootView.findViewById<SwipeRefreshLayout>(R.id.refresh)
        swipeRefreshLayout.isEnabled = false // プルダウンによるステータス更新を無効化

        try {
            // Clearing first keeps a repeat call at three items instead of six.
            mStatusList.clear()
            mStatusList.add(createStatusDataFromResource(R.raw.sample_status1_mention))
            mStatusList.add(createStatusDataFromResource(R.raw.sample_status2_fennoria_with_rt))
            mStatusList.add(createStatusDataFromResource(R.raw.sample_status4_image))

            // The adapter was created while the list was empty, so it must be notified now. If any
            // sample fails to load, the catch logs it and the list keeps only the items added
            // before the failure.
            mAdapter?.notifyDataSetChanged()
        } catch (e: Exception) {
            MyLog.e(e)
        }
    }

    /**
     * Called for each settings change; it does nothing if the view is gone.
     */
    private fun updatePreviewUI() {
        val configRootView = view ?: return

        val recyclerView = configRootView.findViewById<RecyclerView>(R.id.preview_list)
        // This cast assumes the list already has a LinearLayoutManager; otherwise it throws.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        // This is the pixel offset of the top row. For example, if row 1 is first visible with top
        // at -40, the rebuilt list scrolls back to row 1 at offset -40. An empty list gives offset
        // 0.
        val firstVisibleItemTop = if (recyclerView.childCount > 0) {
            recyclerView.getChildAt(0).top

        } else {
            0
        }

        reflectSettingsToView(configRootView)

        RecyclerViewUtil.scrollToPositionWithOffset(
            recyclerView,
            firstVisiblePosition,
            firstVisibleItemTop)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run first, since the lateinit providers used below throw until they are injected.
        AppInjector.inject(this)

        val act = requireActivity()
        sharedUtilProvider.setupApplicationConfig(act)
        ThemeColor.load(act, ThemeColor.theme)
        sharedUtilProvider.setTheme(act, ThemeType.Default)

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {

        MyLog.d("ThemeConfigFragment.onCreateView")

        val rootView = inflater.inflate(R.layout.fragment_display_config, container, false)

        setupPreviewList(rootView)

        // 設定変更の監視
        activityViewModel = ViewModelProviders.of(requireActivity()).get(ConfigActivityViewModel::class.java)
        // Uses the activity-scoped view model, so settings changed elsewhere in the activity reach
        // this preview.
        activityViewModel.timelineDisplaySettingsUpdated.observe(this,
            Observer { MyLog.dd("timelineDisplaySettingsUpdated")
                updatePreviewUI()
            })

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // フォロー追加
        val accountId = accountProvider.getMainAccountId()
        // This entry stays in the cache only between onStart and onStop; both methods must use the
        // same id so nothing is left behind.
        AppCache.getFriendFollowerIds(accountId).also {
            it.putFakeFollowingUser(8379213)
            it.putFakeFollowerUser(8379213)
        }
    }

    override fun onStop() {
        super.onStop()
        // フォロー削除
        val accountId = accountProvider.getMainAccountId()
        // Undoes exactly what onStart added.
        AppCache.getFriendFollowerIds(accountId).also {
            it.removeFakeFollowingUser(8379213)
            it.removeFakeFollowerUser(8379213)
        }
    }
}
