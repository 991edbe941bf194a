package com.fennoria.pf_api

/**
 * Marks a timeline page that may be reloaded automatically.
 */
interface AutoUpdatableFragmentInterface
