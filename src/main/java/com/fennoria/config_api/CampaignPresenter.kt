package com.fennoria.config_api

import androidx.activity.ComponentActivity

/**
 * The subscription campaign: its menu and the campaign screen shown at startup. purchased tells
 * whether the subscription is already bought.
 */
interface CampaignPresenter {

    fun showMenu(activity: ComponentActivity, purchased: Boolean)

    fun showCampaign(activity: ComponentActivity, purchased: Boolean, appRestartAction: () -> Unit)
}
