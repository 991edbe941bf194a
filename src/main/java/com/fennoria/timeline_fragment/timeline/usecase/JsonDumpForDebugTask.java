/*
 * Fetches the raw JSON of one tweet, user profile or direct message for debugging, trying the
 * local raw-data store first and then the Twitter API. The background step returns the JSON string
 * or null. The UI step pretty-prints it into an app-private file, then either sends a debug mail
 * or opens that file in an external viewer. Target id, type and mail choice are fixed at
 * construction, so one task instance serves one dump.
 */
package com.fennoria.timeline_fragment.timeline.usecase;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fennoria.core.FennoRiaInterface;
import com.fennoria.core.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.db_api.RawDataRepository;
import com.fennoria.main_usecase_api.MainUseCaseProvider;
import com.fennoria.timeline_fragment.MyFragmentImpl;

import jp.quasatro.util.IOUtil;
import jp.quasatro.util.MyLog;

import org.json.JSONObject;

import twitter4j.DirectMessage;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public final class JsonDumpForDebugTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, String, MyFragmentImpl> {

    /**
     * Id of the tweet, user or DM to dump; which of these it is depends on mType.
     */
    public final long mTargetId;
    public final Type mType;
    /**
     * When true, the dump is written and a debug log mail is sent instead of launching a viewer,
     * with mMailMessage as the accompanying text.
     */
    public final boolean mSendDebugMail;
    public final String mMailMessage;
    public final RawDataRepository rawDataRepository;

    public enum Type {
        Tweet,
        Profile,
        DM_EVENT,
    }

    public JsonDumpForDebugTask(
        MyFragmentImpl fragment,
        long targetId,
        Type type,
        boolean sendDebugMail,
        String mailMessage,
        RawDataRepository rawDataRepository
    ) {
        super(fragment);
        mTargetId = targetId;
        mType = type;
        mSendDebugMail = sendDebugMail;
        mMailMessage = mailMessage;
        this.rawDataRepository = rawDataRepository;
    }

    @Override
    public String doInBackgroundWithInstanceFragment(
            Twitter twitter,
            MyFragmentImpl f,
            String... params
    ) throws TwitterException {
        MyLog.i("json data not found[" + mTargetId + "], try to reload...");

        // DBから取得する
        String json = null;
        // Only DM events and tweets are looked up in the store, and profiles go straight to the
        // API. Arrow cases do not fall through, so a store miss leaves json null and carries on
        // below.
        switch (mType) {
            case DM_EVENT -> {
                json = rawDataRepository.loadDMEventJson(mTargetId);
                if (json != null) {
                    MyLog.ii("load from DB[" + mTargetId + "]");
                    return json;
                }
            }
            case Tweet -> {
                json = rawDataRepository.loadStatusJson(mTargetId);
                if (json != null) {
                    MyLog.ii("load from DB[" + mTargetId + "]");
                    return json;
                }
            }
            default -> {}
        }

        // DBに見つからなかった場合はAPIから取得する
        MyLog.ii("load via API[" + mTargetId + "][" + mType + "]");
        // Each API branch overwrites json, so a store miss is fully replaced. A TwitterException
        // from any of these calls propagates to the base task rather than producing a null result.
        switch (mType) {
            case Tweet -> {
                Status status = twitter.showStatus(mTargetId);
                json = TwitterObjectFactory.getRawJSON(status);
            }
            case Profile -> {
                User user = twitter.showUser(mTargetId);
                json = TwitterObjectFactory.getRawJSON(user);
            }
            case DM_EVENT -> {
                DirectMessage directMessage = twitter.showDirectMessage(mTargetId);
                json = TwitterObjectFactory.getRawJSON(directMessage);
            }
            default -> {
                return null;
            }
        }
        return json;
    }

    @Override
    public void onPostExecuteWithContextFragment(String jsonString, Context context, MyFragmentImpl f) {
        // Null means neither the store nor the API produced JSON, and the user only sees the id in
        // a toast.
        if (jsonString == null) {
            String msg = "json data not found[" + mTargetId + "]";
            MyLog.w(msg);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            String outputFileName = "output.json";
            // JSONObject parsing plus toString(2) re-indents with two spaces. Text that is not a
            // JSON object throws here and is only logged by the last handler. The file name is
            // constant, so each dump replaces the previous file.
            String outputFilePath = IOUtil.dumpFileToInternalStorageAppFilesDirectory(outputFileName, new JSONObject(jsonString).toString(2), context);
            // In mail mode the written path is not used here. A missing activity or use-case
            // provider ends the step silently.
            if (mSendDebugMail) {
                FennoRiaInterface fennoRiaActivity = f.getFennoRiaActivity();
                if (fennoRiaActivity == null) return;
                MainUseCaseProvider mainUseCaseProvider = fennoRiaActivity.getMainUseCaseProvider();
                if (mainUseCaseProvider == null) return;
                mainUseCaseProvider.sendDebugLog(context, "json dump", mMailMessage);
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);

                // show json via external viewer
                if (outputFilePath != null) {
                    // The file lives in internal storage, so it is exposed through a FileProvider
                    // URI plus a read grant for the receiving app.
                    Uri uri = TPCoreUtil.INSTANCE.getUriForFileProvider(context, outputFilePath);
                    MyLog.dd("url[" + uri + "]");
                    intent.setDataAndType(uri, "text/plain");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    f.startActivity(intent);
                }
            }
        } catch (ActivityNotFoundException e) {
            // Only a missing viewer app is reported to the user; every other failure is just
            // logged.
            MyLog.e(e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            MyLog.e(e);
        }
    }
}
