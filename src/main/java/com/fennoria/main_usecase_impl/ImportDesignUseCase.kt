/*
 * Asks the user to confirm importing a design from a URL. On OK, the URL goes to
 * DesignUrlDelegate.importDesign. The current activity is then relaunched and the old instance
 * finished, so the screen is rebuilt after the import.
 */
package com.fennoria.main_usecase_impl

import android.app.Activity
import android.content.Intent
import com.fennoria.core.FennoRiaInterface
import com.fennoria.core.usecase.DesignUrlDelegate
import jp.quasatro.ui.MyAlertDialog
import jp.quasatro.util.MyLogger

class ImportDesignUseCase(
    private val mActivity: Activity,
) {
    /**
     * Falls back to a logger with an empty tag when the host activity is not a FennoRiaInterface.
     */
    private val logger: MyLogger = (mActivity as? FennoRiaInterface)?.logger ?: MyLogger("")

    private fun doImportDesign(url: String) {
        val importUseCase = DesignUrlDelegate(logger, mActivity)
        importUseCase.importDesign(url)

        // 自身を再起動
        val intent = Intent().apply {
            // Targets the activity's own runtime class, so a subclass restarts as itself.
            setClass(mActivity, mActivity.javaClass)
        }
        mActivity.startActivity(intent)
        // Finishing after the start replaces this instance instead of leaving a second copy
        // beneath the new one.
        mActivity.finish()
    }

    fun showImportDesignConfirm(url: String) {
        logger.d("showImportDesignConfirm: url[$url]")
        val dialog = MyAlertDialog.Builder(mActivity)
        dialog.setAppTitleWithIcon()
        dialog.setMessage(com.fennoria.public_resource.R.string.import_confirm_message)
        dialog.setPositiveButton(com.fennoria.common.R.string.common_ok) { _, _ -> doImportDesign(url) }
        dialog.setNegativeButton(com.fennoria.common.R.string.common_cancel)
        dialog.show()
    }
}
