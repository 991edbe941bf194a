/*
 * Launches a twicca tweet plugin chosen by the caller. The plugin activity is targeted explicitly
 * from the given ResolveInfo, and the tweet and author details are packed as intent extras. The
 * status is put into DBCache.sStatusCache under its id before the launch.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.db_api.DBCache;
import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import kotlin.jvm.internal.Intrinsics;

import twitter4j.Status;
import twitter4j.User;

public final class TwiccaTweetPluginUseCase {

    public final TimelineFragment f;

    public TwiccaTweetPluginUseCase(TimelineFragment f) {
        this.f = f;
    }

    /**
     * A null ri throws. If user or status is null, nothing is cached or launched.
     */
    public final void showTwiccaPlugin(ResolveInfo ri, User user, Status status) {
        Intrinsics.checkParameterIsNotNull(ri, "ri");
        if (user != null && status != null) {
            DBCache.sStatusCache.put(status.getId(), status);

            Intent share = new Intent("jp.r246.twicca.ACTION_SHOW_TWEET");
            share.setComponent(new ComponentName(
                    ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name));
            share.putExtra(Intent.EXTRA_TEXT, status.getText());
            // The ids and created_at are sent as decimal strings, with created_at in epoch
            // milliseconds. in_reply_to_status_id goes as a raw long extra instead.
            share.putExtra("id", String.valueOf(status.getId()));
            share.putExtra("created_at", String.valueOf(status.getCreatedAt().getTime()));
            share.putExtra("source", TPCoreUtil.INSTANCE.getSourceName(status.getSource()));
            share.putExtra("in_reply_to_status_id", status.getInReplyToStatusId());
            share.putExtra("user_screen_name", user.getScreenName());
            share.putExtra("user_name", user.getName());
            share.putExtra("user_id", String.valueOf(user.getId()));
            share.putExtra("user_profile_image_url", user.getProfileImageURLHttps());
            share.putExtra("user_profile_image_url_mini", user.getMiniProfileImageURLHttps());
            // The normal and default profile image extras carry the same getProfileImageURLHttps
            // value.
            share.putExtra("user_profile_image_url_normal", user.getProfileImageURLHttps());
            share.putExtra("user_profile_image_url_bigger", user.getBiggerProfileImageURLHttps());

            // This is a plain start, not for result, with no catch around it.
            f.startActivity(share);
        }
    }
}
