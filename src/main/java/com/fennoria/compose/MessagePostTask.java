/*
 * Sends a Twitter direct message on a background thread, optionally with one attached image or
 * video, while a horizontal progress dialog tracks the work. The caller builds the task with the
 * recipient and text, may attach media through setUploadMediaFile, then runs it. onPreExecute
 * opens the dialog; doInBackgroundWithInstance resolves the recipient, shrinks and uploads any
 * media and sends; onPostExecuteWithContext closes the dialog and reports the outcome. Progress
 * always travels as a (value, max) pair that onProgressUpdate copies into the dialog, and a null
 * result stands for a send that was given up without an exception.
 */
package com.fennoria.compose;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.fennoria.core.util.MyTwitterAsyncTaskWithInstance;
import com.fennoria.publish_common.model.AttachedMedia;
import com.fennoria.publish_common.util.ComposeImageShrinker;
import com.fennoria.publish_tw.worker.TwPostUtil;
import com.fennoria.shared_core.TPConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

import jp.quasatro.util.DialogUtil;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.MyLogger;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import twitter4j.DirectMessage;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UploadedMedia;
import twitter4j.User;

/**
 * Progress is published as Integer pairs, and the result is the sent DirectMessage or null when
 * the send is abandoned.
 */
public final class MessagePostTask extends MyTwitterAsyncTaskWithInstance<String, Integer, DirectMessage> {
    /**
     * Held weakly so the task does not keep a closed activity alive; each use re-reads it, and the
     * background step gives up with null if it is gone.
     */
    private final WeakReference<MessageComposeActivity> mMessageComposeActivityRef;
    /**
     * -1 means the id is unknown and must be looked up from mRecipientScreenName before sending.
     */
    private final long mRecipientId;
    private final String mRecipientScreenName;
    private final String mBodyText;
    /**
     * Null means a text-only message; it is not final because setUploadMediaFile sets it after
     * construction.
     */
    private AttachedMedia mUploadMediaFile;

    public MessagePostTask(MessageComposeActivity activity, long recipientId, String recipientScreenName, String bodyText) {
        super(activity, activity.getMAccountId());
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(recipientScreenName, "mRecipientScreenName");
        Intrinsics.checkNotNullParameter(bodyText, "mBodyText");
        mRecipientId = recipientId;
        mRecipientScreenName = recipientScreenName;
        mBodyText = bodyText;

        mMessageComposeActivityRef = new WeakReference<>(activity);
    }

    /**
     * Puts the media id into mediaIds[0], reports 70 of 100 and returns 100, so the closing
     * publishProgress(100, 100) fills the bar; an image therefore shows 30, 70, then 100. A failed
     * upload throws TwitterException out of the background step.
     */
    private int uploadImage(File file, Twitter twitter, long[] mediaIds) throws TwitterException {
        MyLog.dd("uploading...[" + file.getAbsolutePath() + "]");
        UploadedMedia uploadedMedia = twitter.uploadMedia(file);
        MyLog.dd("uploaded[" + uploadedMedia.getMediaId() + "]");
        mediaIds[0] = uploadedMedia.getMediaId();
        publishProgress(70, 100);
        return 100;
    }

    /**
     * The upload is delegated to TwPostUtil, and each (uploaded, total) callback is relayed to the
     * dialog; the returned pair's first value becomes the final progress figure and its second the
     * media id.
     */
    private int uploadVideo(File file, Twitter twitter, long[] mediaIds, MyLogger logger) {
        Pair<Integer, Long> result = TwPostUtil.INSTANCE.uploadVideo(file, false, twitter, logger, new Function2<Integer, Integer, Unit>() {
            @Override
            public Unit invoke(Integer uploaded, Integer total) {
                invoke(uploaded.intValue(), total.intValue());
                return Unit.INSTANCE;
            }

            public final void invoke(int uploaded, int total) {
                publishProgress(uploaded, total);
            }
        });
        mediaIds[0] = result.getSecond();
        return result.getFirst();
    }

    @Override
    public DirectMessage doInBackgroundWithInstance(Twitter twitter, String... params) throws TwitterException {
        MessageComposeActivity activity = mMessageComposeActivityRef.get();

        // If the activity has been collected, nothing is sent, and the null result leads to the
        // error toast.
        if (activity == null) {
            return null;
        }

        MyLog.ii("recipientId[" + mRecipientId + "], screenName[" + mRecipientScreenName + "]");
        long recipientId = mRecipientId;
        // In the sentinel case, one extra showUser request turns the screen name into an id; a
        // failed lookup throws.
        if (recipientId == -1) {
            // 送信先が不明
            MyLog.dd("送信先が不明なのでここで解決する");
            User user = twitter.showUser(mRecipientScreenName);
            recipientId = user.getId();
            MyLog.dd("resolved recipientId[" + recipientId + "]");
        }

        if (mUploadMediaFile != null) {
            // アップロードのあるパターン
            File file = mUploadMediaFile.toFile();
            // A missing attachment aborts the send with null rather than sending the text alone.
            if (!file.exists()) {
                MyLog.e("Twitterに投稿するファイルが見つかりませんでした");
                return null;
            }

            if (!mUploadMediaFile.isVideo()) {
                TPConfig config = new TPConfig(activity.getLogger());
                int maxLength = config.getUploadImageSize();
                int uploadImageQuality = config.getUploadImageQuality();

                // 添付ファイルが画像の場合のみ圧縮
                MyLog.dd("resizing...");

                ComposeImageShrinker composeImageShrinker = new ComposeImageShrinker(activity.getLogger());
                String absolutePath = file.getAbsolutePath();
                Intrinsics.checkNotNullExpressionValue(absolutePath, "file.absolutePath");
                // The fifth argument is 512 * 6 * 1024 = 3,145,728. A false return is only logged,
                // and the file is still uploaded as it is.
                if (!composeImageShrinker.overwriteShrunkImageIfJpegImage(activity, absolutePath, maxLength, uploadImageQuality, 512 * 6 * 1024, false)) {
                    MyLog.ee("cannot resize[" + file.getAbsolutePath() + "]");
                    // 続行
                }

                // Resizing counts as the first 30 of 100 progress steps.
                int progress = 30;
                publishProgress(progress, 100);
            }

            // A one-element array works as an out-parameter, so each upload helper can return its
            // progress figure and still hand back the media id.
            long[] mediaIds = new long[1];
            int progress = mUploadMediaFile.isVideo() ? uploadVideo(file, twitter, mediaIds, activity.getLogger()) : uploadImage(file, twitter, mediaIds);

            MyLog.dd("with media id[" + mediaIds[0] + "]");
            DirectMessage message = twitter.sendDirectMessage(recipientId, mBodyText, mediaIds[0]);
            // Value equals max here, for example 100/100 after an image upload.
            publishProgress(progress, progress);
            return message;

        } else {
            // A text-only send publishes no progress, so the dialog keeps its initial state until
            // it is closed.
            return twitter.sendDirectMessage(recipientId, mBodyText);
        }
    }

    @Override
    public void onPostExecuteWithContext(DirectMessage result, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        myCloseProgressDialog();

        // Null covers both a collected activity and a missing attachment.
        if (result == null) {
            showCommonTwitterErrorMessageToast();
        } else {
            MessageComposeActivity activity = mMessageComposeActivityRef.get();
            if (activity != null) {
                Toast.makeText(activity, R.string.write_view_sent_dm, Toast.LENGTH_SHORT).show();
                // RESULT_OK with an empty Intent tells the caller the message went out, and then
                // the compose screen closes.
                activity.setResult(Activity.RESULT_OK, new Intent());
                activity.finish();
            }
        }
        super.onPostExecute(result);
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        DialogUtil dialogUtil = DialogUtil.INSTANCE;
        MessageComposeActivity messageComposeActivity = mMessageComposeActivityRef.get();
        // The dialog starts with a maximum of 100, matching the image path's scale; a video upload
        // may replace the max through later updates.
        setMDialog(dialogUtil.showHorizontalProgressDialog(messageComposeActivity, "Sending...", 100));
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        Intrinsics.checkNotNullParameter(values, "values");
        super.onProgressUpdate(Arrays.copyOf(values, values.length));
        // Each update must carry at least two values, the value at index 0 and the max at index 1;
        // a single-value publish would fail with an index error.
        Integer boxedValue = values[0];
        Intrinsics.checkNotNull(boxedValue);
        int value = boxedValue.intValue();
        Integer boxedMax = values[1];
        Intrinsics.checkNotNull(boxedMax);
        int max = boxedMax.intValue();

        MyLog.dd("progress " + value + "/" + max);

        ProgressDialog dialogForProgress = getMDialog();
        if (dialogForProgress != null) {
            dialogForProgress.setProgress(value);
        }
        ProgressDialog dialogForMax = getMDialog();
        if (dialogForMax != null) {
            dialogForMax.setMax(max);
        }
    }

    /**
     * Returns this for chaining. It only takes effect when called before the task runs, because
     * the background step reads the field.
     */
    public final MessagePostTask setUploadMediaFile(AttachedMedia attachedMedia) {
        Intrinsics.checkNotNullParameter(attachedMedia, "attachedMedia");
        mUploadMediaFile = attachedMedia;
        return this;
    }
}
