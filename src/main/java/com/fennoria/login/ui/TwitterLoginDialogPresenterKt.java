/*
 * Declares an empty final class with no fields or methods.
 */
package com.fennoria.login.ui;

public final class TwitterLoginDialogPresenterKt {
}
