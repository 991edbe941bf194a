/*
 * Profile-edit validation failure, raised as an IllegalStateException with its given message.
 */
package com.fennoria.profile_edit_mst

class ProfileEditValidationException(message: String) : java.lang.IllegalStateException(message)
