/*
 * Opens an external plugin activity, resolved by the caller, to show one tweet and its author.
 * Before building the intent it stores the status in the app-wide status cache under its id. It
 * fills the intent with fixed string keys and starts it from the timeline fragment given to the
 * constructor.
 */
package com.fennoria.usecase;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.fennoria.core.AppCache;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;

import twitter4a.Status;
import twitter4a.User;

public class TwiccaTweetPluginUseCase {
    final private TimelineFragment timelineFragment;

    public TwiccaTweetPluginUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    /**
     * The method needs a non-null status and user. Ids and the creation time are sent as decimal
     * strings, and the reply id is sent as a raw long.
     */
    public void showTwiccaPlugin(ResolveInfo resolve, User user, Status status) {
        // キャッシュしておく
        AppCache.sStatusCache.put(status.getId(), status);

        Intent sendIntent = new Intent("jp.r246.twicca.ACTION_SHOW_TWEET");
        ActivityInfo activity = resolve.activityInfo;
        // The component is set explicitly from the resolved activity's package and class, so only
        // that activity receives the intent.
        ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
        sendIntent.setComponent(name);

        sendIntent.putExtra(Intent.EXTRA_TEXT, status.getText());
        sendIntent.putExtra("id", String.valueOf(status.getId()));
        // The creation time is sent as epoch milliseconds, turned into text.
        sendIntent.putExtra("created_at", String.valueOf(status.getCreatedAt().getTime()));
        sendIntent.putExtra("source", TPUtil.getSourceName(status.getSource()));
        sendIntent.putExtra("in_reply_to_status_id", status.getInReplyToStatusId());

        sendIntent.putExtra("user_screen_name", user.getScreenName());
        sendIntent.putExtra("user_name", user.getName());
        sendIntent.putExtra("user_id", String.valueOf(user.getId()));

        sendIntent.putExtra("user_profile_image_url", user.getProfileImageURLHttps());
        sendIntent.putExtra("user_profile_image_url_mini", user.getMiniProfileImageURLHttps());
        sendIntent.putExtra("user_profile_image_url_normal", user.getProfileImageURLHttps());
        sendIntent.putExtra("user_profile_image_url_bigger", user.getBiggerProfileImageURLHttps());

        timelineFragment.startActivity(sendIntent);
    }
}
