package com.fennoria.publish_tw.worker

// Intentionally does nothing.
internal fun emptyUploadStep() {
}
