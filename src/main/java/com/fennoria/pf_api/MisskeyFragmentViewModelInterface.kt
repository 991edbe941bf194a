package com.fennoria.pf_api

/**
 * Marks the view model that holds a tab's Misskey-only state. PagerFragmentImpl keeps one of each
 * service; the fragments of that service override it with their own view model.
 */
interface MisskeyFragmentViewModelInterface
