/*
 * Constants of the main module that other modules read.
 */
package com.fennoria.main

object CM {
    /**
     * The packages that may read the settings ExportActivity writes (it grants each read access to
     * the file's URI): the app itself, whose ImportConfigFromFreeEditionUseCase asks the
     * "com.fennoria" ExportActivity for them.
     */
    val IMPORT_SUPPORTED_PACKAGE_NAMES: List<String> = listOf("com.fennoria")
}
