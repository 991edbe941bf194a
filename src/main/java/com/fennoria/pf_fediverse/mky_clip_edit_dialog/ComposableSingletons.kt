/*
 * Holds four composable lambdas, each built once by composableLambdaInstance with a fixed key and
 * reused wherever the dialog asks for that content. Each one looks up a string resource through
 * the supplied Composer and hands it, with the same composer, to B0_2.b. The two labels take only
 * the composer and change flags, while the button contents also receive a RowScope that they
 * ignore. Every lambda first checks whether it may skip, and brackets its work with trace start
 * and end calls only while a trace is running.
 */
package com.fennoria.pf_fediverse.mky_clip_edit_dialog

import P.B0_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.fennoria.public_resource.R
import com.fennoria.common.R as CommonR

// Shared text contents of the clip edit dialog: the two field labels and the cancel / OK button labels
internal object ComposableSingletons {
    /**
     * The result is cast to the declared Function2 type, and the unchecked warning that cast
     * raises is suppressed.
     */
    @Suppress("UNCHECKED_CAST")
    internal val clipNameLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(1533031889, false) { composer: Composer, changed: Int ->
        if ((changed and 3) == 2 && composer.skipping) {
            // This branch runs when changed masked by 3 equals 2 (for example changed = 2) and the
            // composer is skipping, so the previous output is kept and no string is looked up.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // traceEventStart and traceEventEnd must stay paired, so both sit behind the same
                // isTraceInProgress check.
                traceEventStart(1533031889, changed, -1, "com.fennoria.pf_fediverse.mky_clip_edit_dialog.ComposableSingletons\$MkyClipEditDialogFragmentScreenKt.lambda-1.<anonymous> (MkyClipEditDialogFragmentScreen.kt:137)")
            }
            // The text is resolved from resources on each run rather than cached in the singleton.
            B0_2.b(stringResource(R.string.clip_name, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal val clipDescriptionLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(1695504072, false) { composer: Composer, changed: Int ->
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1695504072, changed, -1, "com.fennoria.pf_fediverse.mky_clip_edit_dialog.ComposableSingletons\$MkyClipEditDialogFragmentScreenKt.lambda-2.<anonymous> (MkyClipEditDialogFragmentScreen.kt:152)")
            }
            // This follows the same steps as the name label and differs only in the resource and
            // the lambda key.
            B0_2.b(stringResource(R.string.clip_description, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal val cancelButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(676216513, false) { _: RowScope, composer: Composer, changed: Int ->
        if ((changed and 17) == 16 && composer.skipping) {
            // With the extra RowScope parameter the mask is 17 instead of 3: changed = 16 gives 16
            // and skips while the composer is skipping, but changed = 17 gives 17 and runs.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(676216513, changed, -1, "com.fennoria.pf_fediverse.mky_clip_edit_dialog.ComposableSingletons\$MkyClipEditDialogFragmentScreenKt.lambda-3.<anonymous> (MkyClipEditDialogFragmentScreen.kt:209)")
            }
            // The cancel text comes from the common resource module, not the public one used by
            // the two labels.
            B0_2.b(stringResource(CommonR.string.common_cancel, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function3<RowScope, Composer, Int, Unit>

    @Suppress("UNCHECKED_CAST")
    internal val okButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2061598536, false) { _: RowScope, composer: Composer, changed: Int ->
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-2061598536, changed, -1, "com.fennoria.pf_fediverse.mky_clip_edit_dialog.ComposableSingletons\$MkyClipEditDialogFragmentScreenKt.lambda-4.<anonymous> (MkyClipEditDialogFragmentScreen.kt:226)")
            }
            // Like the cancel content, the OK label reads from the common module and leaves the
            // RowScope unused.
            B0_2.b(stringResource(CommonR.string.common_ok, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function3<RowScope, Composer, Int, Unit>
}
