package com.fennoria.shared_api

import jc.D_2
import jc.w_2

interface MyTrafficStatsInterface {
    /**
     * A function value taking w_2.a_2 and returning D_2.
     */
    val interceptor: (w_2.a_2) -> D_2
}
