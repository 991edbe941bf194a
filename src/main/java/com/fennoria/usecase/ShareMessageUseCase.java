/*
 * Shares a direct message through the Android send chooser as plain text, prefixed with one
 * party's screen name and display name.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.domain.PaneType;
import com.fennoria.ui.fragments.TimelineFragment;

import twitter4a.DirectMessage;
import twitter4a.User;

public class ShareMessageUseCase {
    private final TimelineFragment timelineFragment;

    public ShareMessageUseCase(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public void shareMessage(final DirectMessage target) {
        // DM タブでは Sender、それ以外では Recipient を共有対象のユーザーとする
        User dmUser;
        if (timelineFragment.mPaneInfo.type == PaneType.DM) {
            dmUser = target.getSender();
        } else {
            dmUser = target.getRecipient();
        }

        // Gives for example "alice(Alice)", a newline, then the message text; no @ is added in
        // front of the screen name.
        String shareText = dmUser.getScreenName() + "(" + dmUser.getName() + ")";
        shareText += "\n";
        shareText += target.getText();

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        timelineFragment.startActivity(intent);
    }
}
