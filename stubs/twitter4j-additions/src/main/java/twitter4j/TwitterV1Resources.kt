// Stand-in for Twitter.v1Resources() of the app's twitter4j fork: the v1.1 REST view of a Twitter instance.
package twitter4j

import twitter4j.api.DirectMessagesResources
import twitter4j.api.FavoritesResources
import twitter4j.api.FriendsFollowersResources
import twitter4j.api.HelpResources
import twitter4j.api.ListsResources
import twitter4j.api.PlacesGeoResources
import twitter4j.api.SavedSearchesResources
import twitter4j.api.SearchResource
import twitter4j.api.SpamReportingResource
import twitter4j.api.SuggestedUsersResources
import twitter4j.api.TimelinesResources
import twitter4j.api.TrendsResources
import twitter4j.api.TweetsResources
import twitter4j.api.UsersResources
import twitter4j.api.V1Resources
import twitter4j.conf.ChunkedUploadConfiguration

fun Twitter.v1Resources(): V1Resources {
    return TwitterV1ResourcesImpl(this)
}

/**
 * Every v1.1 call goes to the wrapped instance.
 */
private class TwitterV1ResourcesImpl(private val twitter: Twitter) :
    V1Resources,
    TimelinesResources by twitter,
    TweetsResources by twitter,
    SearchResource by twitter,
    DirectMessagesResources by twitter,
    FriendsFollowersResources by twitter,
    UsersResources by twitter,
    SuggestedUsersResources by twitter,
    FavoritesResources by twitter,
    ListsResources by twitter,
    SavedSearchesResources by twitter,
    PlacesGeoResources by twitter,
    TrendsResources by twitter,
    SpamReportingResource by twitter,
    HelpResources by twitter {

    override fun uploadMediaChunked(configuration: ChunkedUploadConfiguration): UploadedMedia {
        return ChunkedMediaUploader.upload(twitter, configuration)
    }
}
