/*
 * Walks a GraphQL timeline response and adds its tweets to a list the caller supplies. parseTweets
 * finds the timeline node and runs each instruction. Entries go through parseContent, which sends
 * single items and each item of a module to parseTweetItemContent, and sends cursors to
 * parseTimelineTimelineCursor. A Bottom cursor is stored in _nextQuery, which is never reset, so a
 * fresh instance per response keeps one response's cursor from leaking into the next. Suggested
 * users, non-positive ids and tweets by blocked authors are dropped, while a tweet that fails to
 * parse aborts the whole call.
 */
package twitter4j

import com.fennoria.core_tw.util.headingText
import jp.quasatro.util.MyLog
import jp.quasatro.util.TkConfig

internal class GraphqlTweetsParser {

    // 「さらに表示」のQuery
    private var _nextQuery: Query? = null
    /**
     * Null until a Bottom cursor is seen. When several appear, the last one wins.
     */
    val nextQuery: Query?
        get() = _nextQuery

    /**
     * Keys are checked in this fixed order. Search, list, user and bookmark responses nest down to
     * a timeline object, while home and conversation responses do not. Unknown keys throw
     * IllegalStateException listing the keys, which is not caught here. A missing intermediate
     * object logs the whole root and rethrows the JSONException.
     */
    private fun getTimelineNode(root: JSONObject): JSONObject {
        try {
            val data = root.getJSONObject("data")
            return when {
                data.has("search_by_raw_query") -> {
                    data.getJSONObject("search_by_raw_query")
                        .getJSONObject("search_timeline")
                        .getJSONObject("timeline")
                }
                data.has("list") -> {
                    data.getJSONObject("list")
                        .getJSONObject("tweets_timeline")
                        .getJSONObject("timeline")
                }
                data.has("home") -> {
                    data.getJSONObject("home")
                        .getJSONObject("home_timeline_urt")
                }
                data.has("user") -> {
                    data.getJSONObject("user")
                        .getJSONObject("result")
                        .getJSONObject("timeline_v2")
                        .getJSONObject("timeline")
                }
                data.has("bookmark_timeline_v2") -> {
                    data.getJSONObject("bookmark_timeline_v2")
                        .getJSONObject("timeline")
                }
                data.has("threaded_conversation_with_injections_v2") -> {
                    data.getJSONObject("threaded_conversation_with_injections_v2")
                }
                else -> {
                    error("invalid data: [${data.keySet().joinToString { it }}]")
                }
            }
        } catch (e: JSONException) {
            MyLog.ww("invalid root")
            MyLog.ee(e)
            MyLog.splitDump("invalid root: ${root.toString(3)}", 1000, MyLog::ww)
            throw e
        }
    }

    /**
     * Dispatches on __typename. Each item's itemContent is passed on, so tweets are appended in
     * response order.
     */
    private fun parseContent(
        content: JSONObject,
        tweets: MutableList<Status>,
        registerJson: Boolean
    ) {
        when (val typename = content.getString("__typename")) {
            "TimelineTimelineItem" -> {
                MyLog.dd("TimelineTimelineItem:")
                parseTweetItemContent(content.getJSONObject("itemContent"), tweets, registerJson)
            }
            "TimelineTimelineModule" -> {
                // A JSONException anywhere in the module is only logged. Items already added stay
                // in the list, and parsing continues with the next entry.
                try {
                    val items = content.getJSONArray("items")
                    MyLog.dd("TimelineTimelineModule: ${items.length()}")
                    for (i in 0 until items.length()) {
                        parseTweetItemContent(
                            items.getJSONObject(i).getJSONObject("item").getJSONObject("itemContent"),
                            tweets,
                            registerJson
                        )
                    }
                } catch (e: JSONException) {
                    MyLog.ww("invalid TimelineTimelineModule content: ${content.toString(3)}")
                }
            }
            "TimelineTimelineCursor" -> {
                parseTimelineTimelineCursor(content)
            }
            else -> {
                MyLog.ww("invalid content: ${content.toString(3)}")
            }
        }
    }

    /**
     * Only cursorType Bottom is kept. Its value becomes the cursor of a new Query that replaces
     * any earlier one, and other cursor types are ignored. A Bottom cursor without a value throws
     * JSONException.
     */
    private fun parseTimelineTimelineCursor(content: JSONObject) {
        MyLog.dd("TimelineTimelineCursor: ${content.toString(3)}")
        val cursorType = content.optString("cursorType")
        if (cursorType == "Bottom") {
            val cursor = content.getString("value")
            val query = Query()
            query.setCursor(cursor)
            this._nextQuery = query
        }
    }

    /**
     * Cursor items found here, including those inside modules, also update _nextQuery. Only real
     * tweets reach the list.
     */
    private fun parseTweetItemContent(itemContent: JSONObject, tweets: MutableList<Status>, registerJson: Boolean) {
        val itemType = itemContent.getString("itemType")
        when (itemType) {
            "TimelineUser" -> {
                // おすすめユーザー
                MyLog.splitDump(
                    "おすすめユーザーはskipする: ${itemContent.toString(3)}",
                    1000,
                    MyLog::ww
                )
                return
            }

            "TimelineTimelineCursor" ->  {
                // { "itemType" : "TimelineTimelineCursor", "cursorType" : "Bottom", ...}
                parseTimelineTimelineCursor(itemContent)
                return
            }
        }

        MyLog.dd(" itemType[$itemType]")

        // ツイート
        val status = try {
            // A TwitterException is logged with the item's typename and full JSON, then rethrown,
            // which stops the rest of the response from being parsed.
            StatusGraphqlImpl.parse(itemContent)
        } catch (e: TwitterException) {
            MyLog.ee(e)
            MyLog.ww("invalid itemContent: ${itemContent.getString("__typename")}")
            MyLog.splitDump("invalid itemContent: ${itemContent.toString(3)}", 1000, MyLog::ww)
            throw e
        }

        val id = status.id
        // An item whose parsed id is zero or negative is skipped.
        if (id <= 0L) {
            MyLog.ww("invalid id: $id")
            return
        }

        // ブロックユーザーチェック
        //
        // 自ユーザーがブロックしている場合
        //   user = ブロックユーザー --- ここだけチェック
        //   retweetedUser = 自ユーザー
        // 他ユーザーがブロックしている場合
        //   user = 自ユーザー
        //   retweetedUser = ブロックユーザー --- ここも一応チェック
        //
        val user = status.user as? UserGraphqlImpl
        val retweetedUser = status.retweetedStatus as? StatusGraphqlImpl
        val retweetedUserInfo = retweetedUser?.user as? UserGraphqlImpl
        // Only an explicit true drops the tweet. A null user, a null retweet or a null blocking
        // flag lets it through.
        if (user?.blocking == true || retweetedUserInfo?.blocking == true) {
            // ブロックユーザー
            MyLog.ww(
                "blocked user: @${user?.screenName}(${user?.blocking}) " +
                        "or @${retweetedUserInfo?.screenName}(${retweetedUserInfo?.blocking})"
            )
            return
        }

        if (TkConfig.debugMode) {
            MyLog.dd("post[${id}], ${status.headingText()}")
        }
        tweets.add(status)
        // The JSON registered is this item's itemContent alone, not the whole response.
        if (registerJson) {
            TwitterObjectFactory.registerJSONObject(status, itemContent.toString())
        }
    }

    /**
     * Instructions run in array order. TimelineAddEntries handles every entry, and
     * TimelineReplaceEntry handles a single entry, both through parseContent. Other instruction
     * types are logged and skipped. A missing data, instructions or type field throws
     * JSONException.
     */
    @Suppress("ConvertToStringTemplate")
    fun parseTweets(
        json: String,
        tweets: MutableList<Status>,
        registerJson: Boolean
    ) {
        // data: { ... }
        val root = JSONObject(json)
        val timeline = getTimelineNode(root)
        val instructions = timeline.getJSONArray("instructions")
        for (index in 0 until instructions.length()) {
            val instruction = instructions.getJSONObject(index)
            val type = instruction.getString("type")
            when (type) {
                "TimelineAddEntries" -> {
                    // entries配下にツイート情報がある
                    val entries = instruction.getJSONArray("entries")
                    if (entries != null) {
                        for (i in 0 until entries.length()) {
                            val entry = entries.getJSONObject(i)
                            MyLog.dd("TimelineAddEntries.entries[$i]: entryId[${entry.optString("entryId")}]")
                            val content = entry.getJSONObject("content")
                            parseContent(content, tweets, registerJson)
                        }
                    }
                }

                "TimelineReplaceEntry" -> {
                    // entry配下にツイート情報がある
                    val content = instruction.getJSONObject("entry").getJSONObject("content")
                    parseContent(content, tweets, registerJson)
                }

                else -> {
                    MyLog.ww("invalid type: $type")
                }
            }
        }
    }
}
