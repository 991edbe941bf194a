/*
 * Fetches the raw JSON for one tweet, direct message or profile on a background thread, then
 * either sends a debug mail or opens the JSON in another app. For tweets and DMs, the background
 * step first tries RawDataUtil and calls the API only when nothing is stored; profiles always go
 * to the API. The post-execute step re-indents the JSON and writes it through d_2.a under the name
 * output.json. Unless a debug mail was requested, it then uses the returned filename to build a
 * FileProvider URI for an ACTION_VIEW intent.
 */
package com.fennoria.ui.fragments.task;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fennoria.db.RawDataUtil;
import com.fennoria.ui.fragments.MyFragmentImpl;
import com.fennoria.util.DebugUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.a.d_2;
import jp.quasatro.a.h;

import org.json.JSONObject;

import twitter4a.TwitterException;
import twitter4a.TwitterObjectFactory;
import twitter4a.ah;
import twitter4a.at;
import twitter4a.az;
import twitter4a.f;

public class JsonDumpForDebugTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, String, MyFragmentImpl> {
    /**
     * Inputs fixed at construction: the id to look up, which kind of object it is, whether to send
     * a debug mail instead of opening a viewer, and the message for that mail.
     */
    private final long mTargetId;
    private final Type mType;
    private final boolean mSendDebugMail;
    private final String mMailMessage;

    public JsonDumpForDebugTask(MyFragmentImpl fragment, long targetId, Type type, boolean sendDebugMail, String mailMessage) {
        super(fragment);
        this.mTargetId = targetId;
        this.mType = type;
        this.mSendDebugMail = sendDebugMail;
        this.mMailMessage = mailMessage;
    }

    @Override
    protected String doInBackgroundWithInstanceFragment(at twitter, MyFragmentImpl thisFragment, String... params) throws TwitterException {
        h.b("json data not found[" + mTargetId + "], try to reload...");

        String rawJson = null;
        switch (mType) {
            case Tweet:
            case DM:
                // DB読み出し
                rawJson = RawDataUtil.loadRawJson(thisFragment.getActivity(), (mType == Type.DM) ? 1 : 0, mTargetId);
                // On a DB hit the break skips the API. On a miss, control falls through into
                // default, so a missing stored record costs one network call.
                if (rawJson != null) {
                    h.f("load from DB[" + mTargetId + "]");
                    break;
                }
            default:
                h.f("load via API[" + mTargetId + "][" + mType + "]");
                // 受信のためのデータが見つからなければここで通信してJSON文字列を再取得する
                switch (mType) {
                    case Tweet:
                        ah status = twitter.showStatus(mTargetId);
                        rawJson = TwitterObjectFactory.getRawJSON(status);
                        break;
                    case DM:
                        f dm = twitter.showDirectMessage(mTargetId);
                        rawJson = TwitterObjectFactory.getRawJSON(dm);
                        break;

                    case Profile:
                        az user = twitter.showUser(mTargetId);
                        rawJson = TwitterObjectFactory.getRawJSON(user);
                        break;
                }

                break;
        }

        // May be null, which onPostExecuteWithContextFragment answers with a toast instead of a
        // file.
        return rawJson;
    }

    @Override
    protected void onPostExecuteWithContextFragment(String result, Context context, MyFragmentImpl thisFragment) {
        // A null result shows the id in a long toast and returns before anything is written or
        // opened.
        if (result == null) {
            String message = "json data not found[" + mTargetId + "]";
            h.c(message);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // JSON文字列をファイル保存
            JSONObject json = new JSONObject(result);
            // Parsing first and printing with an indent of 2 makes the dumped file readable; input
            // that is not a JSON object throws here and lands in the generic catch below.
            String jsonString = json.toString(2); // indent=2
            // The value d_2.a returns is used as the filename for the FileProvider URI further
            // down.
            String filename = d_2.a("output.json", jsonString, context);

            if (mSendDebugMail) {
                //----------------------------------------------------------------------------------
                // デバグモードならメール送信
                //----------------------------------------------------------------------------------
                DebugUtil.sendDebugLog(context, "json dump", mMailMessage);
            } else {
                //----------------------------------------------------------------------------------
                // そうでなければ他のアプリを開く
                //----------------------------------------------------------------------------------

                Intent imageIntent = new Intent();
                imageIntent.setAction(Intent.ACTION_VIEW);

                // A FileProvider content URI, together with FLAG_GRANT_READ_URI_PERMISSION, lets
                // the receiving app read a file that belongs to this app.
                Uri url = TPUtil.getUriForFileProvider(context, filename);
                h.e("url[" + url + "]");

                imageIntent.setDataAndType(url, "text/plain");
                imageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The inner catch handles the case where no app can view text/plain. Of the outer
                // catches, ActivityNotFoundException gets the same toast, while any other
                // exception, such as a JSONException, only goes to h.b without a toast.
                try {
                    thisFragment.startActivity(imageIntent);
                } catch (ActivityNotFoundException e) {
                    h.b(e);
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        } catch (ActivityNotFoundException e) {
            h.b(e);
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            h.b(e);
        }
    }

    /**
     * Chooses both the DB record kind and the API call made in doInBackgroundWithInstanceFragment.
     */
    public enum Type { Tweet, DM, Profile }
}
