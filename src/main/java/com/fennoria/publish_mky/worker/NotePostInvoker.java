/*
 * Captures every argument of a note post when constructed, then replays them in the same
 * positional order to the static NotePostWorker.buildDraftLogMessage once invoke() runs. This lets
 * a caller defer that call behind the Invokable interface and get its result back as a plain
 * Object.
 */
package com.fennoria.publish_mky.worker;

import com.fennoria.domain.ScreenNameWIN;
import com.fennoria.domain_fediverse.MkyVisibilityType;

import function.Invokable;

import java.util.ArrayList;

// Holds the post arguments and hands them to NotePostWorker.buildDraftLogMessage when invoked.
public final class NotePostInvoker implements Invokable {
    public final String text;
    public final String replyToId;
    public final ScreenNameWIN account;
    public final String quotedUrl;
    /**
     * Raw list whose reference is stored as given, so changes the caller later makes to that same
     * list are seen when invoke() runs.
     */
    public final ArrayList mediaPaths;
    public final String contentWarning;
    public final String hashtags;
    public final MkyVisibilityType visibility;
    public final boolean sensitive;
    public final String idempotencyKey;
    public final boolean notifyOnFinish;
    public final NotePostWorker worker;

    public NotePostInvoker(NotePostWorker worker, String text, String replyToId, ScreenNameWIN account, String quotedUrl, ArrayList mediaPaths, String contentWarning, String hashtags, MkyVisibilityType visibility, boolean sensitive, String idempotencyKey, boolean notifyOnFinish) {
        this.worker = worker;
        this.text = text;
        this.replyToId = replyToId;
        this.account = account;
        this.quotedUrl = quotedUrl;
        this.mediaPaths = mediaPaths;
        this.contentWarning = contentWarning;
        this.hashtags = hashtags;
        this.visibility = visibility;
        this.sensitive = sensitive;
        this.idempotencyKey = idempotencyKey;
        this.notifyOnFinish = notifyOnFinish;
    }

    @Override
    public final Object invoke() {
        // The worker goes in explicitly as the first argument because the target method is static;
        // its return value is passed back unchanged.
        return NotePostWorker.buildDraftLogMessage(this.worker, this.text, this.replyToId, this.account, this.quotedUrl, this.mediaPaths, this.contentWarning, this.hashtags, this.visibility, this.sensitive, this.idempotencyKey, this.notifyOnFinish);
    }
}
