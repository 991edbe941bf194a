/*
 * Signals a failed profile-edit validation as an IllegalStateException carrying a message.
 */
package com.fennoria.mst_profile_edit

internal class ProfileEditValidationException(message: String) : IllegalStateException(message)
