/*
 * Two callbacks: one given the owning PagerFragmentViewModelImpl, and one given an Intent, the
 * fragment and a Context.
 */
package com.fennoria.pf_timeline_fragment_impl;

import android.content.Context;
import android.content.Intent;

public interface MisskeyFragmentViewModelInterface {

    void onCreate(PagerFragmentViewModelImpl viewModelOwner);

    void onMisskeyListCreated(Intent intent, PagerFragmentImpl fragment, Context appContext);
}
