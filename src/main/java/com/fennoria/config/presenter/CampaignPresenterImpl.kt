/*
 * Runs an ad-hiding campaign through a chain of dialogs. showMenu offers a premium store link and
 * a campaign entry. showCampaign then either offers to turn ads back on, when they are already off
 * without a subscription, or invites the user to post. showCampaignTextInputDialog checks the
 * edited text, and doCampaignTweet posts it and stores the start time under "AdHideStartDate". The
 * restart callback given to showCampaign is kept in mAppRestartAction and runs after those
 * preference changes, so showCampaign must be called before either dialog can restart the app.
 */
package com.fennoria.config.presenter

import android.app.Activity
import androidx.activity.ComponentActivity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.WindowManager
import android.widget.EditText
import android.widget.Toast
import androidx.core.content.edit
import com.fennoria.auth_api.AuthBridge
import com.fennoria.billing_repository_api.BillingRepository
import com.fennoria.common.AppInjector
import com.fennoria.common.util.CoroutineTarget
import com.fennoria.common.util.PrefUtil
import com.fennoria.config.R
import com.fennoria.config_api.CampaignPresenter
import com.fennoria.domain.AccountId
import com.fennoria.domain.Stats
import com.fennoria.domain.TPIcons
import com.fennoria.domain.DeckType
import com.fennoria.icon_api.MenuIcon
import com.fennoria.icon_api.toDrawable
import com.fennoria.icon_api.di.asIconProvider
import com.fennoria.shared_core.util.CoroutineUtil
import com.fennoria.shared_core.asMainActivityProvider
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLog
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The activity is used for dialogs, strings and preferences, and ct supplies the scope and context
 * for the posting coroutine.
 */
class CampaignPresenterImpl(
    private val activity: Activity,
    private val ct: CoroutineTarget
) : CampaignPresenter {
    /**
     * Set by AppInjector.inject in init, so it is ready once the constructor returns.
     */
    @Inject lateinit var billingRepository: BillingRepository
    /**
     * Replaced on every showCampaign call. While it is null, the OK handlers change preferences
     * but skip the restart.
     */
    private var mAppRestartAction: (() -> Unit)? = null

    init {
        AppInjector.inject(this, activity)
    }

    // キャンペーンのつぶやきを投稿する
    private fun doCampaignTweet(campaignMessage: String) {
        // Any Throwable from the progress, client or posting steps jumps to the catch block, so
        // the success dialog appears only after updateStatus returns.
        ct.coroutineScope.launch(ct.coroutineContext) {
            try {
                MyLog.dd("ロード開始")

                Stats.useNetworkConnection {
                    MyLog.dd("saveList start")

                    CoroutineUtil.progressDialog(activity, "Sending...") {
                        val twitter = CoroutineUtil.getTwitterInstance(activity, AccountId.DEFAULT)
                        // The blocking post runs on the IO dispatcher inside the progress dialog's
                        // block, which keeps the main thread free while it waits.
                        withContext(Dispatchers.IO) {
                            MyLog.dd("tweet start")

                            twitter.updateStatus(campaignMessage)

                            MyLog.dd("tweet done")
                        }
                    }
                }

                MyAlertDialog.Builder(activity)
                    .setTitle(R.string.campaign_tweet_done_title)
                    .setMessage(
                        activity.getString(
                            R.string.campaign_tweet_done_message,
                            7L
                        )
                    )
                    .setPositiveButton(R.string.common_ok) { _, _ ->
                        // 広告を一時的に非表示にする

                        PrefUtil.getSharedPreferences(activity)!!.edit {

                            // The edit extension applies the change without committing
                            // synchronously, and the restart action is invoked right after it.
                            putLong(
                                "AdHideStartDate",
                                System.currentTimeMillis()
                            )
                        }
                        // Because the dialog is not cancelable, pressing OK is the only way out,
                        // so a successful post always records the timestamp.
                        mAppRestartAction?.invoke()
                    }
                    .setCancelable(false)
                    .show()

            } catch (e: Throwable) {
                // 例外表示
                CoroutineUtil.showCommonTwitterErrorMessageToast(activity, e)
            }
        }
    }

    private fun showCampaignTextInputDialog() {
        val edit = EditText(activity)
        // Two spaces separate the name from the string AuthBridge returns. defaultMessage is kept
        // so that unchanged text can be detected later.
        val defaultMessage = "FennoRia  " + AuthBridge.CF_getString("APP_PLAY_STORE_URL")
        edit.setText(defaultMessage)
        // "FennoRia " is 9 characters, so the cursor lands between the two spaces, between the
        // name and the store URL.
        edit.setSelection(9)

        val dialog = MyAlertDialog.Builder(activity).apply {
            setTitle(R.string.campaign_input_title)
            setView(edit)
            // The OK listener is null here and attached after show(). That way a failed check
            // leaves the dialog open instead of it being dismissed automatically.
            setPositiveButton(R.string.common_ok, null)
            setNegativeButton(R.string.common_cancel, null)
        }.create()

        // Forces the soft keyboard to be visible once the field gains focus.
        edit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            }
        }

        // getButton returns the positive button only after show() has created the dialog, so this
        // call must come first.
        dialog.show()

        // OKボタンでValidationする
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // The checks run in order: empty text is ignored, text without the name shows a toast,
            // and the unchanged default is ignored. For example, changing only the URL part still
            // passes all three.
            val newMessage = edit.text.toString()
            if (newMessage.isNullOrEmpty()) {
                // DO NOTHING.
                return@setOnClickListener
            }
            // The text must still contain "FennoRia". Otherwise a toast is shown and the dialog
            // stays open for editing.
            if (!newMessage.contains("FennoRia")) {
                Toast.makeText(activity, R.string.campaign_input_alert, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            if (newMessage == defaultMessage) {
                // メッセージが変更されていないため何もしない
                return@setOnClickListener
            }
            // OKボタンを押したイベントハンドラ
            doCampaignTweet(newMessage)
            // The posting coroutine has already been launched in ct's scope, so dismissing the
            // dialog does not cancel it.
            dialog.dismiss()
        }
    }

    private fun showRestoreAdConfirmDialog() {
        MyAlertDialog.Builder(activity).apply {
            setTitle(R.string.campaign_info)
            setIcon(R.drawable.ic_launcher)
            setMessage(R.string.campaign_already_ad_hiding)
            setPositiveButton(R.string.common_ok) { _, _ ->
                // 広告設定起動日の削除と再起動
                PrefUtil.getSharedPreferences(activity)!!.edit {
                    // Both start dates are cleared, so after the restart neither the tweet
                    // campaign nor video-based hiding is marked as running.
                    remove("AdHideStartDate")
                    remove("AdHideByVideoStartDate")
                }
                mAppRestartAction?.invoke()
            }
            setNegativeButton(R.string.common_cancel, null)
        }.show()
    }

    override fun showCampaign(activity: ComponentActivity, hasSubscription: Boolean, appRestartAction: () -> Unit) {
        // The restart action is stored before branching, so it is available to whichever dialog
        // opens.
        val enableAd = billingRepository.isEnableAd()
        mAppRestartAction = appRestartAction

        // For example, enableAd=false with hasSubscription=false shows the restore prompt. Any
        // other combination shows the campaign invitation.
        if (!enableAd && !hasSubscription) {
            // すでにキャンペーン中のため、広告を再度有効化するか確認する
            showRestoreAdConfirmDialog()

        } else {
            MyAlertDialog.Builder(activity)
                .setTitle(R.string.campaign_info)
                .setIcon(R.drawable.ic_launcher)
                .setMessage(
                    activity.getString(
                        R.string.campaign_info_message,
                        7L
                    )
                )
                .setPositiveButton(R.string.campaign_info_tweet) { _, _ ->
                    // キャンペーンのつぶやきがクリックされたときの処理
                    //   つぶやき内容を確認する

                    // テキスト編集ダイアログを表示する
                    showCampaignTextInputDialog()
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
        }
    }

    override fun showMenu(activity: ComponentActivity, hasSubscription: Boolean) {
        // Each addMenu entry runs its lambda when it is chosen, and the dialog appears only when
        // show() is called at the end.
        val builder = activity.asIconProvider()
            .createIconAlertDialogBuilder(activity)
        builder.setTitle(R.string.config_adfree_category)
        builder.setIcon(TPIcons.adFree.toDrawable(activity))

        // 広告なしモード
        builder.addMenu(MenuIcon(TPIcons.cart), R.string.config_premium_title) {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.fennoria.premium&referrer=tw")
                )
            )
        }

        // 広告を一時OFFにするキャンペーンのつぶやき機能
        builder.addMenu(MenuIcon(TPIcons.prTweet), R.string.config_adfree_pr_title) {
            // The restart lambda builds the main-activity intent for the home deck of the default
            // account, starts it, and finishes the current activity.
            showCampaign(
                activity, hasSubscription
            ) {
                // アプリを再起動する
                val newIntent = activity.asMainActivityProvider()
                    .activityProvider
                    .createMainActivityIntentForTwitter(activity, DeckType.HOME, AccountId.DEFAULT)
                activity.startActivity(newIntent)
                activity.finish()
            }
        }
        // Both entries are added before create(), so the dialog opens with the premium link first
        // and the campaign entry second.
        builder.create().show()
    }
}
