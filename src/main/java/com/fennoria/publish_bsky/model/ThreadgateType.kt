package com.fennoria.publish_bsky.model

import com.atermenji.android.iconicdroid.icon.EntypoIcon
import com.atermenji.android.iconicdroid.icon.Icon
import com.fennoria.public_resource.R

/**
 * Who may reply to a new Bluesky post. value is what the compose screen hands the post worker
 * (THREADGATE_TYPE); itemTextStringId names the choice in the menu and the preview (List's takes the
 * list name), shortTextStringId is the compose screen's button text.
 */
enum class ThreadgateType(
    val value: String,
    val iconId: Icon,
    val itemTextStringId: Int,
    val shortTextStringId: Int,
) {
    Everybody("everybody", EntypoIcon.GLOBE, R.string.threadgate_everybody, R.string.threadgate_everybody_can_reply),
    Nobody("nobody", EntypoIcon.BLOCK, R.string.threadgate_nobody, R.string.threadgate_nobody_can_reply),
    Mention("mention", EntypoIcon.USER, R.string.threadgate_mentioned_users, R.string.threadgate_some_people_can_reply),
    Following("following", EntypoIcon.USERS, R.string.threadgate_following_users, R.string.threadgate_some_people_can_reply),
    List("list", EntypoIcon.LIST, R.string.threadgate_list_members, R.string.threadgate_some_people_can_reply),
    ;

    companion object {
        /** Null for a value no type has. */
        fun fromValue(value: String): ThreadgateType? = entries.firstOrNull { it.value == value }
    }
}
