/*
 * Holds a single static method whose body does nothing when called.
 */
package com.fennoria.shared_core.util;

public final class SharedCoreWarmUp {
    public static final void warmUp() {
        // No-op.
    }
}
