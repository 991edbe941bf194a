/*
 * Empty holder class whose private constructor blocks any instance from being made.
 */
package com.fennoria.profile_edit_bsky;

public final class ProfileEditBskyResources {
  private ProfileEditBskyResources() {}
}
