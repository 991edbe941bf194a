package com.fennoria.timeline_renderer_api;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.fennoria.db_api.listdata.ListData;

import java.util.LinkedList;

/**
 * render gets the holder, its position and the row's data; the getters expose the host the
 * renderer draws from.
 */
public interface TimelineRenderer {
        void render(TimelineAdapterViewHolder holder, int position, ListData listData);

        Fragment getFragment();

        LinkedList<ListData> getItems();

        Activity getActivity();

        TimelineAdapterConfig getConfig();

    }
