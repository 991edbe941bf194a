// Stand-in for Twitter.uploadMediaChunked(ChunkedUploadConfiguration) of the app's twitter4j fork.
package twitter4j

import twitter4j.conf.ChunkedUploadConfiguration

fun Twitter.uploadMediaChunked(configuration: ChunkedUploadConfiguration): UploadedMedia {
    return ChunkedMediaUploader.upload(this, configuration)
}
