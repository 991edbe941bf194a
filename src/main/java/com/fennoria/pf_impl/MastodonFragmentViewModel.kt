/*
 * An empty implementation of the Mastodon fragment view model interface.
 */
package com.fennoria.pf_impl

import com.fennoria.pf_api.MastodonFragmentViewModelInterface

class MastodonFragmentViewModel : MastodonFragmentViewModelInterface {
}
