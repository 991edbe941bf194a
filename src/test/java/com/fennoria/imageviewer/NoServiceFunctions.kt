package com.fennoria.imageviewer

import jp.quasatro.util.MyLogger
import org.koin.core.parameter.parametersOf
import com.fennoria.shared_api.ServiceFunctionProvider
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import java.lang.reflect.Proxy

/**
 * The media screens load the settings (TPConfig.load), which ask Koin for the
 * ServiceFunctionProvider that the app binds only with pf_tw; until then a do-nothing one stands in.
 */
fun bindServiceFunctionsIfMissing() {
    if (GlobalContext.get().getOrNull<ServiceFunctionProvider> { parametersOf(MyLogger("")) } != null) return
    val none = Proxy.newProxyInstance(ServiceFunctionProvider::class.java.classLoader, arrayOf(ServiceFunctionProvider::class.java)) { _, m, _ ->
        if (m.returnType == java.lang.Boolean.TYPE) false else null
    }
    loadKoinModules(module { factory<ServiceFunctionProvider> { none as ServiceFunctionProvider } })
}
