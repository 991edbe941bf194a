/*
 * Sets the given ProgressDialogSupport's progress to 50, while the sibling helpers set 80 and 100.
 */
package com.fennoria.profile_edit_tw

import jp.quasatro.util.ProgressDialogSupport

fun setBannerProgress50(progressDialogSupport: ProgressDialogSupport) {
    progressDialogSupport.setProgress(50)
}
