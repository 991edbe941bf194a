/*
 * Holds four shared composable lambdas that draw fixed string-resource labels for a list edit
 * dialog: two field labels, and the contents of a cancel button and a save button. Each lambda is
 * built once with composableLambdaInstance under a fixed integer key and stored in an object, so
 * every reader gets the same instance. Every body runs in the same order: skip if the change flags
 * and the composer allow it, open a trace event if tracing is on, emit one Text with a resolved
 * string, then close the trace event.
 */
package com.fennoria.core_compose.tw_list_edit_dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.res.stringResource
import com.fennoria.common.R as CommonR
import com.fennoria.public_resource.R

internal object ComposableSingletons {
  /**
   * The integer key given to composableLambdaInstance is repeated in traceEventStart below, so
   * trace events carry the same key as this lambda.
   */
  internal val listNameLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-423925301, false) { composer: Composer, changed: Int ->
    // Nothing changed and the composer allows skipping: reuse the previous composition
    if (changed and 3 == 2) {
      if (composer.skipping) {
        composer.skipToGroupEnd()
        // Returning here comes before traceEventStart, so a skipped run neither opens nor closes a
        // trace event.
        return@composableLambdaInstance
      }
    }
    // Trace start and end each check isTraceInProgress and wrap only the Text call, so neither
    // runs when tracing is off.
    if (isTraceInProgress()) {
      traceEventStart(-423925301, changed, -1, "com.fennoria.core_compose.tw_list_edit_dialog.ComposableSingletons\$TwListEditDialogFragmentScreenKt.lambda-1.<anonymous> (TwListEditDialogFragmentScreen.kt:137)")
    }
    // stringResource reads the string through the current composer each time this body runs, so
    // the label follows the active resource configuration.
    Text(stringResource(R.string.list_name_text, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  } as Function2<Composer, Int, Unit>

  /**
   * Same skip and trace pattern as listNameLabel, for the description field label.
   */
  internal val listDescriptionLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(-1692950974, false) { composer: Composer, changed: Int ->
    if (changed and 3 == 2) {
      if (composer.skipping) {
        composer.skipToGroupEnd()
        return@composableLambdaInstance
      }
    }
    if (isTraceInProgress()) {
      traceEventStart(-1692950974, changed, -1, "com.fennoria.core_compose.tw_list_edit_dialog.ComposableSingletons\$TwListEditDialogFragmentScreenKt.lambda-2.<anonymous> (TwListEditDialogFragmentScreen.kt:153)")
    }
    Text(stringResource(R.string.list_description_text, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  } as Function2<Composer, Int, Unit>

  /**
   * Unlike the field labels, this lambda takes a RowScope receiver that the body never reads, and
   * its skip check uses its own flag mask for this three-parameter form.
   */
  internal val cancelButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1114860219, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    if (changed and 17 == 16) {
      if (composer.skipping) {
        composer.skipToGroupEnd()
        return@composableLambdaInstance
      }
    }
    if (isTraceInProgress()) {
      traceEventStart(1114860219, changed, -1, "com.fennoria.core_compose.tw_list_edit_dialog.ComposableSingletons\$TwListEditDialogFragmentScreenKt.lambda-3.<anonymous> (TwListEditDialogFragmentScreen.kt:209)")
    }
    // The cancel label comes from the common module's resources (CommonR), while the other three
    // labels come from public_resource R.
    Text(stringResource(CommonR.string.common_cancel, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val saveButtonContent: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-2119614414, false) { rowScope: RowScope, composer: Composer, changed: Int ->
    if (changed and 17 == 16) {
      if (composer.skipping) {
        composer.skipToGroupEnd()
        return@composableLambdaInstance
      }
    }
    if (isTraceInProgress()) {
      traceEventStart(-2119614414, changed, -1, "com.fennoria.core_compose.tw_list_edit_dialog.ComposableSingletons\$TwListEditDialogFragmentScreenKt.lambda-4.<anonymous> (TwListEditDialogFragmentScreen.kt:228)")
    }
    // Label for the save button, paired with the cancel label in cancelButtonContent.
    Text(stringResource(R.string.private_save_button, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 131070)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>
}
