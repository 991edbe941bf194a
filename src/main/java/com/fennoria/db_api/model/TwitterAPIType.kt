/*
 * Defines the API categories, each with a fixed label made of a name and a version, plus a
 * Japanese label picked per entry for display.
 */
package com.fennoria.db_api.model

enum class TwitterAPIType (val displayName: String) {
    V1ReadTweets("ReadTweets/v1.1"),
    V1ReadTweet("ReadTweet/v1.1"),
    V1ReadUser("ReadUser/v1.1"),
    V1ReadMaterial("ReadMaterial/v1.1"),
    V1WriteTweet("WriteTweet/v1.1"),
    V1WriteAction("WriteAction/v1.1"),
    V2ReadTweets("ReadTweets/v2"),
    V2ReadUser("ReadUser/v2"),
    V2WriteTweet("WriteTweet/v2"),
    V2WriteAction("WriteAction/v2"),
    GraphQL("GraphQL"),
    ;

    /**
     * Every entry has its own branch, so the starting value is only a default; V1ReadTweet shares
     * the V1ReadTweets label, matching how daily stats merge the two.
     */
    val localizedDisplayName: CharSequence get() {
        var name = "ツイート取得(v1.1)"
        when (this) {
            V1ReadTweets -> name = "ツイート取得(v1.1)"
            V1ReadTweet -> name = "ツイート取得(v1.1)"
            V1ReadUser -> name = "ユーザー取得(v1.1)"
            V1ReadMaterial -> name = "その他の取得(v1.1)"
            V1WriteTweet -> name = "ツイート投稿(v1.1)"
            V1WriteAction -> name = "その他の書込アクション(v1.1)"
            V2ReadTweets -> name = "ツイート取得(v2)"
            V2ReadUser -> name = "ユーザー取得(v2)"
            V2WriteTweet -> name = "ツイート投稿(v2)"
            V2WriteAction -> name = "その他の書込アクション(v2)"
            GraphQL -> name = "GraphQL"
        }
        return name
    }
}
