/*
 * Shows a swipeable pager of pictures. onCreate loads the parameter from the launching intent
 * through the view model and checks the start index, finishing with a toast if either step fails.
 * It then wires up the pager, the page counter and three buttons, and the buttons act on whichever
 * fragment is current. The visible index is written to the saved state and read back on
 * re-creation. The companion builds the launching intent and can enable or disable the activity as
 * a component.
 */
package com.fennoria.imageviewer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.viewpager.widget.ViewPager
import com.fennoria.R
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import jp.quasatro.util.MyLog
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkBrowserUtil
import org.koin.android.ext.android.inject

/**
 * The image viewer: one ImageViewerFragment a picture in a pager, opened at the selected index,
 * with save, share and open-in-browser buttons for the picture shown. Other apps may open it with
 * a bare image URI.
 */
class ImageViewerActivity : AppCompatActivity() {

    val sharedUtilProvider: SharedUtilProvider by inject()

    /**
     * The view model is kept across configuration changes, and the factory gives it a
     * SavedStateHandle tied to this activity.
     */
    private val viewModel: ImageViewerActivityViewModel by viewModels {
        SavedStateViewModelFactory(application, this)
    }

    private val logger = MyLogger("[ImageViewer]: ")

    private lateinit var viewPager: ViewPager
    private lateinit var pagerAdapter: ImageViewerFragmentPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both calls run before super.onCreate and setContentView, so the layout is inflated with
        // the chosen theme.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.NoToolbar)

        super.onCreate(savedInstanceState)
        logger.ii("[" + android.os.Process.myPid() + "]")

        setContentView(R.layout.activity_image_viewer)

        // The early return matters because everything below reads the loaded parameter and URLs.
        if (!viewModel.loadFromIntent(intent)) {
            logger.ww("Invalid images: no urls")
            Toast.makeText(this, "Invalid images", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // 選択インデックスの取得 (restored state wins over the parameter)
        val selectedIndex = savedInstanceState?.getInt("VISIBLE_IMAGE_INDEX") ?: viewModel.param.selectedIndex
        // The valid range is 0 to mediaCount - 1, so with three images an index of 3 is rejected.
        if (selectedIndex >= viewModel.mediaCount) {
            logger.ww("Invalid image index: index[$selectedIndex], length[${viewModel.mediaCount}]")
            Toast.makeText(this, "Invalid image index", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        // 画像ごとのフラグメントを返すアダプタ
        pagerAdapter = ImageViewerFragmentPagerAdapter(supportFragmentManager, viewModel.urls)
        // The !! throws if the layout has no pager.
        viewPager = findViewById(R.id.pager)!!
        viewPager.adapter = pagerAdapter
        // 前後の画像を5枚まで先読みしておく
        viewPager.offscreenPageLimit = 5

        val pageText = findViewById<TextView>(R.id.page_text)!!
        // The counter is 1-based, so position 0 of 4 images shows "1 / 4".
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                pageText.text = "${position + 1} / ${viewModel.mediaCount}"
            }
        })
        // 画像が1枚の場合はインジケータを出さない
        pageText.visibility = if (viewModel.mediaCount <= 1) View.GONE else View.VISIBLE
        // The text is set directly so it is right even when no selection callback arrives for the
        // start page.
        pageText.text = "${selectedIndex + 1} / ${viewModel.mediaCount}"

        // インデックス指定してタブ選択
        viewPager.currentItem = selectedIndex

        // 保存ボタン
        findViewById<View>(R.id.saveButton)!!.setOnClickListener {
            // getOrNull gives null when there are fewer names than pages, and the fragment then
            // names the file by date. Nothing happens if no fragment is current.
            currentFragment?.saveImage(viewModel.param.saveFilenames?.getOrNull(currentFragmentIndex))
        }

        // 共有ボタン
        findViewById<View>(R.id.shareButton)!!.setOnClickListener {
            currentFragment?.shareImage()
        }

        // ブラウザで開く
        findViewById<View>(R.id.menu_button)!!.setOnClickListener {
            TkBrowserUtil.openExternalBrowser(this, viewModel.param.browseUrl)
        }
    }

    /**
     * This reads the lateinit pager without a guard, so it must only be used after onCreate has
     * set the pager up.
     */
    val currentFragmentIndex: Int
        get() = viewPager.currentItem

    /**
     * The guard returns null when onCreate finished early, before the adapter was assigned.
     */
    val currentFragment: ImageViewerFragment?
        get() = if (::pagerAdapter.isInitialized) pagerAdapter.getFragment(viewPager.currentItem) else null

    /**
     * The guard covers an onCreate that finished before the pager existed, and the index is
     * written only when there is one to restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::viewPager.isInitialized) {
            outState.putInt("VISIBLE_IMAGE_INDEX", viewPager.currentItem)
        }
    }

    companion object {
        fun createIntent(context: Context, param: ImageViewerMediaParam): Intent {
            // パラメータはJsonで渡す（内部アプリ）
            return Intent(context, ImageViewerActivity::class.java).apply {
                // The parameter is passed as the string form of its JSON.
                putExtra("PARAM_JSON", param.toJson().toString())
            }
        }

        /**
         * DEFAULT restores the manifest's own enabled state rather than forcing it on.
         * DONT_KILL_APP keeps the running process alive while the state changes.
         */
        fun setImageViewerActivityEnabledState(context: Context, isEnabled: Boolean) {
            MyLog.dd("[$isEnabled]")
            // While the component is disabled, no intent can start this activity.
            context.packageManager.setComponentEnabledSetting(
                ComponentName(context.packageName, ImageViewerActivity::class.java.name),
                if (isEnabled) PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
    }
}
