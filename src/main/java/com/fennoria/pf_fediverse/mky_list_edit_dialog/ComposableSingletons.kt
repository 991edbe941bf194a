/*
 * Holds three fixed composable lambdas as values of a singleton object, each built once by
 * composableLambdaInstance under its own integer key, so every caller shares one instance instead
 * of creating a new one. Each body reads the changed bitmask and either skips its group or
 * resolves one string resource and passes it, with the composer, to B0_2.b. The label lambda takes
 * (Composer, Int), while the cancel and save contents also receive a RowScope.
 */
package com.fennoria.pf_fediverse.mky_list_edit_dialog

import P.B0_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.fennoria.common.R as CommonResources
import com.fennoria.public_resource.R as PublicResourceIds

/**
 * MkyListEditDialogFragmentScreen で使う、外部の状態に依存しない Composable ラムダを保持する。
 */
object ComposableSingletons {
    // リスト名ラベルのテキスト
    @Suppress("UNCHECKED_CAST")
    internal val listNameLabel: (Composer, Int) -> Unit = composableLambdaInstance(
        -2043264431, false
    ) { composer: Composer, changed: Int ->
        if (changed and 0b11 == 0b10 && composer.skipping) {
            // Reached only when the low two bits of changed equal 0b10 and the composer allows
            // skipping. For example, changed=2 gives 2 and 3 = 2, so the earlier output is kept,
            // while changed=3 gives 3 and the body runs again.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                // The key matches the one given to composableLambdaInstance, so trace events can
                // be matched to this lambda.
                traceEventStart(
                    -2043264431, changed, -1,
                    "com.fennoria.pf_fediverse.mky_list_edit_dialog.ComposableSingletons\$MkyListEditDialogFragmentScreenKt.lambda-1.<anonymous> (MkyListEditDialogFragmentScreen.kt:137)"
                )
            }
            // stringResource is read through the composer, so it can only be called here during
            // composition; the other arguments are passed exactly as written.
            B0_2.b(
                stringResource(PublicResourceIds.string.list_name_text, composer, 0),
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
                composer,
                0,
                0,
                131070
            )
            // Closes the section opened above; start and end sit behind the same check, so the two
            // calls stay paired while tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as (Composer, Int) -> Unit

    // キャンセルボタンの中身
    @Suppress("UNCHECKED_CAST")
    internal val cancelButtonContent: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        -158199872, false
    ) { rowScope: RowScope, composer: Composer, changed: Int ->
        if (changed and 0b10001 == 0b00010000 && composer.skipping) {
            // Masks with 0b10001 (17) and compares to 0b00010000 (16), so a skip needs bit 4 set
            // and bit 0 clear. For example, changed=16 can skip, while changed=17 or changed=0
            // runs the body.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -158199872, changed, -1,
                    "com.fennoria.pf_fediverse.mky_list_edit_dialog.ComposableSingletons\$MkyListEditDialogFragmentScreenKt.lambda-2.<anonymous> (MkyListEditDialogFragmentScreen.kt:173)"
                )
            }
            // Same call shape as the label; only the cancel string from the common resources
            // differs.
            B0_2.b(
                stringResource(CommonResources.string.common_cancel, composer, 0),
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
                composer,
                0,
                0,
                131070
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as (RowScope, Composer, Int) -> Unit

    // 保存ボタンの中身
    @Suppress("UNCHECKED_CAST")
    internal val saveButtonContent: (RowScope, Composer, Int) -> Unit = composableLambdaInstance(
        1398952375, false
    ) { rowScope: RowScope, composer: Composer, changed: Int ->
        if (changed and 0b10001 == 0b00010000 && composer.skipping) {
            // Uses the same mask test as the cancel content: 16 can skip, 17 cannot.
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1398952375, changed, -1,
                    "com.fennoria.pf_fediverse.mky_list_edit_dialog.ComposableSingletons\$MkyListEditDialogFragmentScreenKt.lambda-3.<anonymous> (MkyListEditDialogFragmentScreen.kt:192)"
                )
            }
            // Differs from the other two calls only in the save string, which comes from the
            // public resources.
            B0_2.b(
                stringResource(PublicResourceIds.string.private_save_button, composer, 0),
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
                composer,
                0,
                0,
                131070
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as (RowScope, Composer, Int) -> Unit
}
