/*
 * Obtains the raw JSON of a tweet, a user profile or a direct-message event, identified by
 * mTargetId and mType, and passes it to JsonDumpUtil.doDump with the mail flag and message. For
 * tweets and DM events it first tries the raw-data repository and calls the Twitter API only when
 * nothing is stored. Profiles have no stored lookup here, so they always go to the API. The
 * background step runs with the Twitter client and fragment supplied by the base class, and the
 * post-execute step hands the string to the dump utility on the fragment's context.
 */
package com.fennoria.timeline_fragment_impl.timeline.usecase;

import android.content.Context;

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.timeline_fragment_impl.PagerFragmentImpl;

import jp.quasatro.util.MyLogger;

import k.c0.d.k_2;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public final class JsonDumpForDebugTask
extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, String, PagerFragmentImpl> {
    private final RawDataRepository rawDataRepository;
    private final long mTargetId;
    /**
     * Chooses which entity mTargetId refers to and therefore which repository lookup and API call
     * are used.
     */
    private final Type mType;
    private final boolean mSendDebugMail;
    private final String mMailMessage;
    private final MyLogger logger;

    public JsonDumpForDebugTask(PagerFragmentImpl fragment, long targetId, Type type, boolean sendDebugMail,
                                String mailMessage,
                                RawDataRepository rawDataRepository) {
        super(fragment);
        k_2.e(fragment, "fragment");
        k_2.e(type, "mType");
        k_2.e(mailMessage, "mMailMessage");
        k_2.e(rawDataRepository, "rawDataRepository");

        this.mTargetId = targetId;
        this.mType = type;
        this.mSendDebugMail = sendDebugMail;
        this.mMailMessage = mailMessage;
        this.rawDataRepository = rawDataRepository;
        this.logger = fragment.getLogger();
    }

    @Override
    public String doInBackgroundWithInstanceFragment(final Twitter twitter, PagerFragmentImpl f, String... params)
            throws TwitterException {
        k_2.e(twitter, "twitter");
        k_2.e(f, "f");
        k_2.e(params, "params");

        logger.i("json data not found[" + mTargetId + "], try to reload...");

        // Profile has no case in this switch, so a Profile request skips the database and goes
        // straight to the API below; a null from either lookup also falls through to the API.
        switch (mType) {
            case Tweet:
                String tweetJson = rawDataRepository.loadStatusJson(mTargetId);
                if (tweetJson != null) {
                    logger.ii("load from DB[" + mTargetId + "]");
                    return tweetJson;
                }
                break;
            case DM_EVENT:
                String directMessageJson = rawDataRepository.loadDMEventJson(mTargetId);
                if (directMessageJson != null) {
                    logger.ii("load from DB[" + mTargetId + "]");
                    return directMessageJson;
                }
                break;
        }

        // 未取得の場合は GET する （レートリミットを消費する！）
        logger.ii("load via API[" + mTargetId + "][" + mType + "]");
        // Each case here spends API rate limit, and any TwitterException leaves this method
        // instead of being caught. For example, Tweet with no stored JSON calls showStatus and
        // returns that status's raw JSON.
        switch (mType) {
            case Tweet:
                Status status = twitter.showStatus(mTargetId);
                return TwitterObjectFactory.getRawJSON(status);
            case Profile:
                User user = twitter.showUser(mTargetId);
                return TwitterObjectFactory.getRawJSON(user);
            case DM_EVENT:
                DirectMessage dm = twitter.showDirectMessage(mTargetId);
                return TwitterObjectFactory.getRawJSON(dm);
        }

        // With the three current Type constants every case above returns, so this line is reached
        // only by a constant added without a matching case.
        return null;
    }

    @Override
    public void onPostExecuteWithContextFragment(String rawJsonString, Context contextNonNull,
                                                 PagerFragmentImpl f) {
        k_2.e(contextNonNull, "context");
        k_2.e(f, "f");

        // mTargetId, mSendDebugMail and mMailMessage come from the constructor, so the dump
        // reflects the request as it was made, not any later fragment state.
        JsonDumpUtil.INSTANCE.doDump(rawJsonString, contextNonNull, f, mTargetId, mSendDebugMail, mMailMessage);
    }

    /**
     * Kind of object to dump; the constant names are printed in the API log line as they stand.
     */
    public enum Type {
        Tweet, Profile, DM_EVENT,
    }
}
