/*
 * Shares a direct message as plain text through the system send chooser: the screen name with the
 * display name in parentheses, then a newline and the message text, for example "abc(Abc)\nhello".
 */
package com.fennoria.timeline_fragment.message.usecase;

import android.content.Intent;

import com.fennoria.timeline_fragment.timeline.TimelineFragment;

import twitter4j.DirectMessage;
import twitter4j.User;

public final class ShareMessageUseCase {
    public final TimelineFragment f;

    public ShareMessageUseCase(TimelineFragment f) {
        this.f = f;
    }

    public final void shareMessage(DirectMessage dm, User user) {
        String userInfo = user.getScreenName() + "(" + user.getName() + ")";
        String textToSend = userInfo + "\n" + dm.getText();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, textToSend);
        // Started through the fragment, which must be attached to an activity for startActivity to
        // succeed.
        f.startActivity(intent);
    }
}
