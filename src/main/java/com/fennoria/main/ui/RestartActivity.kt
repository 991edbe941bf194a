package com.fennoria.main.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fennoria.shared_api.ActivityProvider
import org.koin.android.ext.android.inject

/**
 * Started (by the alarm SharedUtil.doRestartAfter1Second sets before the process ends) to bring the
 * app back: it opens the main screen and closes.
 */
class RestartActivity : Activity() {

    private val activityProvider: ActivityProvider by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(activityProvider.createMainActivityIntent(this))
        finish()
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, RestartActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        }
    }
}
