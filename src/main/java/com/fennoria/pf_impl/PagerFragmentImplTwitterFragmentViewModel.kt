/*
 * Declares a class implementing TwitterFragmentViewModelInterface with no body of its own.
 */
package com.fennoria.pf_impl

import com.fennoria.pf_api.TwitterFragmentViewModelInterface

class PagerFragmentImplTwitterFragmentViewModel : TwitterFragmentViewModelInterface
