/*
 * Shows a waterfall chart of network fetch results for one recorded moment. onCreate applies
 * shared app config and the theme before super.onCreate, then inflates the layout and wires the
 * click handlers. It next has the view model read the timestamp from the launch extras and load
 * the matching fetch results from the database, and finally hands that list to the chart view. A
 * zero timestamp or an empty result list shows a toast and finishes instead. Tapping the chart
 * toggles its tabIdMode and redraws it.
 */
package com.fennoria.network_waterfall_chart

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.SavedStateViewModelFactory
import com.fennoria.network_waterfall_chart.databinding.ActivityNetworkWaterfallChartBinding
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.MemoryUsageUtil
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject

class NetworkWaterfallChartActivity : AppCompatActivity() {
    private lateinit var binding: ActivityNetworkWaterfallChartBinding

    private val sharedUtilProvider: SharedUtilProvider by inject()

    private val viewModel: NetworkWaterfallChartActivityViewModel by viewModels {
        SavedStateViewModelFactory(application, this)
    }

    private val logger = MyLogger("[WaterfallChart]: ")

    private fun doBack() {
        // The back button reports RESULT_OK to the caller.
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun setupEvents() {
        binding.backButton.setOnClickListener {
            doBack()
        }
        binding.networkWaterfallChartView.setOnClickListener {
            binding.networkWaterfallChartView.let {
                // tabIdMode is flipped in place, so the view must be invalidated to redraw in the
                // new mode.
                it.tabIdMode = !it.tabIdMode
                it.invalidate()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These calls come before super.onCreate so the theme is in place before any view is
        // inflated.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.NoToolbar)

        super.onCreate(savedInstanceState)
        logger.ii("[" + android.os.Process.myPid() + "]")
        MemoryUsageUtil.dumpMemoryUsageLog(logger)
        binding = ActivityNetworkWaterfallChartBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupEvents()
        title = ""

        // データの読み込み
        viewModel.loadFromIntent(intent.extras)
        val createdAt = viewModel.createdAt.value
        // createdAt stays 0 when the extras are null or lack CREATED_AT, so 0 means the parameter
        // is missing; return skips the rest of the setup after finish.
        if (createdAt == 0L) {
            Toast.makeText(this, "invalid parameters", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // This load runs only after the timestamp check, because loadFromDatabase reads
        // createdAt.value with !!.
        viewModel.loadFromDatabase()
        if (viewModel.fetchResults.isEmpty()) {
            Toast.makeText(this, "no data", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        binding.networkWaterfallChartView.setFetchResults(viewModel.fetchResults)
    }

    public override fun onDestroy() {
        super.onDestroy()
        logger.dd { "" }
    }

    override fun onPause() {
        super.onPause()
        logger.ii("")
    }

    override fun onResume() {
        super.onResume()
        logger.ii("")
    }
}
