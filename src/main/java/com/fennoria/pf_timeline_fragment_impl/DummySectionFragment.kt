/*
 * Placeholder page that builds its view in code as a centered TextView showing a fixed Japanese
 * message, with no layout inflation and no saved state.
 */
package com.fennoria.pf_timeline_fragment_impl

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

class DummySectionFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return TextView(activity).apply {
            gravity = Gravity.CENTER
            text = "開発中です…"
        }
    }
}
