/*
 * Reaches the IconProvider held in Koin from any Context and makes icon dialog builders with it.
 */
package com.fennoria.icon_api.di

import android.content.Context
import com.fennoria.icon_api.IconAlertDialogBuilder
import org.koin.java.KoinJavaComponent

/**
 * The IconProvider registered in Koin.
 */
@Suppress("UnusedReceiverParameter")
fun Context.asIconProvider(): IconProvider {
    return KoinJavaComponent.get(IconProvider::class.java)
}

fun Context.createIconAlertDialogBuilderFromIconProvider(): IconAlertDialogBuilder {
    return asIconProvider().createIconAlertDialogBuilder(this)
}

/**
 * JvmName keeps this static function from clashing with the extension above on the JVM.
 */
@JvmName("createIconAlertDialogBuilderFromIconProviderFor")
fun createIconAlertDialogBuilderFromIconProvider(context: Context): IconAlertDialogBuilder {
    return context.createIconAlertDialogBuilderFromIconProvider()
}
