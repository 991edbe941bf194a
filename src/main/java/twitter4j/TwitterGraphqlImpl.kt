/*
 * Fetches timelines, tweets and user profiles by sending authenticated GET requests to GraphQL
 * endpoints through a wrapped Twitter instance. Each public method builds a "variables" JSON
 * object from its arguments, a "features" JSON object of fixed flags and, for some endpoints, a
 * "fieldToggles" object. It serializes each object to a string and hands them to rawQuery as named
 * query parameters. rawQuery turns the map into HttpParameter values and calls get, which checks
 * the wrapped instance and its authorization before using its HTTP client. The raw response is
 * wrapped in GraphqlTweetsResponse or GraphqlUserResponse; search also edits the follow-up query
 * on the result.
 */
package twitter4j

/**
 * The only state is the wrapped twitter instance, which every request reads. Construction accepts
 * any Twitter, but each request fails in get unless it is a TwitterImpl.
 */
class TwitterGraphqlImpl(private val twitter: Twitter) : TwitterGraphql {
    /**
     * Single point through which every request in this class is sent, so the instance check and
     * the authorization step run before each call.
     */
    private fun get(
        url: String,
        parameters: Array<HttpParameter>
    ): HttpResponse {
        // Throws IllegalStateException with this message for any other Twitter implementation.
        // Passing the check smart-casts twitter, which is what lets the next lines reach http and
        // auth.
        check(twitter is TwitterImpl) { "invalid twitter4j impl" }
        // Runs before the request is built, so if it throws, no HTTP call is made.
        twitter.ensureAuthorizationEnabled()
        // Reuses the wrapped instance's HTTP client and auth, so these requests share that
        // instance's configuration and credentials.
        return twitter.http.get(url, parameters, twitter.auth, twitter)
    }

    /**
     * Adapter from a name-to-JSON-string map to the parameter array that get expects. Parameters
     * follow the map's iteration order, which for mapOf and mutableMapOf is insertion order. An
     * empty map sends no parameters.
     */
    private fun rawQuery(
        url: String,
        map: Map<String, String>
    ): HttpResponse {
        // Example: mapOf("variables" to "{\"count\":20}") becomes one HttpParameter named
        // variables whose value is that JSON text. Any URL encoding is left to the HTTP client.
        return get(url, map.map { HttpParameter(it.key, it.value) }.toTypedArray())
    }

    /** bookmarks timeline */
    override fun getBookmarks(paging: Paging): GraphqlTweetsResponse {
        // https://twitter.com/i/api/graphql/QUjXply7fA7fk05FRyajEg/Bookmarks
        val variables = JSONObject()
        // Page size comes straight from Paging; this method does not check or clamp it.
        variables.put("count", paging.count)
        // Most of the variables keys and all of the feature flags are fixed values. Only count and
        // cursor depend on the caller.
        variables.put("includePromotedContent", true)
        // The cursor key is left out when paging.cursor is null, which requests the first page. A
        // later page is requested by passing back a cursor taken from an earlier response.
        paging.cursor?.also { cursor ->
            variables.put("cursor", cursor)
        }
        // The feature flags are the same on every call. The key set and some values differ between
        // endpoints, so these blocks are kept separate per method and are not shared.
        val features = JSONObject()
        features.put("graphql_timeline_v2_bookmark_timeline", true)
        features.put("rweb_tipjar_consumption_enabled", true)
        features.put("responsive_web_graphql_exclude_directive_enabled", true)
        features.put("verified_phone_label_enabled", false)
        features.put("creator_subscriptions_tweet_preview_api_enabled", true)
        features.put("responsive_web_graphql_timeline_navigation_enabled", true)
        features.put("responsive_web_graphql_skip_user_profile_image_extensions_enabled", false)
        features.put("communities_web_enable_tweet_community_results_fetch", true)
        features.put("c9s_tweet_anatomy_moderator_badge_enabled", true)
        features.put("articles_preview_enabled", true)
        features.put("responsive_web_edit_tweet_api_enabled", true)
        features.put("graphql_is_translatable_rweb_tweet_is_translatable_enabled", true)
        features.put("view_counts_everywhere_api_enabled", true)
        features.put("longform_notetweets_consumption_enabled", true)
        features.put("responsive_web_twitter_article_tweet_consumption_enabled", true)
        features.put("tweet_awards_web_tipping_enabled", false)
        features.put("creator_subscriptions_quote_tweet_preview_enabled", false)
        features.put("freedom_of_speech_not_reach_fetch_enabled", true)
        features.put("standardized_nudges_misinfo", true)
        features.put(
            "tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled",
            true
        )
        features.put("rweb_video_timestamps_enabled", true)
        features.put("longform_notetweets_rich_text_read_enabled", true)
        features.put("longform_notetweets_inline_media_enabled", true)
        features.put("responsive_web_enhance_cards_enabled", false)
        // Bookmarks pass true, false as the two flags. The timeline endpoints below pass true,
        // true, so the two groups differ only in the second flag.
        return GraphqlTweetsResponse(
            rawQuery(
                "https://twitter.com/i/api/graphql/QUjXply7fA7fk05FRyajEg/Bookmarks", mapOf(
                    "variables" to variables.toString(),
                    "features" to features.toString(),
                )
            ), true, false
        )
    }

    /**
     * Same variables-and-features pattern as getBookmarks, with extra fixed context keys and true,
     * true as the response flags.
     */
    override fun getHomeLatestTimeline(paging: Paging): GraphqlTweetsResponse {
        val variables = JSONObject()
        variables.put("count", paging.count)
        variables.put("includePromotedContent", true)
        variables.put("latestControlAvailable", true)
        variables.put("requestContext", "launch")
        // Always sends an empty list, serialized as [], so no ids are reported as already seen.
        variables.put("seenTweetIds", JSONArray())
        paging.cursor?.also { cursor ->
            variables.put("cursor", cursor)
        }
        val features = JSONObject()
        features.put("responsive_web_graphql_exclude_directive_enabled", true)
        features.put("verified_phone_label_enabled", false)
        features.put("creator_subscriptions_tweet_preview_api_enabled", true)
        features.put("responsive_web_graphql_timeline_navigation_enabled", true)
        features.put("responsive_web_graphql_skip_user_profile_image_extensions_enabled", false)
        features.put("c9s_tweet_anatomy_moderator_badge_enabled", true)
        features.put("tweetypie_unmention_optimization_enabled", true)
        features.put("responsive_web_edit_tweet_api_enabled", true)
        features.put("graphql_is_translatable_rweb_tweet_is_translatable_enabled", true)
        features.put("view_counts_everywhere_api_enabled", true)
        features.put("longform_notetweets_consumption_enabled", true)
        features.put("responsive_web_twitter_article_tweet_consumption_enabled", true)
        features.put("tweet_awards_web_tipping_enabled", false)
        features.put("freedom_of_speech_not_reach_fetch_enabled", true)
        features.put("standardized_nudges_misinfo", true)
        features.put(
            "tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled",
            true
        )
        features.put("rweb_video_timestamps_enabled", true)
        features.put("longform_notetweets_rich_text_read_enabled", true)
        features.put("longform_notetweets_inline_media_enabled", true)
        features.put("responsive_web_media_download_video_enabled", false)
        features.put("responsive_web_enhance_cards_enabled", false)
        return GraphqlTweetsResponse(
            rawQuery(
                "https://x.com/i/api/graphql/lAKISuk_McyDUlhS2Zmv4A/HomeLatestTimeline", mapOf(
                    "variables" to variables.toString(),
                    "features" to features.toString(),
                )
            ), true, true
        )
    }

    /**
     * The user is chosen by the caller's id, not by the authenticated account. Unlike bookmarks,
     * promoted content is turned off here.
     */
    override fun getLikes(userId: Long, paging: Paging): GraphqlTweetsResponse {
        // https://x.com/i/api/graphql/aeJWz--kknVBOl7wQ7gh7Q/Likes
        val variables = JSONObject()
        // Numeric ids go into the JSON as strings, so 12345L is sent as "12345", not as a JSON
        // number. The other id-based methods do the same.
        variables.put("userId", userId.toString())
        variables.put("count", paging.count)
        variables.put("includePromotedContent", false)
        variables.put("withClientEventToken", false)
        variables.put("withBirdwatchNotes", false)
        variables.put("withVoice", true)
        variables.put("withV2Timeline", true)
        paging.cursor?.also { cursor ->
            variables.put("cursor", cursor)
        }
        // Feature flags for this endpoint, fixed on every call like the others.
        val features = JSONObject()

        features.put("rweb_tipjar_consumption_enabled", true)
        features.put("responsive_web_graphql_exclude_directive_enabled", true)
        features.put("verified_phone_label_enabled", false)
        features.put("creator_subscriptions_tweet_preview_api_enabled", true)
        features.put("responsive_web_graphql_timeline_navigation_enabled", true)
        features.put("responsive_web_graphql_skip_user_profile_image_extensions_enabled", false)
        features.put("communities_web_enable_tweet_community_results_fetch", true)
        features.put("c9s_tweet_anatomy_moderator_badge_enabled", true)
        features.put("articles_preview_enabled", true)
        features.put("responsive_web_edit_tweet_api_enabled", true)
        features.put("graphql_is_translatable_rweb_tweet_is_translatable_enabled", true)
        features.put("view_counts_everywhere_api_enabled", true)
        features.put("longform_notetweets_consumption_enabled", true)
        features.put("responsive_web_twitter_article_tweet_consumption_enabled", true)
        features.put("tweet_awards_web_tipping_enabled", false)
        features.put("creator_subscriptions_quote_tweet_preview_enabled", false)
        features.put("freedom_of_speech_not_reach_fetch_enabled", true)
        features.put("standardized_nudges_misinfo", true)
        features.put(
            "tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled",
            true
        )
        features.put("rweb_video_timestamps_enabled", true)
        features.put("longform_notetweets_rich_text_read_enabled", true)
        features.put("longform_notetweets_inline_media_enabled", true)
        features.put("responsive_web_enhance_cards_enabled", false)
        // This endpoint also takes a third JSON parameter, fieldToggles, which rawQuery sends
        // alongside variables and features.
        val fieldToggles = JSONObject()
        fieldToggles.put("withArticlePlainText", false)
        return GraphqlTweetsResponse(
            rawQuery(
                "https://x.com/i/api/graphql/aeJWz--kknVBOl7wQ7gh7Q/Likes", mapOf(
                    "variables" to variables.toString(),
                    "features" to features.toString(),
                    "fieldToggles" to fieldToggles.toString()
                )
            ), true, false
        )
    }

    /**
     * Needs only the list id, count and optional cursor. Unlike the other timelines, it sends no
     * includePromotedContent key.
     */
    override fun getListLatestTweetsTimeline(listId: Long, paging: Paging): GraphqlTweetsResponse {
        val variables = JSONObject()
        // The list id is sent as a string, like the user ids.
        variables.put("listId", listId.toString())
        variables.put("count", paging.count)
        paging.cursor?.also { cursor ->
            variables.put("cursor", cursor)
        }
        val features = JSONObject()
        features.put("responsive_web_graphql_exclude_directive_enabled", true)
        features.put("verified_phone_label_enabled", false)
        features.put("creator_subscriptions_tweet_preview_api_enabled", true)
        features.put("responsive_web_graphql_timeline_navigation_enabled", true)
        features.put("responsive_web_graphql_skip_user_profile_image_extensions_enabled", false)
        features.put("c9s_tweet_anatomy_moderator_badge_enabled", true)
        features.put("tweetypie_unmention_optimization_enabled", true)
        features.put("responsive_web_edit_tweet_api_enabled", true)
        features.put("graphql_is_translatable_rweb_tweet_is_translatable_enabled", true)
        features.put("view_counts_everywhere_api_enabled", true)
        features.put("longform_notetweets_consumption_enabled", true)
        features.put("responsive_web_twitter_article_tweet_consumption_enabled", false)
        features.put("tweet_awards_web_tipping_enabled", false)
        features.put("freedom_of_speech_not_reach_fetch_enabled", true)
        features.put("standardized_nudges_misinfo", true)
        features.put(
            "tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled",
            true
        )
        features.put("rweb_video_timestamps_enabled", true)
        features.put("longform_notetweets_rich_text_read_enabled", true)
        features.put("longform_notetweets_inline_media_enabled", true)
        features.put("responsive_web_media_download_video_enabled", false)
        features.put("responsive_web_enhance_cards_enabled", false)
        return GraphqlTweetsResponse(
            rawQuery(
                "https://x.com/i/api/graphql/y7i2-KSx1U0aKnIRlYOlSg/ListLatestTweetsTimeline", mapOf(
                    "variables" to variables.toString(),
                    "features" to features.toString(),
                )
            ), true, true
        )
    }

    /**
     * Takes a bare cursor rather than Paging. A null cursor fetches the first view of the tweet; a
     * non-null cursor continues the conversation.
     */
    override fun getTweetDetail(tweetId: Long, cursor: String?): GraphqlTweetsResponse {
        // https://x.com/i/api/graphql/QuBlQ6SxNAQCt6-kBiCXCQ/TweetDetail
        val variables = JSONObject()
        variables.put("focalTweetId", tweetId.toString())
        variables.put("with_rux_injections", false)
        // The referrer depends on the cursor. With cursor null it is "home" and there is no cursor
        // key. With cursor "abc" the variables gain cursor "abc" and referrer "tweet".
        if (cursor != null) {
            variables.put("cursor", cursor)
            variables.put("referrer", "tweet")
        } else {
            variables.put("referrer", "home")
        }
        // Replies are requested in recency order on every call; the caller has no way to change
        // this.
        variables.put("rankingMode", "Recency")
        variables.put("includePromotedContent", true)
        variables.put("withCommunity", true)
        variables.put("withQuickPromoteEligibilityTweetFields", true)
        variables.put("withBirdwatchNotes", true)
        variables.put("withVoice", true)
        val features = JSONObject()
        features.put("rweb_tipjar_consumption_enabled", true)
        features.put("responsive_web_graphql_exclude_directive_enabled", true)
        features.put("verified_phone_label_enabled", false)
        features.put("creator_subscriptions_tweet_preview_api_enabled", true)
        features.put("responsive_web_graphql_timeline_navigation_enabled", true)
        features.put("responsive_web_graphql_skip_user_profile_image_extensions_enabled", false)
        features.put("communities_web_enable_tweet_community_results_fetch", true)
        features.put("c9s_tweet_anatomy_moderator_badge_enabled", true)
        features.put("articles_preview_enabled", true)
        features.put("responsive_web_edit_tweet_api_enabled", true)
        features.put("graphql_is_translatable_rweb_tweet_is_translatable_enabled", true)
        features.put("view_counts_everywhere_api_enabled", true)
        features.put("longform_notetweets_consumption_enabled", true)
        features.put("responsive_web_twitter_article_tweet_consumption_enabled", true)
        features.put("tweet_awards_web_tipping_enabled", false)
        features.put("creator_subscriptions_quote_tweet_preview_enabled", false)
        features.put("freedom_of_speech_not_reach_fetch_enabled", true)
        features.put("standardized_nudges_misinfo", true)
        features.put(
            "tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled",
            true
        )
        features.put("rweb_video_timestamps_enabled", true)
        features.put("longform_notetweets_rich_text_read_enabled", true)
        features.put("longform_notetweets_inline_media_enabled", true)
        features.put("responsive_web_enhance_cards_enabled", false)
        // Four fixed toggles are sent in the third JSON parameter.
        val fieldToggles = JSONObject()
        fieldToggles.put("withArticleRichContentState", true)
        fieldToggles.put("withArticlePlainText", false)
        fieldToggles.put("withGrokAnalyze", false)
        fieldToggles.put("withDisallowedReplyControls", false)
        return GraphqlTweetsResponse(
            rawQuery(
                "https://x.com/i/api/graphql/QuBlQ6SxNAQCt6-kBiCXCQ/TweetDetail", mapOf(
                    "variables" to variables.toString(),
                    "features" to features.toString(),
                    "fieldToggles" to fieldToggles.toString()
                )
            ), true, false
        )
    }

    /**
     * Builds the parameter map step by step instead of with mapOf; insertion order still puts
     * variables before features. This endpoint takes no fieldToggles and has no paging. The single
     * flag passed to GraphqlUserResponse is true.
     */
    override fun getUserByRestId(userId: Long): GraphqlUserResponse {
        val map = mutableMapOf<String, String>()
        val variables = JSONObject()
        variables.put("userId", userId.toString())
        variables.put("withHighlightedLabel", false)
        // Each JSON object is stored as its string form, since rawQuery takes only string values.
        map["variables"] = variables.toString()
        val features = JSONObject()
        features.put("hidden_profile_subscriptions_enabled", true)
        features.put("rweb_tipjar_consumption_enabled", true)
        features.put("responsive_web_graphql_exclude_directive_enabled", true)
        features.put("verified_phone_label_enabled", false)
        features.put("highlights_tweets_tab_ui_enabled", true)
        features.put("responsive_web_twitter_article_notes_tab_enabled", true)
        features.put("subscriptions_feature_can_gift_premium", false)
        features.put("creator_subscriptions_tweet_preview_api_enabled", true)
        features.put("responsive_web_graphql_skip_user_profile_image_extensions_enabled", false)
        features.put("responsive_web_graphql_timeline_navigation_enabled", true)
        map["features"] = features.toString()
        return GraphqlUserResponse(
            rawQuery(
                "https://x.com/i/api/graphql/cyctxGFWi-3N5RUlEWQhWg/UserByRestId",
                map
            ), true
        )
    }

    /**
     * Looks up a user by screen name rather than by id, with a different feature set and an added
     * fieldToggles entry.
     */
    override fun getUserByScreenName(screenName: String): GraphqlUserResponse {
        val map = mutableMapOf<String, String>()
        val variables = JSONObject()
        // The screen name is put into the JSON exactly as given; no trimming or other
        // normalization happens here.
        variables.put("screen_name", screenName)
        variables.put("withSafetyModeUserFields", true)
        map["variables"] = variables.toString()
        val features = JSONObject()
        features.put("hidden_profile_subscriptions_enabled", true)
        features.put("rweb_tipjar_consumption_enabled", true)
        features.put("responsive_web_graphql_exclude_directive_enabled", true)
        features.put("verified_phone_label_enabled", false)
        features.put("subscriptions_verification_info_is_identity_verified_enabled", true)
        features.put("subscriptions_verification_info_verified_since_enabled", true)
        features.put("highlights_tweets_tab_ui_enabled", true)
        features.put("responsive_web_twitter_article_notes_tab_enabled", true)
        features.put("subscriptions_feature_can_gift_premium", true)
        features.put("creator_subscriptions_tweet_preview_api_enabled", true)
        features.put("responsive_web_graphql_skip_user_profile_image_extensions_enabled", false)
        features.put("responsive_web_graphql_timeline_navigation_enabled", true)
        map["features"] = features.toString()
        // also returns the JSONObject itself, so toString serializes the object after
        // withAuxiliaryUserLabels has been put.
        map["fieldToggles"] = JSONObject().also {
            it.put("withAuxiliaryUserLabels", false)
        }.toString()
        return GraphqlUserResponse(
            rawQuery(
                "https://x.com/i/api/graphql/Yka-W8dz7RaEuQNkroPkYw/UserByScreenName",
                map
            ), true
        )
    }

    /**
     * Requests the tweets-and-replies timeline for the given user id, with the same count and
     * cursor paging as the other timelines and a fieldToggles parameter.
     */
    override fun getUserTimeline(userId: Long, paging: Paging): GraphqlTweetsResponse {
        // https://x.com/i/api/graphql/bt4TKuFz4T7Ckk-VvQVSow/UserTweetsAndReplies
        val variables = JSONObject()
        variables.put("userId", userId.toString())
        variables.put("count", paging.count)
        variables.put("includePromotedContent", true)
        variables.put("withCommunity", true)
        variables.put("withVoice", true)
        variables.put("withV2Timeline", true)
        paging.cursor?.also { cursor ->
            variables.put("cursor", cursor)
        }
        // This feature set has a few more keys than the likes one, for example
        // responsive_web_home_pinned_timelines_enabled.
        val features = JSONObject()
        features.put("rweb_tipjar_consumption_enabled", true)
        features.put("responsive_web_graphql_exclude_directive_enabled", true)
        features.put("verified_phone_label_enabled", false)
        features.put("creator_subscriptions_tweet_preview_api_enabled", true)
        features.put("responsive_web_graphql_timeline_navigation_enabled", true)
        features.put("responsive_web_graphql_skip_user_profile_image_extensions_enabled", false)
        features.put("communities_web_enable_tweet_community_results_fetch", true)
        features.put("c9s_tweet_anatomy_moderator_badge_enabled", true)
        features.put("articles_preview_enabled", true)
        features.put("responsive_web_edit_tweet_api_enabled", true)
        features.put("graphql_is_translatable_rweb_tweet_is_translatable_enabled", true)
        features.put("view_counts_everywhere_api_enabled", true)
        features.put("longform_notetweets_consumption_enabled", true)
        features.put("responsive_web_twitter_article_tweet_consumption_enabled", true)
        features.put("tweet_awards_web_tipping_enabled", false)
        features.put("creator_subscriptions_quote_tweet_preview_enabled", false)
        features.put("freedom_of_speech_not_reach_fetch_enabled", true)
        features.put("standardized_nudges_misinfo", true)
        features.put(
            "tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled",
            true
        )
        features.put("rweb_video_timestamps_enabled", true)
        features.put("longform_notetweets_rich_text_read_enabled", true)
        features.put("longform_notetweets_inline_media_enabled", true)
        features.put("tweetypie_unmention_optimization_enabled", true)
        features.put("responsive_web_enhance_cards_enabled", false)
        features.put("responsive_web_home_pinned_timelines_enabled", true)
        features.put("responsive_web_media_download_video_enabled", false)
        val fieldToggles = JSONObject()
        fieldToggles.put("withArticlePlainText", false)
        return GraphqlTweetsResponse(
            rawQuery(
                "https://x.com/i/api/graphql/bt4TKuFz4T7Ckk-VvQVSow/UserTweetsAndReplies", mapOf(
                    "variables" to variables.toString(),
                    "features" to features.toString(),
                    "fieldToggles" to fieldToggles.toString(),
                )
            ), true, true
        )
    }

    /**
     * Search text, page size and cursor all come from the Query, not from Paging. product "Latest"
     * is fixed, so the caller cannot choose another result ordering here.
     */
    override fun search(fixedQuery: Query): GraphqlTweetsResponse {
        // https://x.com/i/api/graphql/lZ0GCEojmtQfiUQa5oJSEw/SearchTimeline
        val variables = JSONObject()
        // The query text is sent unchanged as rawQuery in the JSON. It is unrelated to the
        // rawQuery method of this class.
        variables.put("rawQuery", fixedQuery.query)
        variables.put("count", fixedQuery.count)
        variables.put("product", "Latest")
        variables.put("querySource", "typed_query")
        // As with Paging, the cursor key is added only when the Query has one.
        fixedQuery.cursor?.also { cursor ->
            variables.put("cursor", cursor)
        }
        val features = JSONObject()
        features.put("responsive_web_graphql_exclude_directive_enabled", true)
        features.put("verified_phone_label_enabled", false)
        features.put("responsive_web_home_pinned_timelines_enabled", true)
        features.put("creator_subscriptions_tweet_preview_api_enabled", true)
        features.put("responsive_web_graphql_timeline_navigation_enabled", true)
        features.put("responsive_web_graphql_skip_user_profile_image_extensions_enabled", false)
        features.put("c9s_tweet_anatomy_moderator_badge_enabled", true)
        features.put("tweetypie_unmention_optimization_enabled", true)
        features.put("responsive_web_edit_tweet_api_enabled", true)
        features.put("graphql_is_translatable_rweb_tweet_is_translatable_enabled", true)
        features.put("view_counts_everywhere_api_enabled", true)
        features.put("longform_notetweets_consumption_enabled", true)
        features.put("responsive_web_twitter_article_tweet_consumption_enabled", false)
        features.put("tweet_awards_web_tipping_enabled", false)
        features.put("freedom_of_speech_not_reach_fetch_enabled", true)
        features.put("standardized_nudges_misinfo", true)
        features.put(
            "tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled",
            true
        )
        features.put("longform_notetweets_rich_text_read_enabled", true)
        features.put("longform_notetweets_inline_media_enabled", true)
        features.put("responsive_web_media_download_video_enabled", false)
        features.put("responsive_web_enhance_cards_enabled", false)
        // apply runs after the response has been built, so nextQuery and tweets are already filled
        // in when the block reads them.
        return GraphqlTweetsResponse(
            rawQuery(
                "https://x.com/i/api/graphql/lZ0GCEojmtQfiUQa5oJSEw/SearchTimeline", mapOf(
                    "variables" to variables.toString(),
                    "features" to features.toString(),
                )
            ), true, true
        ).apply {
            // carry the original query over to the follow-up page
            nextQuery?.also { nextQuery ->
                nextQuery.query = fixedQuery.query
                // The follow-up query keeps the caller's page size, so later pages ask for the
                // same count as this one.
                nextQuery.count = fixedQuery.count
                // maxId is set from the first tweet of this page. If that tweet's id is 500, maxId
                // becomes 500; if the page has no tweets, maxId becomes -1.
                nextQuery.maxId = tweets.firstOrNull()?.id ?: -1
            }
        }
    }
}
