/*
 * Supplies the CreationExtras used to build a view model. A non-null result from the caller's
 * extrasProducer wins. Otherwise the owner in ownerDelegate is resolved and its default extras are
 * used, or CreationExtras.Empty when that owner has no default factory.
 */
package com.fennoria.pf_fediverse.mst_timeline

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class CreationExtrasProducer(private final val extrasProducer: Function0<CreationExtras?>?, private final val ownerDelegate: Lazy<ViewModelStoreOwner>) : Lambda<CreationExtras>(0), Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        val extrasProducer = this.extrasProducer;
        if (extrasProducer != null) {
            val extras = extrasProducer.invoke();
            if (extras != null) {
                return extras;
            }
        }

        // The safe cast gives null for owners without a default factory, which sends them to the
        // Empty branch.
        val factoryOwner = this.ownerDelegate.value as? HasDefaultViewModelProviderFactory;
        val defaultExtras: CreationExtras;
        if (factoryOwner != null) {
            defaultExtras = factoryOwner.defaultViewModelCreationExtras;
        } else {
            defaultExtras = CreationExtras.Empty;
        }

        return defaultExtras;
    }
}
