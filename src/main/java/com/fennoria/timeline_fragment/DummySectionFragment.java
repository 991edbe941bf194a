/*
 * Placeholder fragment whose whole view is one centered TextView with a fixed Japanese "in
 * development" message.
 */
package com.fennoria.timeline_fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A fragment representing a section of the app, but that simply displays dummy text.
 */
public final class DummySectionFragment extends Fragment {
    /**
     * Builds the view in code rather than inflating a layout, using the host activity as context;
     * container and savedInstanceState are not used.
     */
    @NotNull
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setText("開発中です…");
        return textView;
    }
}
