/*
 * Shares a direct message as plain text through the Android send intent, putting the sender's
 * screen name and display name before the text.
 */
package com.fennoria.timeline_fragment_impl.message.usecase;

import android.content.Intent;

import com.fennoria.timeline_fragment_impl.timeline.TimelineFragment;

import k.v.d.j_2;

import twitter4j.DirectMessage;
import twitter4j.User;

public final class ShareMessageUseCase {
    public final TimelineFragment f;

    public ShareMessageUseCase(TimelineFragment f) {
        j_2.b(f, "f");
        this.f = f;
    }

    public final void shareMessage(DirectMessage dm, User user) {
        j_2.b(dm, "dm");
        j_2.b(user, "user");
        // E.g. screen name abc, name Abc and text hi give the text abc(Abc), a newline, then hi.
        String userLabel = user.getScreenName() + "(" + user.getName() + ")";
        String sb = userLabel + "\n" + dm.getText();
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", sb);
        TimelineFragment f = this.f;
        // Android's startActivity throws ActivityNotFoundException if no app handles this send
        // intent.
        f.startActivity(intent);
    }
}
