package com.fennoria.shared_core.util

import android.widget.TextView

object TextViewUtil {
    /**
     * Whether the laid-out text is cut by the view's maxLines: more lines than shown, or an
     * ellipsis on the last line shown. False before the view is laid out.
     */
    fun isTextTruncated(textView: TextView): Boolean {
        val layout = textView.layout ?: return false
        val lineCount = layout.lineCount
        if (lineCount == 0) return false
        if (lineCount > textView.maxLines) return true
        return layout.getEllipsisCount(lineCount - 1) > 0
    }
}
