/*
 * Gets one device location for a trend fragment and hands it to a single callback as a
 * LocationResult. loadAsync stores the callback and starts startToGetLocation in the fragment's
 * lifecycle scope. That method picks GPS or the network provider, and uses the last known fix if
 * it is recent enough. Otherwise it asks for one fresh fix and starts a 30-second timeout
 * coroutine, and the mLoading flag shared by the fix callback and the timeout decides which of
 * them reports. When no provider is enabled, a dialog offers the system location settings and
 * reports failure on every button and on cancel.
 */
package com.fennoria.pf_tw.trend.usecase

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.pf_tw.R
import com.fennoria.pf_tw.trend.TwTrendFragment
import com.fennoria.shared_core.TPConfig
import jp.quasatro.util.MyLogger
import jp.quasatro.util.TkConfig
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Date

/**
 * Scope, activity and context are read at construction, and requireActivity/requireContext throw
 * when the fragment is not attached, so build this only from an attached fragment.
 */
class LocationLoadUseCase(f: TwTrendFragment) {

    private val lifecycleScope = f.lifecycleScope
    private val mActivity = f.requireActivity()
    private val mContext = f.requireContext()

    private val logger = MyLogger("")

    /**
     * A failed result carries 0.0 for both coordinates, which is not a real position, so callers
     * must check success before using them.
     */
    data class LocationResult(val success: Boolean, val latitude: Double, val longitude: Double)

    private val mLocationManager: LocationManager by lazy {
        mActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Set by loadAsync before any path can call it; calling loadAsync again replaces the callback
     * that pending fixes or the timeout will call.
     */
    private lateinit var mAfterLogic: (LocationResult) -> Unit

    private var mLoading = false

    fun loadAsync(afterLogic: (LocationResult) -> Unit) {
        mAfterLogic = afterLogic
        // 位置情報取得開始
        lifecycleScope.launch {
            startToGetLocation()
        }
    }

    /**
     * This method does no permission check of its own, so it depends on location permission having
     * been granted before loadAsync.
     */
    @SuppressLint("MissingPermission")
    private suspend fun startToGetLocation() {

        // Cleared by onLocationFound or the timeout, whichever runs first, so only one reports.
        mLoading = true

        val provider = getBestProvider()
        if (provider == null) {
            logger.ii("provider is null")
            showNeedLocationSettingsDialog()
        } else {
            logger.ii("provider[$provider]")

            // 前回位置が有ったら使う
            mLocationManager.getLastKnownLocation(provider).also { lastLocation ->
                logger.dd(if (lastLocation != null) {
                    " last location: [${lastLocation.latitude},${lastLocation.longitude}]"
                } else {
                    " last location: unknown"
                })

                if (lastLocation != null) {
                    // Location.time and Date().time are both epoch milliseconds. Example: a fix 4
                    // minutes old gives 240000, which is accepted in release (limit 300000) but
                    // rejected in debug (limit 60000).
                    val elapsed = Date().time - lastLocation.time
                    logger.dd(" last location elapsed[${elapsed / 1000}sec]")

                    // 最終位置情報から5分以内なら採用する
                    val maxElapsed = if (TkConfig.debugMode) {
                        1 * 60 * 1000L  // デバッグ時は1分以内
                    } else {
                        5 * 60 * 1000L
                    }

                    if (elapsed <= maxElapsed) {
                        logger.dd(" use last location")
                        mAfterLogic(
                            LocationResult(
                                true,
                                lastLocation.latitude,
                                lastLocation.longitude
                            )
                        )
                        // Returning here skips both the fresh request and the timeout coroutine.
                        return
                    } else {
                        logger.dd(" don't use last location")
                    }
                }
            }

            // 位置情報が取れたら処理をキックする
            logger.ii("位置情報取得開始(requestSingleUpdate)")
            var listener: LocationListener? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // With no cancellation signal and the main executor, the fix arrives on the main
                // thread; a null result is not reported, so the timeout then reports failure.
                mLocationManager.getCurrentLocation(provider, null, mActivity.mainExecutor) {
                    logger.ii("位置情報取得完了(getCurrentLocation)")
                    // 取得できなかった場合はタイムアウト処理に任せる
                    if (it != null) {
                        onLocationFound(it)
                    }
                }
            } else {
                val l = LocationListener {
                    logger.ii("位置情報取得完了(requestSingleUpdate)")
                    onLocationFound(it)
                }
                // Only the older requestSingleUpdate path is kept here, because only that listener
                // has to be unregistered by the timeout.
                listener = l
                mLocationManager.requestSingleUpdate(provider, l, Looper.getMainLooper())
            }

            // タイムアウト処理
            lifecycleScope.launch {
                // The finally block unregisters the listener even when the lifecycle scope is
                // cancelled during the wait; the cancellation then propagates, so no failure is
                // reported after destruction.
                try {
                    delay(30L * 1000) // 30sec
                } finally {
                    listener?.let { mLocationManager.removeUpdates(it) }
                }

                // If a fix already arrived, onLocationFound has cleared the flag and the timeout
                // does nothing.
                if (mLoading) {
                    mLoading = false
                    // 取得できていない
                    logger.dd("タイムアウト")
                    Toast.makeText(mContext, R.string.place_activity_location_not_found, Toast.LENGTH_LONG).show()

                    // 終わり
                    mAfterLogic(
                        LocationResult(
                            false,
                            0.0,
                            0.0
                        )
                    )
                }
            }
        }
    }

    private fun getBestProvider(): String? {

        // GPS is used only when the config flag is on and GPS is enabled. Example: flag on but GPS
        // off falls through to the network provider, and null is returned if that is off too.
        if (TPConfig.useGPSToGetTrendLocation.value) {
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                return LocationManager.GPS_PROVIDER
        }

        // GPSが無効ならNLP
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return LocationManager.NETWORK_PROVIDER

        return null
    }

    private fun onLocationFound(location: Location) {

        // Fixes that arrive after the timeout has reported are ignored.
        if (!mLoading) return

        mLoading = false

        mAfterLogic(
            LocationResult(
                true,
                location.latitude,
                location.longitude
            )
        )
    }

    private fun showNeedLocationSettingsDialog() {
        mContext.createIconAlertDialogBuilderFromIconProvider().also { dlg ->
            dlg.setTitle(R.string.place_activity_location_setting_dialog_title)
            dlg.setMessage(R.string.place_activity_location_setting_dialog_message)
            // OK
            dlg.setPositiveButton(R.string.place_activity_location_setting_dialog_yes) {
                // If no activity handles the settings intent, only a toast is shown; either way
                // failure is reported, because no location exists yet and the user must retry
                // after changing settings.
                try {
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    mActivity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(mContext, "can't get location", Toast.LENGTH_SHORT).show()
                }

                mAfterLogic(
                    LocationResult(
                        false,
                        0.0,
                        0.0
                    )
                )
            }
            // NG
            dlg.setNegativeButton(R.string.place_activity_location_setting_dialog_cancel) {
                mAfterLogic(
                    LocationResult(
                        false,
                        0.0,
                        0.0
                    )
                )
            }
            // Cancel
            dlg.setOnCancelListener {
                // Covers dismissing the dialog by back press or outside touch, so every way out of
                // the dialog reports a result.
                mAfterLogic(
                    LocationResult(
                        false,
                        0.0,
                        0.0
                    )
                )
            }

        }.show()
    }

}
