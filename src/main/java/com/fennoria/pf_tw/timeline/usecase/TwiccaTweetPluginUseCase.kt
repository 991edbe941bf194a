/*
 * Hands a tweet and its author to one resolved plugin activity through an explicit
 * ACTION_SHOW_TWEET intent. The status is first stored in DBCache, then fields of the status and
 * the user are copied into intent extras, mostly as strings, and the fragment starts the activity.
 */
package com.fennoria.pf_tw.timeline.usecase

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo

import com.fennoria.db_api.DBCache
import com.fennoria.pf_legacy_timeline.timeline.LegacyTimelineFragment
import com.fennoria.shared_core.util.Twitter4JUtil

import twitter4j.Status
import twitter4j.User

class TwiccaTweetPluginUseCase(private val f: LegacyTimelineFragment) {
    fun showTwiccaPlugin(
        ri: ResolveInfo,
        user: User?,
        status: Status?
    ) {
        // Both the user and the status are required; otherwise nothing is sent.
        if (user == null) return
        if (status == null) return
        // Stores the status in the shared cache under its id before the plugin is started.
        DBCache.sStatusCache.put(status.id, status)

        // Tweetビューアーに状態を渡す
        val intent = Intent("jp.r246.twicca.ACTION_SHOW_TWEET")

        ri.activityInfo.run {
            // Explicit component, so only the resolved plugin activity receives the intent.
            intent.component = ComponentName(applicationInfo.packageName, name)
        }

        intent.putExtra(Intent.EXTRA_TEXT, status.text)
        intent.putExtra("id", status.id.toString()) // id
        // Epoch milliseconds from Date.getTime, sent as a decimal string.
        intent.putExtra(
            "created_at",
            status.createdAt.time.toString()
        ) // CreatedAt
        // Sends the name from Twitter4JUtil.getSourceName rather than the raw source field.
        intent.putExtra("source", Twitter4JUtil.getSourceName(status.source))
        // Put as a Long, unlike the other ids, which are strings.
        intent.putExtra("in_reply_to_status_id", status.inReplyToStatusId)
        intent.putExtra("user_screen_name", user.screenName)
        intent.putExtra("user_name", user.name)
        intent.putExtra("user_id", user.id.toString())
        intent.putExtra("user_profile_image_url", user.profileImageURLHttps)
        intent.putExtra(
            "user_profile_image_url_mini",
            user.miniProfileImageURLHttps
        )
        // Reuses profileImageURLHttps, so this extra holds the same value as
        // user_profile_image_url.
        intent.putExtra(
            "user_profile_image_url_normal",
            user.profileImageURLHttps
        )
        intent.putExtra(
            "user_profile_image_url_bigger",
            user.biggerProfileImageURLHttps
        )
        // If no activity matches the explicit component, startActivity throws
        // ActivityNotFoundException.
        f.startActivity(intent)
    }
}
