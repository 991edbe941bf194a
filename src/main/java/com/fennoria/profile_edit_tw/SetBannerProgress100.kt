/*
 * Sets the given ProgressDialogSupport's progress to 100, while the sibling helpers set 50 and 80.
 */
package com.fennoria.profile_edit_tw

import jp.quasatro.util.ProgressDialogSupport

fun setBannerProgress100(progressDialogSupport: ProgressDialogSupport) {
    progressDialogSupport.setProgress(100)
}
