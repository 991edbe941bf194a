/*
 * Builds the fragment's whole view in code as a single TextView, with no layout inflation, so the
 * inflater and container arguments go unused.
 */
package com.fennoria.pf_core

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * A placeholder page that only shows a centered "under development" text.
 */
class DummySectionFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The hosting activity serves as the view's context.
        val textView = TextView(activity)
        // Centers the text within the view's own bounds.
        textView.gravity = Gravity.CENTER
        textView.text = "開発中です…"
        return textView
    }
}
