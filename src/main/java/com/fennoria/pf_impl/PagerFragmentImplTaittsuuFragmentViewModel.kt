/*
 * Declares a class implementing TaittsuuFragmentViewModelInterface with no body of its own.
 */
package com.fennoria.pf_impl

import com.fennoria.pf_api.TaittsuuFragmentViewModelInterface

class PagerFragmentImplTaittsuuFragmentViewModel : TaittsuuFragmentViewModelInterface
