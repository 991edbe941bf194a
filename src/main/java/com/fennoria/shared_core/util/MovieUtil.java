package com.fennoria.shared_core.util;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.text.format.Formatter;
import android.widget.Toast;

import com.fennoria.shared_core.R;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import java.util.Collections;

import kotlin.jvm.internal.Intrinsics;

public final class MovieUtil {

    public static final MovieUtil INSTANCE = new MovieUtil();

    /**
     * Returns without showing anything when uriString is null, even though the builder has already
     * been created.
     */
    public final void showProperty(Context context, String uriString) {
        Intrinsics.checkNotNullParameter(context, "context");

        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);

        if (uriString == null) return;

        MyLog.dd("URL[" + uriString + "]");
        
        // 動画時間の取得など
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        File file = null;
        try {
            // 動画のサイズ取得のためにファイルパスを変換する
            if (uriString.startsWith("file:///")) {
                // ローカルファイル
                URI uri = new URI(uriString);
                // new File(URI) throws IllegalArgumentException for a non-hierarchical or non-file
                // URI, and that is caught by the RuntimeException handler below, so such input
                // ends in the toast.
                file = new File(uri);
                mmr.setDataSource(file.getAbsolutePath());
            } else {
                // remote url
                mmr.setDataSource(uriString, Collections.emptyMap());
            }
        } catch(RuntimeException e) {
            // Catches setDataSource failures and invalid file URIs, then releases the retriever
            // and stops before any dialog is built.
            Toast.makeText(context, "Cannot get data from " + uriString, Toast.LENGTH_LONG).show();
            try {
                mmr.release();
            } catch (IOException ex) {
                MyLog.e(ex);
            }
            return;
        } catch (URISyntaxException e) {
            // rethrow sneaks the checked URISyntaxException out unchanged, and the leading throw
            // tells the compiler this branch cannot fall through.
            throw rethrow(e);
        }

        if (file != null) {
            builder.setTitle("" + file.getName());    
        } else {
            builder.setTitle(uriString);
        }

        String message = "";

        // サイズ
        if (file != null) {
            // The size line appears only for local files, since a remote URL leaves file null.
            message += "size: " + Formatter.formatFileSize(context, file.length()) + "\n";
        }

        // ビットレートやら取得可能な情報
        message += "MIME/type: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) + "\n";
        message += "bitrate: " + StringUtil.INSTANCE.formatBitrate(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) + "\n";
        message += "width: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + "\n";
        message += "height: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) + "\n";
        message += "duration: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) + " ms\n";
        String dateString = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        if (dateString != null) {
            MyLog.dd("date:" + dateString);
            // If date formatting throws, the error is logged and the date line is simply left out
            // of the message.
            try {
                CharSequence formatted = TPDateTimeUtil.INSTANCE.formatMoviePropertyDate(dateString);
                message += "date: " + formatted + "\n";
            } catch (Exception e) {
                MyLog.e(e);
            }
        }
        String title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title != null) {
            message += "title: " + title + "\n";
        }
        message += "audio: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) + "\n";
        message += "video: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) + "\n";
        message += "tracks: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS) + "\n";

        // Released only after the last extractMetadata call, because the retriever cannot be
        // queried once released.
        try {
            mmr.release();
        } catch (IOException e) {
            // Closing failed; the metadata has been read already.
            MyLog.e(e);
        }

        builder.setMessage(message);
        // The OK button has no click listener attached.
        builder.setPositiveButton(R.string.common_ok, (DialogInterface.OnClickListener) null);

        builder.show();
    }

    // 検査例外を宣言せずにそのまま投げ直す
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure this cast is not checked at run time, and T is inferred as
        // RuntimeException at the call site, so the checked exception passes through undeclared.
        throw (T) thrown;
    }

}
