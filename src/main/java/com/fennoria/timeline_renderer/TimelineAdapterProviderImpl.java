/*
 * Builds a timeline adapter by first creating a TimelineRendererImpl over the given activity,
 * fragment, account, item list and config, then wrapping it in a TimelineAdapterImpl.
 */
package com.fennoria.timeline_renderer;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fennoria.core.ui.fragments.MyFragment;
import com.fennoria.db_api.listdata.ListData;
import com.fennoria.domain.AccountId;
import com.fennoria.timeline_renderer_api.TimelineAdapter;
import com.fennoria.timeline_renderer_api.TimelineAdapterConfig;
import com.fennoria.timeline_renderer_api.TimelineAdapterProvider;
import com.fennoria.timeline_renderer_api.TimelineRenderer;

import java.util.LinkedList;

public final class TimelineAdapterProviderImpl implements TimelineAdapterProvider {
    @NonNull
    @Override
    public TimelineAdapter createTimelineAdapter(@NonNull Activity activity, @Nullable Fragment fragment, @NonNull AccountId accountId, @NonNull LinkedList<ListData> statuses, @NonNull TimelineAdapterConfig config) {
        // The fragment is cast to MyFragment; null passes through, but a fragment of another type
        // throws ClassCastException. The renderer gets the same statuses list the caller passed
        // in.
        TimelineRenderer renderer = new TimelineRendererImpl(activity, (MyFragment)fragment, accountId, statuses, config);
        return new TimelineAdapterImpl(activity, renderer);
    }
}
