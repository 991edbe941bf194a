/*
 * A single callback receiving an Intent and the PagerFragmentImpl it concerns.
 */
package com.fennoria.pf_timeline_fragment_impl;

import android.content.Intent;

public interface MastodonFragmentViewModelInterface {

    void onMastodonListCreated(Intent intent, PagerFragmentImpl fragment);
}
