/*
 * Uploads one file through the v1 API and returns its UploadedMedia.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.core_tw.util.getV1
import twitter4j.Twitter
import twitter4j.UploadedMedia

internal fun uploadMediaV1(
    twitter: Twitter,
    file: java.io.File,
): UploadedMedia = twitter.getV1().uploadMedia(file)
