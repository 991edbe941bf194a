package com.fennoria.core.util;

import com.fennoria.shared_core.util.Twitter4JUtil;

import android.content.Context;
import android.net.Uri;

import b.k.a.a_2;

import com.fennoria.core.R;
import com.fennoria.shared_core.TPImageConfig;

import i.f.b.g_2;
import i.j.n_2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import jp.quasatro.util.IOUtil;
import jp.quasatro.util.MyLog;
import jp.quasatro.util.OkHttp3Util;

import k.N;
import k.P;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MediaDownloadDelegate {
    public static final MediaDownloadDelegate INSTANCE = new MediaDownloadDelegate();

    private MediaDownloadDelegate() {
    }

    @NotNull
    public final String downloadAndSaveTo(@NotNull Context context, @NotNull String url, @NotNull String mimeType,
                                    @NotNull String displayName, @NotNull String filenameExt,
                                    @Nullable IOUtil.Callback dataDownloadCallback) {
        g_2.b(context, "context");
        g_2.b(url, "url");
        g_2.b(mimeType, "mimeType");
        g_2.b(displayName, "displayName");
        g_2.b(filenameExt, "filenameExt");

        final long startTimeMillis = System.currentTimeMillis();

        final String saveDirectoryPathOrUri = TPImageConfig.getImageSaveDirectory(context);
        // When no directory is configured, the method returns a fixed untranslated string, unlike
        // the other outcomes, which come from string resources.
        if (saveDirectoryPathOrUri == null) {
            // 画像保存ディレクトリ未設定
            return "Cannot resolve image save directory";
        }

        // For example, displayName "img" and filenameExt "jpg" give "img.jpg", used for the file
        // path and messages. The document branch gets displayName without the extension, along
        // with the MIME type.
        final String fileNameToShow = displayName + "." + filenameExt;

        // 保存先ストリームの準備
        OutputStream os = null;
        try {
            // 保存先アウトプットストリームを準備
            os = getImageSaveOutputStream(saveDirectoryPathOrUri, context, mimeType, displayName, fileNameToShow);

            // A null stream means the target could not be created, so the method returns the
            // cannot-save message before any download starts.
            if (os != null) {
                // 画像の保存
                downloadAndSaveTo(context, url, os, dataDownloadCallback);

                // 画像保存完了
                if(n_2.b(saveDirectoryPathOrUri, "content://", false, 2, null)) {
                    // ContentResolver 経由の場合ギャラリーのスキャン不要
                    MyLog.dd("ContentResolver 経由で出力しているのでギャラリーの更新は不要");
                } else {
                    // ギャラリーの更新
                    MyLog.dd("ギャラリーの更新");
                    // Rebuilds the same path that getImageSaveOutputStream wrote to, so the two
                    // concatenations must stay identical.
                    String filepath = saveDirectoryPathOrUri + "/" + fileNameToShow;
                    // An IOException from the gallery call lands in the handler below, the same
                    // way as a download failure.
                    GalleryUtil.INSTANCE.updateGalleryViaContentResolver(context, filepath, mimeType, fileNameToShow, fileNameToShow);
                }

                MyLog.ddWithElapsedTime("loaded, [" + fileNameToShow + "] [" + url + "] elapsed[{elapsed}ms]", startTimeMillis);

                return context.getString(R.string.browser_save_image_saved, fileNameToShow);
            } else {
                // ファイル作成エラー
                MyLog.ee("output stream is null");

                return context.getString(R.string.browser_save_image_cannot_save);
            }
        } catch (IOException e) {
            // エラーメッセージ
            MyLog.ee(e);
            // The exception message goes on a second line after the localized failure text.
            return context.getString(R.string.browser_save_image_cannot_save)
                    + "\n" + e.getMessage();
        } finally {
            // This method owns the output stream and closes it on every path where one was opened,
            // after the overload has finished copying.
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // 閉じるときの例外は無視
                }
            }
        }
    }

    private void downloadAndSaveTo(Context context, String url, @NotNull OutputStream os, @Nullable IOUtil.Callback dataDownloadCallback) throws IOException {
        InputStream is = null;
        MyLog.dd("start, url[" + url + "]");
        try {
            // ネットから直接ストリームを取得する

            // DM画像の場合、Authorization(OAuth)が必要なので個別Util経由で取得する
            String hostname = new URL(url).getHost();
            // Only twitter.com itself, or a host that passes the n_2.a check against
            // ".twitter.com", uses the account client. A null from that client falls through to
            // the HTTP path below.
            if(hostname != null
                    && (hostname.equals("twitter.com") || n_2.a(hostname, ".twitter.com", false, 2, null))
                    && context != null) {
                MyLog.dd("DM画像認証");
                // Twitter DM画像
                is = DMImageUtil.INSTANCE.getDMImageAsStream(context, url);
            }

            // The length stays 0 on the client path and when the response has no Content-Length
            // header, and it is passed to copyFile as is.
            long length = 0L;
            if (is == null) {
                N response = OkHttp3Util.getUrlResponseWithRedirect(
                        Twitter4JUtil.getOkHttpClient(context), url);
                if (response == null) {
                    // A missing response becomes an IOException, which the public method turns
                    // into the cannot-save message.
                    throw new IOException("connection error[" + url + "]");
                }

                final P body = response.p();
                if (body == null) {
                    g_2.a();
                }

                is = body.p();

                // コンテンツ長さ
                String contentLengthStr = response.e("Content-Length");
                if (contentLengthStr != null) {
                    length = Long.parseLong(contentLengthStr);
                }
            }

            MyLog.dd("url[" + url + "], length[" + length + "]");

            // 指定されたアウトプットストリームにコピー
            IOUtil.copyFile(is, os, length, dataDownloadCallback);
        } finally {
            // The input stream is closed here whichever path opened it, while the output stream is
            // left to the caller.
            IOUtil.safeClose(is);
        }
    }

    private OutputStream getImageSaveOutputStream(String saveDirectoryPathOrUri, Context context, String mimeType, String displayName, String fileNameToShow) throws FileNotFoundException {
        OutputStream outputStream;
        // Document branch: both a_2 calls must return non-null, and a null from either makes this
        // method return null, so the caller reports that it cannot save.
        if (n_2.b(saveDirectoryPathOrUri, "content://", false, 2, null)) {
            // SAF経由で選択された保存先
            a_2 documentDir = a_2.a(context, Uri.parse(saveDirectoryPathOrUri));
            a_2 file = (documentDir == null) ? null : documentDir.a(mimeType, displayName);
            if(file != null) {
                OutputStream os = context.getContentResolver().openOutputStream(file.c());

                outputStream = os;
            } else {
                MyLog.ee("保存権限がないので保存不可");
                outputStream = null;
            }
        } else {
            // SAF以外の経由で選択された保存先
            String fullPath = saveDirectoryPathOrUri + "/" + fileNameToShow;
            File file = new File(fullPath);

            // An existing file is never overwritten: saving "img.jpg" a second time returns null
            // and fails.
            if (file.exists()) {
                // すでにオリジナルファイルが存在していたので保存不可
                MyLog.ee("既にファイルが存在しているので保存不可[" + fileNameToShow + "]");
                outputStream = null;
            } else {
                outputStream = new FileOutputStream(fullPath);
            }
        }
        return outputStream;
    }
}
