package com.fennoria.shared_api

import coil.ImageLoader

/**
 * What the Application object offers to every module.
 */
interface AppBaseInterface {

    /**
     * An image loader that also plays animated images (GIF, WebP, APNG).
     */
    val imageLoaderForAnimation: ImageLoader

    val isFreeEdition: Boolean

    val isPremiumEdition: Boolean

    val myTrafficStats: MyTrafficStatsInterface
}
