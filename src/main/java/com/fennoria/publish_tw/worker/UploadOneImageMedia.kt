/*
 * Uploads a single file as media through the v1 client and returns the UploadedMedia, typed as
 * nullable.
 */
package com.fennoria.publish_tw.worker

import com.fennoria.core_tw.util.getV1
import java.io.File
import twitter4j.Twitter
import twitter4j.UploadedMedia

private suspend fun TwitterPublishWorker.uploadOneImageMedia(
    twitter: Twitter,
    file: File,
): UploadedMedia? {
    val twitter1 = twitter.getV1()
    return twitter1.uploadMedia(file)
}
