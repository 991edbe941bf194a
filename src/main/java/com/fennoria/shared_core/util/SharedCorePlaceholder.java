/*
 * Declares an empty final class with no members or behavior.
 */
package com.fennoria.shared_core.util;

public final class SharedCorePlaceholder {
}
