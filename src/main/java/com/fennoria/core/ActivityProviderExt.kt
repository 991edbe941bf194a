package com.fennoria.core

import android.content.Context
import android.content.Intent
import com.fennoria.domain.AccountIdWIN
import com.fennoria.domain.PaneType
import com.fennoria.shared_api.ActivityProvider

/**
 * Opens the main activity on a single pane of the given type, with default pane parameters.
 */
fun ActivityProvider.createMainActivityIntentByPaneType(context: Context, accountIdWIN: AccountIdWIN, paneType: PaneType): Intent {
    return createMainActivityIntentWithPaneInfo(context, accountIdWIN, PaneInfoImpl(paneType))
}
