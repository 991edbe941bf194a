/*
 * Declares what a timeline row renderer must provide: binding one list item into a row holder,
 * plus access to its activity, fragment, configuration and backing items.
 */
package com.fennoria.core.ui.adapter;

import android.app.Activity;

import com.fennoria.core.data.ListData;
import com.fennoria.core.ui.fragments.MyFragment;

import java.util.LinkedList;

public interface TimelineRenderer {
    void render(MyRowAdapterForTimeline.ViewHolder holder, int position, ListData listData);

    Activity getActivity();
    MyFragment getFragment();
    MyRowAdapterForTimeline.Config getConfig();

    LinkedList<ListData> getItems();
}
