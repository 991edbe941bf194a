/*
 * Single-method contract for injecting into any object; implementations decide how getterClass is
 * used.
 */
package com.fennoria.common;

public interface AppInjectorInterface {
    void inject(Object objectToInject, Class<?> getterClass);
}
