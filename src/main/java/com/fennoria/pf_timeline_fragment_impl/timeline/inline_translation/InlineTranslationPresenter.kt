/*
 * Decides how a timeline status gets translated: by cloud translation, by on-device ML Kit
 * translation, or by the app's confirm-then-translate flow. translateStatus first checks whether
 * the account or edition may use cloud translation, then reads the config flags and sends the work
 * to the cloud presenter, the ML Kit presenter, or a daily-limited trial path. The trial path
 * shows a notice dialog on the first use of the day and bumps a per-day counter before each cloud
 * attempt. Both presenters are built lazily on each call, so a branch that calls only the ML Kit
 * presenter never constructs the cloud one.
 */
package com.fennoria.pf_timeline_fragment_impl.timeline.inline_translation

import com.fennoria.core.bottomsheet.GeneralBottomSheetDialogFragment
import com.fennoria.core.inline_translation.InlineTranslationTrialCounter
import com.fennoria.domain.TranslationTarget
import com.fennoria.pf_timeline_fragment_impl.R
import com.fennoria.pf_timeline_fragment_impl.timeline.TimelineFragment
import com.fennoria.pf_timeline_fragment_impl.usecase.TranslateUseCase
import com.fennoria.shared_api.ActivityProvider
import com.fennoria.shared_api.FennoRiaEdition
import com.fennoria.shared_core.TPConfig
import com.fennoria.shared_core.util.Twitter4JUtil
import jp.quasatro.util.MyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import twitter4j.Status

class InlineTranslationPresenter(
    private val f: TimelineFragment
) : KoinComponent {

    private val activityProvider: ActivityProvider by inject()
    /**
     * Resolved on first access, so it reads the fragment's logger only when a method first logs.
     */
    val logger: MyLogger by lazy { f.logger }

    /**
     * If fennoRiaActivity is null this returns without showing anything, so onDismiss, and any
     * work the caller put in it, never runs. The message string gets limitCountInt and
     * limitCountInt + 1 as its two format arguments.
     */
    private fun showTrialNoticeDialog(limitCountInt: Long, onDismiss: () -> Unit) {
        val fennoRiaActivity = f.fennoRiaActivity ?: return

        GeneralBottomSheetDialogFragment.show(
            f,
            R.drawable.ic_g_translate_4285f4_36dp,
            fennoRiaActivity.getString(R.string.inline_translation_trial_guide),
            fennoRiaActivity.getString(R.string.inline_translation_trial_guide_message, limitCountInt, limitCountInt + 1),
            true,
            f.getString(R.string.config_translation_settings_category),
            true,
            onDismiss,
        ) {
            // Open the translation settings screen
            val intent = activityProvider.createConfigActivityIntent(
                f.requireContext(),
                5,
            )
            // Launched through the fragment's own launcher, so the fragment receives the result of
            // the settings screen.
            f.translationConfigLauncher.launch(intent)
        }
    }

    /**
     * Runs the count-limited cloud attempt and falls back to ML Kit when it returns false. For
     * example, if the cloud attempt succeeds and the flag is false, only the cloud result is used;
     * if it succeeds and the flag is true, ML Kit also runs; if it fails, only ML Kit runs.
     */
    private fun cloudTranslationOrMlKitTranslation(
        cloudTranslationPresenter: CloudTranslationPresenter,
        mlKitTranslationPresenter: MLKitTranslationPresenter,
        translateWithMLKitAfterCloudTranslation: Boolean
    ) {
        if (cloudTranslationPresenter.translateStatusWithCountLimitation()) {
            logger.dd("クラウド翻訳完了")

            if (translateWithMLKitAfterCloudTranslation) {
                logger.dd("ローカル翻訳設定が ON なので MLKit 翻訳も行う")
            } else {
                return
            }
        } else {
            logger.dd("上限超過しているので ML Kit で翻訳を行う")
        }
        mlKitTranslationPresenter.translateStatus()
    }

    /**
     * The developer-account check comes before the edition, so such accounts pass even without an
     * activity. Otherwise a missing activity gives false, and only the two WithSubscription
     * editions give true.
     */
    private fun isCloudTranslationAvailableCondition(): Boolean {
        val isDeveloperAccount = f.accountProvider.getMainAccountId().isQuasatroOrFennoRiaAccount()
        if (isDeveloperAccount) {
            logger.dd("sampleuser アカウントは特別にクラウド翻訳を許可する")
            return true
        }
        val fennoRiaActivity = f.fennoRiaActivity ?: return false
        return when (fennoRiaActivity.fennoRiaEdition) {
            FennoRiaEdition.FreeNoSubscription -> {
                logger.ww("無料＋無課金 なのでクラウド翻訳不可")
                false
            }
            FennoRiaEdition.PremiumNoSubscription -> {
                logger.ww("有料＋無課金 なのでクラウド翻訳不可")
                false
            }
            FennoRiaEdition.FreeWithSubscription -> {
                logger.dd("無料＋課金中 なのでクラウド翻訳許可")
                true
            }
            FennoRiaEdition.PremiumWithSubscription -> {
                logger.dd("有料＋課金中 なのでクラウド翻訳許可")
                true
            }
            else -> {
                logger.ww("許可されないエディション[${fennoRiaActivity.fennoRiaEdition}]なのでクラウド翻訳不可")
                false
            }
        }
    }

    /**
     * Called only for the two NoSubscription editions when the trial setting is on. The counter is
     * created fresh on each call and reads the current day's count and limit.
     */
    private fun tryCloudTranslationOrMlKitTranslation(
        cloudTranslationPresenter: CloudTranslationPresenter,
        mlKitTranslationPresenter: MLKitTranslationPresenter
    ) {
        val trialCounter = InlineTranslationTrialCounter(logger)
        val limitCountInt = trialCounter.limitCountOfDay
        val countInt = trialCounter.countOfDay
        if (countInt == 0) {
            logger.dd("本日の初回お試しなのでダイアログ表示[$countInt/$limitCountInt]")
            // The first trial of the day waits for the notice dialog; counting and translating run
            // only in onDismiss, so nothing is translated until the dialog closes. If
            // fennoRiaActivity is null, no dialog is shown and neither step runs.
            showTrialNoticeDialog(limitCountInt) {

                // お試し回数更新
                logger.dd("お試し回数を更新")
                trialCounter.countUpOfDay()

                logger.dd("クラウド翻訳開始")
                cloudTranslationOrMlKitTranslation(
                    cloudTranslationPresenter,
                    mlKitTranslationPresenter,
                    true
                )
            }
        } else {
            // Over the limit, ML Kit runs and the counter is left unchanged.
            if (trialCounter.isExceededDailyLimit) {
                logger.dd("回数超過なので MLKit 翻訳を実行する[$countInt/$limitCountInt]")
                mlKitTranslationPresenter.translateStatus()
            } else {
                logger.dd("「日別のインライン翻訳のお試し実行回数上限を超えていない」のでインライン翻訳を実行[$countInt/$limitCountInt]")

                // お試し回数更新
                logger.dd("お試し回数を更新")
                // The count goes up before the cloud attempt, so a trial is used up even when the
                // attempt returns false and falls back to ML Kit.
                trialCounter.countUpOfDay()

                logger.dd("クラウド翻訳開始")
                // Always passes true here, so during a trial ML Kit runs after a successful cloud
                // translation whatever useMLKitTranslationAfterCloudTranslation says.
                cloudTranslationOrMlKitTranslation(
                    cloudTranslationPresenter,
                    mlKitTranslationPresenter,
                    true
                )
            }
        }
    }

    /**
     * target and position are passed unchanged to whichever presenter is built, so position must
     * index the same item as target.
     */
    fun translateStatus(target: TranslationTarget, position: Int) {

        val cloudTranslationPresenter by lazy {
            CloudTranslationPresenter(f, target, position)
        }
        val mlKitTranslationPresenter by lazy {
            MLKitTranslationPresenter(f, target, position)
        }

        val cloudTranslationAvailableCondition = isCloudTranslationAvailableCondition()
        if (cloudTranslationAvailableCondition) {
            // Eligibility alone is not enough; the user's cloud translation setting must also be
            // on.
            if (TPConfig.useCloudTranslation.value) {
                logger.dd("クラウド翻訳実行可能")

                cloudTranslationOrMlKitTranslation(
                    cloudTranslationPresenter,
                    mlKitTranslationPresenter,
                    TPConfig.useMLKitTranslationAfterCloudTranslation.value
                )
            } else {
                logger.dd("クラウド翻訳OFFなので ML Kit で翻訳を行う")
                mlKitTranslationPresenter.translateStatus()
            }
        } else {
            // The edition is read again here; a null activity lands in the else branch and goes to
            // ML Kit.
            when (f.fennoRiaActivity?.fennoRiaEdition) {
                FennoRiaEdition.FreeNoSubscription,
                FennoRiaEdition.PremiumNoSubscription -> {
                    if (TPConfig.useCloudTranslationTrial.value) {
                        logger.dd("無料＋無課金、有料＋無課金 でお試し設定ONなのでお試し可能")
                        tryCloudTranslationOrMlKitTranslation(
                            cloudTranslationPresenter,
                            mlKitTranslationPresenter
                        )
                    } else {
                        logger.dd("無料＋無課金、有料＋無課金 でお試し設定OFFなので ML Kit で翻訳を行う")
                        mlKitTranslationPresenter.translateStatus()
                    }
                }
                else -> {
                    logger.dd("Kindle 版またはエディション不明なので ML Kit で翻訳を行う")
                    mlKitTranslationPresenter.translateStatus()
                }
            }
        }
    }

    /**
     * Entry point for a raw Status. Eligibility is checked here and again inside translateStatus,
     * so the status reaches the presenters only when the account or edition may use cloud
     * translation.
     */
    fun translateStatusOrAppTranslationWithConfirm(status: Status) {
        if (isCloudTranslationAvailableCondition()) {
            logger.dd("クラウド翻訳が利用できる")
            val translationTarget = TranslationTarget.fromStatus(status)
            // The list position comes from the view model by status id, tying the translation
            // result to the row that shows this status.
            val statusItemPosition = f.viewModel.findStatusItemPosition(status.id)
            translateStatus(translationTarget, statusItemPosition)
        } else {
            logger.dd("クラウド翻訳が利用できないのでアプリで翻訳する")
            // Ineligible users get the confirm flow with the status text, with its URLs expanded,
            // instead of any presenter.
            val statusTextWithExpandedURLs = Twitter4JUtil.getStatusTextWithExpandedURLs(status)
            TranslateUseCase(f).translateWithConfirm(statusTextWithExpandedURLs)
        }
    }

}
