package com.fennoria.core.util;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.text.format.Formatter;
import android.widget.Toast;

import com.fennoria.core.R;

import i.a.x;
import i.f.b.g_2;
import i.j.n_2;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

import jp.quasatro.ui.MyAlertDialog;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MovieUtil {
    public static final MovieUtil INSTANCE = new MovieUtil();

    private MovieUtil() {
    }

    public final void showProperty(@NotNull Context context, @Nullable String url) {

        g_2.b(context, "context");
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);
        // A null URL ends the call with nothing shown.
        if (url == null) {
            return;
        }

        MyLog.dd("URL[" + url + "]");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        File file = null;
        try {
            if (n_2.b(url, "file:///", false, 2, null)) {
                // Going through URI turns the file URL into a path; a malformed URL raises an
                // exception that is caught below.
                file = new File(new URI(url));
                retriever.setDataSource(file.getAbsolutePath());
            } else {
                retriever.setDataSource(url, x.a());
            }
        } catch (RuntimeException | URISyntaxException e) {
            // java.lang.RuntimeException: setDataSource failed: status = 0x80000000
            Toast.makeText(context, "Cannot get data from " + url, Toast.LENGTH_LONG).show();
            // The retriever is released on this early exit too; the normal path releases it after
            // the last metadata read.
            retriever.release();
            return;
        }
        builder.setTitle((file != null) ? "" + file.getName() : url);

        String info = "";
        if (file != null) {
            info += "size: " + Formatter.formatFileSize(context, file.length()) + "\n";
        }
        // A key with no value appends the text "null" through string concatenation rather than
        // failing.
        info += "MIME/type: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) + "\n";
        info += "bitrate: " + StringUtil.formatBitrate(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) + "\n";
        info += "width: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + "\n";
        info += "height: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) + "\n";
        info += "duration: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) + " ms\n";

        String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        if (date != null) {
            MyLog.dd("date:" + date);
            try {
                // A date that cannot be formatted is logged and its line is left out, while the
                // other fields still appear.
                CharSequence date_str = TPDateTimeUtil.INSTANCE.formatMoviePropertyDate(date);
                info += "date: " + date_str + "\n";
            } catch (Exception e) {
                MyLog.e(e);
            }
        }
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title != null) {
            info += "title: " + title + "\n";
        }
        info += "audio: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) + "\n";
        info += "video: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) + "\n";
        info += "tracks: " + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS) + "\n";
        // Release comes only after the last extractMetadata call.
        retriever.release();

        builder.setMessage(info);
        builder.setPositiveButton(R.string.common_ok, (DialogInterface.OnClickListener) null);
        builder.show();
    }
}
