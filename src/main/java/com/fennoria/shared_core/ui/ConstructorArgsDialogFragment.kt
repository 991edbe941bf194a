package com.fennoria.shared_core.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * A dialog fragment whose values and callbacks arrive through its constructor and are not saved:
 * a copy the system re-creates (a rotation, a process restore) closes itself instead of showing.
 */
abstract class ConstructorArgsDialogFragment : AppCompatDialogFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            showsDialog = false
            dismiss()
        }
    }
}
