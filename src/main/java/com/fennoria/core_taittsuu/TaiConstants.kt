package com.fennoria.core_taittsuu

import T7.f_2

import jc.z_2

object TaiConstants {
    /**
     * Created once on first access and shared. TaiUtil clears and re-adds its interceptor lists.
     */
    val sOkHttpClientBuilder: z_2.a_2 by lazy { TaiOkHttpClientBuilder.getBuilder() }
    var sGson = f_2()
}
