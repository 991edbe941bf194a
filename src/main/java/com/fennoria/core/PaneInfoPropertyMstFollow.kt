/*
 * Supplies the tab metadata for a follow-list pane: it is not DB-storable, has no tab key and
 * shows the USERS icon. Its title depends on whether the listed user is the pane's own account.
 */
package com.fennoria.core

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import android.content.Context
import com.fennoria.domain.PaneInfo
import com.fennoria.domain.TabKey
import com.fennoria.public_resource.R
import com.fennoria.shared_core.util.orMainAccountIdWIN

class PaneInfoPropertyMstFollow : PaneInfoProperty {
    override val isDBStorableType = false

    override fun tabKey(pi: PaneInfo): TabKey? = null

    override fun getDefaultPageTitle(context: Context, pi: PaneInfo): String {
        val screenName = pi.param.screenNameWIN
        val userId = pi.param.userId
        // The account is resolved through orMainAccountIdWIN() on the pane's accountIdWIN.
        val accountIdWIN = pi.accountIdWIN.orMainAccountIdWIN()
        // Owner only when the user id equals the account's raw id and the instance names match. A
        // null screenNameWIN makes the left instance side null.
        val isSocialNetworkOwner = userId == accountIdWIN.accountId.rawValue &&
                screenName?.instanceName == accountIdWIN.instanceName
        return if (isSocialNetworkOwner) {
            context.getString(R.string.profile_follows)
        } else {
            context.getString(R.string.pane_name_follow, screenName)
        }
        
    }

    override fun getIconId(info: PaneInfo?): Icon {
        return EntypoIcon.USERS
    }
}
