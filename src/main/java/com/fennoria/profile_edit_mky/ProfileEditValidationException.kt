/*
 * Signals a failed profile-edit validation as an IllegalStateException carrying a message.
 */
package com.fennoria.profile_edit_mky

class ProfileEditValidationException(message: String) : java.lang.IllegalStateException(message)
