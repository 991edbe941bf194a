package com.fennoria.shared_api

/**
 * Translates one timeline item on the device (downloading the language models first if needed).
 */
interface MLKitTranslationPresenter {

    fun translateStatus()
}
