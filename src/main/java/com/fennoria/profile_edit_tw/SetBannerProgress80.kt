/*
 * Sets the given ProgressDialogSupport's progress to 80, while the sibling helpers set 50 and 100.
 */
package com.fennoria.profile_edit_tw

import jp.quasatro.util.ProgressDialogSupport

fun setBannerProgress80(progressDialogSupport: ProgressDialogSupport) {
    progressDialogSupport.setProgress(80)
}
