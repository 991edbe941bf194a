/*
 * Defines an IllegalStateException subtype that carries a validation message for profile edits.
 */
package com.fennoria.mky_profile_edit

class ProfileEditValidationException(message: String): IllegalStateException(message)
