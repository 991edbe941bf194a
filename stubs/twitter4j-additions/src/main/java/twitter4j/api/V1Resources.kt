// Stand-in for twitter4j.api.V1Resources of the app's twitter4j fork: the v1.1 REST resources of a Twitter instance.
package twitter4j.api

import twitter4j.UploadedMedia
import twitter4j.conf.ChunkedUploadConfiguration

interface V1Resources :
    TimelinesResources,
    TweetsResources,
    SearchResource,
    DirectMessagesResources,
    FriendsFollowersResources,
    UsersResources,
    SuggestedUsersResources,
    FavoritesResources,
    ListsResources,
    SavedSearchesResources,
    PlacesGeoResources,
    TrendsResources,
    SpamReportingResource,
    HelpResources {

    fun uploadMediaChunked(configuration: ChunkedUploadConfiguration): UploadedMedia
}
