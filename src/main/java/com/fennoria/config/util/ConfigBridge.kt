/*
 * Creates the ad delegate for the settings screen by loading its implementing class by name and
 * calling its public no-argument constructor.
 */
package com.fennoria.config.util

import com.fennoria.config.ui.ConfigActivityAdDelegate

import java.lang.reflect.InvocationTargetException

import jp.quasatro.util.LogUtil

object ConfigBridge {

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class,
            NoSuchMethodException::class, InvocationTargetException::class)
    fun createConfigActivityAdDelegateImpl(): ConfigActivityAdDelegate {
        val clazz = "com.fennoria.config.ui.ConfigActivityAdDelegateImpl"
        // Any of the declared exceptions propagates to the caller, and a class that does not
        // implement ConfigActivityAdDelegate fails at the cast below.
        val targetClass = Class.forName(clazz)
        val obj = targetClass.getConstructor().newInstance()
        LogUtil.info("new ConfigActivityAdDelegateImpl() invoked")
        return obj as ConfigActivityAdDelegate
    }
}
