/*
 * Shows a non-cancelable dialog that embeds a supplied ad view above a message line, then reports
 * the user's button choice through a callback. While the dialog is open, a coroutine collects
 * progress events from the event bus and rewrites the message, filtered by draft key; dismissing
 * the dialog cancels that collection. Its buttons stay disabled during a three-second countdown.
 * showProgressDialog launches the suspend builder on the activity's lifecycle scope.
 */
package com.fennoria.publish_common

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_core.EventBus
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.lang.ref.WeakReference

/**
 * A null draftKey lets every progress event update the message; adView is added to the dialog
 * layout, so it must not already have a parent.
 */
class ShowComposeProgressWithBannerAdDialog(
    val activity: ComposeActivityBase,
    val draftKey: Long?,
    private val adView: View,
    private val subscribed: Boolean
): KoinComponent {
    val logger = activity.logger
    private val eventBus: EventBus by inject()

    /**
     * onProceed gets true only from the neutral button and false from OK.
     */
    private suspend fun showProgressDialogIn(onProceed: (hidead: Boolean) -> Unit) {

        // AlertDialog の作成
        val builder = createIconAlertDialogBuilderFromIconProvider(activity)
        val bannerAdView = activity.layoutInflater.inflate(R.layout.dialog_banner_ad, null)
        val adArea: ViewGroup = bannerAdView.findViewById<RelativeLayout>(R.id.adArea)!!
        val layoutParams =
            RelativeLayout.LayoutParams(
                TkUtil.dipToPixel(activity, 300),
                TkUtil.dipToPixel(activity, 250)
            )
        // The ad is centred horizontally in adArea at a fixed 300 by 250 size converted by
        // TkUtil.dipToPixel.
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        adArea.addView(adView, layoutParams)
        builder.setView(bannerAdView)
        val messageView = bannerAdView.findViewById<TextView>(R.id.message)!!
        messageView.setText(activity.getString(com.fennoria.public_resource.R.string.after_compose_ad_dialog_message))

        // Runs on lifecycleScope until the dismiss listener cancels it or the scope ends.
        val collectJob = activity.lifecycleScope.launch {
            // progress message更新（WeakReference利用）
            val messageViewWeakRef = WeakReference(messageView)
            eventBus.postProgressMessageEvent.collect {
                // Compose画面ごとにマルチスレッドで処理をしている場合、他の画面処理を横取りしないように確認
                if (draftKey != null && draftKey != it.draftKey) {
                    // draftKey が指定されていて且つ、一致していない時は更新しない
                    logger.dd("draftKey 不一致のため更新しません: $draftKey != ${it.draftKey}")
                    return@collect
                }

                // 更新
                messageViewWeakRef.get()?.setText(it.message)
            }
        }

        builder.setPositiveButton(com.fennoria.common.R.string.common_ok) {
            onProceed(false)
        }
        // When this check fails no neutral button exists, so hideAdButton below is null and its
        // safe calls do nothing.
        if (!subscribed && activity.editionDetector.editionType.isぞーぺん()) {
            builder.setNeutralButton(com.fennoria.public_resource.R.string.hide_ad) {
                // 広告を表示しない
                onProceed(true)
            }
        }

        // ダイアログの表示
        builder.ab.setCancelable(false)
        val dialog = builder.show()
        // Cancelling on dismiss stops updates to a dialog that is gone.
        dialog.alertDialog.setOnDismissListener { collectJob.cancel() }
        val okButton = dialog?.getButton(DialogInterface.BUTTON_POSITIVE)
        val hideAdButton = dialog?.getButton(DialogInterface.BUTTON_NEUTRAL)
        // The label counts 3, 2, 1 over three 1000 ms delays, then both buttons are re-enabled
        // together.
        if (okButton != null) {
            okButton.isEnabled = false
            hideAdButton?.isEnabled = false
            activity.lifecycleScope.launch {
                // OK ボタンの有効化←カウントダウン付き
                okButton.setText("3")
                delay(1000)
                okButton.setText("2")
                delay(1000)
                okButton.setText("1")
                delay(1000)
                okButton.setText(activity.getString(com.fennoria.common.R.string.common_ok))
                okButton.isEnabled = true
                hideAdButton?.isEnabled = true
            }
        }
    }

    fun showProgressDialog(onProceed: (hidead: Boolean) -> Unit) {
        activity.lifecycleScope.launch {
            showProgressDialogIn(onProceed)
        }
    }
}
