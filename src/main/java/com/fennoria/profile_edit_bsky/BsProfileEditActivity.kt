/*
 * Hosts a Compose profile-editing screen and turns the view model's effects into Android actions
 * such as finishing, confirmation dialogs and image pickers. onCreate applies app configuration
 * and theme before super.onCreate, sets the content, starts collecting the effect, error and
 * progress flows, and loads the intent only on a fresh start. Picked images return through two
 * result launchers and are handed to the view model. A banner menu can also remove the banner, and
 * a back-key press and release opens a finish confirmation instead of closing.
 */
package com.fennoria.profile_edit_bsky

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fennoria.common.R as CommonResources
import com.fennoria.core_compose.myComposeTheme
import com.fennoria.domain.Theme
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.public_resource.R as PublicResourceIds
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import com.fennoria.shared_core.util.CoroutineUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.ProgressDialogSupport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Allows the deprecated non-configuration-instance API read in onCreate without warnings.
 */
@Suppress("DEPRECATION")
class BsProfileEditActivity : AppCompatActivity(), CoroutineScope {

    /**
     * The activity is its own main-thread CoroutineScope; this job is cancelled in onDestroy, so
     * work launched in this scope ends with the activity.
     */
    private val job = Job()
    override val coroutineContext = job + Dispatchers.Main

    private val sharedUtilProvider: SharedUtilProvider by inject() // shared-apiから公開されているSharedUtilにアクセスするためのProvider

    /**
     * Built through SavedStateViewModelFactory, so the same instance survives configuration
     * changes and can use saved state.
     */
    internal val viewModel: BsProfileEditActivityViewModel by viewModels { SavedStateViewModelFactory(application, this) }

    /**
     * Only OK finishes the activity; Cancel just closes the dialog. It is reached from the
     * ConfirmDismiss effect and from a back-key release.
     */
    private fun confirmFinish() {
        val builder = createIconAlertDialogBuilderFromIconProvider(this)
        builder.setMessage(PublicResourceIds.string.write_view_finish_confirm_message)
        builder.setPositiveButton(CommonResources.string.common_ok) {
            // 完了
            finish()
        }
        builder.setNegativeButton(CommonResources.string.common_cancel)
        builder.show()
    }

    // ユーザーアイコン変更処理
    private val userIconPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A cancelled pick or a result without an Intent is ignored; a missing Uri inside the
        // Intent returns early below.
        if (it.resultCode == Activity.RESULT_OK && it.data != null) {
            val dataUri = it.data?.data
            logger.dd { "dataUri[$dataUri]"}

            // 画像ファイルのUri
            dataUri ?: return@registerForActivityResult

            // アイコン変更
            viewModel.updateProfileImage(dataUri, this)
        }
    }

    /**
     * Same checks as the icon picker, but a non-null Uri is saved as the banner, while the menu's
     * remove action passes null.
     */
    private val bannerPickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK && it.data != null) {
            val dataUri = it.data?.data
            logger.dd { "dataUri[$dataUri]" }

            // 画像ファイルのUri
            dataUri ?: return@registerForActivityResult

            // バナー更新/削除
            viewModel.saveOrRemoveBannerImage(dataUri, this)
        }
    }

    /**
     * Maps every effect to a UI action. Icon selection builds its chooser inline, while banner
     * selection goes through startPickBanner so the banner menu can reuse it.
     */
    internal fun executeEffect(effect: BsProfileEditActivityViewModel.Effect) {
        when(effect) {
            BsProfileEditActivityViewModel.Effect.Dismiss -> finish()
            BsProfileEditActivityViewModel.Effect.ConfirmDismiss -> confirmFinish()
            BsProfileEditActivityViewModel.Effect.ChooseBannerImage -> startPickBanner()
            BsProfileEditActivityViewModel.Effect.ShowBannerMenu -> {
                showBannerMenu()
            }
            BsProfileEditActivityViewModel.Effect.ChooseIconImage -> {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                val chooser = Intent.createChooser(intent, "get picture")
                userIconPickerLauncher.launch(chooser)
            }
        }
    }

    /**
     * The three collectors run only while the activity is at least RESUMED; they are cancelled
     * when it drops below that state and restarted on the next resume.
     */
    private fun setViewModelEvents() {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch {
                    // エフェクト実行
                    viewModel.effect.collect { effect ->
                        executeEffect(effect)
                    }
                }
                launch {
                    // エラー時
                    viewModel.exceptionOccurred.collect {
                        // The error is logged first, then shown to the user as a toast or dialog.
                        logger.ee(it)
                        CoroutineUtil.showCommonErrorMessageToastOrDialog(this@BsProfileEditActivity, it)
                    }
                }
                // A null message closes the progress dialog; any other message opens it or
                // replaces the text already shown.
                launch {
                    // プログレス表示の更新
                    viewModel.progressMessage.collect { msg ->
                        if (msg == null) {
                            // nullが渡されたらプログレスを閉じる
                            progressSupport.close()
                        } else {
                            // 表示 or 表示中メッセージの入れ替え
                            progressSupport.showOrSetMessage(this@BsProfileEditActivity, msg)
                        }
                    }
                }
            }
        }
    }

    private fun showBannerMenu() {
        val builder = createIconAlertDialogBuilderFromIconProvider(this)
        builder.setTitle(PublicResourceIds.string.banner_menu)
        builder.setPositiveButton(PublicResourceIds.string.banner_change) {
            startPickBanner()
        }
        // Passing null asks the view model to delete the banner rather than save a new one.
        builder.setNeutralButton(PublicResourceIds.string.banner_remove) {
            // バナー削除
            viewModel.saveOrRemoveBannerImage(null, this)
        }
        // A null listener makes Cancel just dismiss the menu.
        builder.setNegativeButton(CommonResources.string.common_cancel, null)
        builder.show()
    }

    /**
     * Asks for any content with an image MIME type through a chooser; the result arrives in
     * bannerPickerLauncher.
     */
    private fun startPickBanner() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        val chooser = Intent.createChooser(intent, "get picture")
        bannerPickerLauncher.launch(chooser)
    }

    internal val logger = MyLogger("[ProfileEdit]: ")
    /**
     * Shared with the progress collector, which opens and closes it.
     */
    internal val progressSupport = ProgressDialogSupport()
    override fun onCreate(savedInstanceState: Bundle?) {
        // Configuration and theme are applied before super.onCreate so the window is created with
        // them.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setThemeWithStatusBar(this, ThemeType.Default)

        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme(Theme.currentTheme.myComposeTheme) {
                BsProfileEditScreen(viewModel = viewModel)
            }
        }

        // エフェクト受信
        setViewModelEvents()

        // Intentデータ入力
        if (savedInstanceState == null || lastCustomNonConfigurationInstance == null) {
            // Reached on a first launch (no saved state) or after process recreation (saved state
            // but no retained marker). After a rotation both are present, so the retained view
            // model keeps its data without loading again.
            val intent = getIntent()
            viewModel.load(intent) // 対象となるプロフを保持
        }
    }

    // Marks a configuration change, so the retained view model is not loaded again.
    override fun onRetainCustomNonConfigurationInstance(): Any = true

    /**
     * Cancels the activity scope before the base teardown.
     */
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    /**
     * Set on a back press and cleared on release, so a release only counts when this activity also
     * saw the press.
     */
    private var _lastBackKeyDown = false
    /**
     * Consuming back here stops the default handling from finishing the activity on the press.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // 戻るキーを押したことを覚えて
                _lastBackKeyDown = true
                // 受け取ったように振る舞う
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The flag is cleared on every back release, whether or not the dialog opened.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // 戻るキーを押してから戻るキーで離したら
                if (_lastBackKeyDown) {
                    // confirm close
                    confirmFinish()
                }
                // しっかり戻るキーを受け取ったら
                _lastBackKeyDown = false
                // 受け取ったように振る舞う
                return true
            }
        }

        return super.onKeyUp(keyCode, event)
    }
}
