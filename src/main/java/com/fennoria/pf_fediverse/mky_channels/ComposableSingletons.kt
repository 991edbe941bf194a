/*
 * Holds two button-label lambdas that are built once and reused, one showing the localized "yes"
 * string and one the "cancel" string. Each lambda takes the button's RowScope receiver, the
 * Composer and a dirty bitmask. It either skips its group when nothing needs redrawing or emits a
 * single Text. Tracing is started before that Text and ended after it, but only while a trace is
 * running.
 */
package com.fennoria.pf_fediverse.mky_channels

import C.RowScope
import L0.stringResource
import P.Text
import V.Composer
import V.isTraceInProgress
import V.traceEventEnd
import V.traceEventStart
import com.fennoria.common.R
import d0.composableLambdaInstance

/**
 * Kotlin object, so there is one instance and both fields are created once and shared by every
 * caller instead of being rebuilt for each button.
 */
object ComposableSingletons {
    // Label of the "yes" button
    internal val yesButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
                1281728512,
                false,
                { `$this$Button`: RowScope, `$composer`: Composer, `$dirty`: Int ->
                    if (`$dirty` and 17 == 16 && `$composer`.skipping) {
                        // Masking dirty with 17 keeps bits 0 and 4; with dirty = 16 the result is
                        // 16, so the group is skipped if the composer allows it, while dirty = 17
                        // gives 17 and the label is drawn again.
                        `$composer`.skipToGroupEnd()
                    } else {
                        // The trace start uses the same dirty value the skip check read, and it is
                        // paired with the end call below so trace events stay balanced.
                        if (isTraceInProgress()) {
                            traceEventStart(
                                1281728512,
                                `$dirty`,
                                -1,
                                "com.fennoria.pf_fediverse.mky_channels.ComposableSingletons\$MkyChannelsFragmentScreenKt.lambda-1.<anonymous> (MkyChannelsFragmentScreen.kt:315)"
                            )
                        }
                        // Only the text and composer are supplied; the other arguments are left at
                        // zero or null placeholders that the final mask passes along.
                        Text(
                            stringResource(R.string.common_yes, `$composer`, 0),
                            null,
                            0L,
                            0L,
                            null,
                            null,
                            null,
                            0L,
                            null,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            0,
                            null,
                            null,
                            `$composer`,
                            0,
                            0,
                            131070
                        )
                        if (isTraceInProgress()) {
                            // Checked again rather than reusing the earlier result, so an end is
                            // emitted only when tracing is active at this point.
                            traceEventEnd()
                        }
                    }
                }
            ) as Function3<RowScope, Composer, Int, Unit>

    // Label of the "cancel" button
    internal val cancelButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
                1809122562,
                false,
                { `$this$Button`: RowScope, `$composer`: Composer, `$dirty`: Int ->
                    if (`$dirty` and 17 == 16 && `$composer`.skipping) {
                        // Same skip rule as the "yes" label: a masked value of 16 with a skipping
                        // composer reuses the previous output.
                        `$composer`.skipToGroupEnd()
                    } else {
                        if (isTraceInProgress()) {
                            traceEventStart(
                                1809122562,
                                `$dirty`,
                                -1,
                                "com.fennoria.pf_fediverse.mky_channels.ComposableSingletons\$MkyChannelsFragmentScreenKt.lambda-2.<anonymous> (MkyChannelsFragmentScreen.kt:324)"
                            )
                        }
                        // Identical to the "yes" label apart from the string resource, so a change
                        // to one label's styling will not reach the other.
                        Text(
                            stringResource(R.string.common_cancel, `$composer`, 0),
                            null,
                            0L,
                            0L,
                            null,
                            null,
                            null,
                            0L,
                            null,
                            null,
                            0L,
                            0,
                            false,
                            0,
                            0,
                            null,
                            null,
                            `$composer`,
                            0,
                            0,
                            131070
                        )
                        if (isTraceInProgress()) {
                            // Closes the trace section opened before the "cancel" Text.
                            traceEventEnd()
                        }
                    }
                }
            ) as Function3<RowScope, Composer, Int, Unit>
}
