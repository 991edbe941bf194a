/*
 * Downloads an HLS stream and turns it into one MP4 file. downloadTestIn fetches the playlist and,
 * if the playlist lists variants, takes the one with the highest bandwidth. It then downloads
 * every segment to numbered .ts files, writes an ffmpeg concat list, runs FFmpegKit to remux the
 * segments into an MP4, and copies that file to the caller's stream. Progress is reported on a
 * fixed 0–1000 scale through setProgressMax, to an optional dialog and an optional callback. Every
 * intermediate file, including the final MP4, is deleted in a finally block, and downloadHlsTo and
 * downloadTest are thin entry points over that one routine.
 */
package com.fennoria.hls_video_downloader

import android.content.Context
import android.os.Build
import android.text.SpannableStringBuilder
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.ReturnCode
import com.fennoria.icon_api.di.createIconAlertDialogBuilderFromIconProvider
import com.fennoria.shared_api.HlsVideoDownloaderProvider
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.util.appendWith
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import jp.quasatro.util.IOUtil
import jp.quasatro.util.MyLogger
import jp.quasatro.util.OkHttp3Util
import jp.quasatro.util.ProgressDialogSupport
import jp.quasatro.util.StorageUtil
import jp.quasatro.util.TkUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state besides the logger; each download keeps its working state in local variables of
 * downloadTestIn.
 */
class HlsVideoDownloaderProviderImpl : HlsVideoDownloaderProvider {

    private val logger = MyLogger("")

    // videoPlaylistUrl : HLS の .m3u8
    // outputStream : 最後のファイルの書き出し先。null なら出力しないだけ（テスト用）
    private suspend fun downloadTestIn(
        context: Context,
        videoPlaylistUrl: String,
        outputStream: OutputStream?,
        onDownloadCallback: ((progress: Long, max: Long) -> Unit)?,
    ) {
        // Only a ComponentActivity context gets the progress dialog and the final result dialog;
        // any other context runs without UI apart from onDownloadCallback.
        val isActivity = context is ComponentActivity

        val okHttpClient = context.asMainOkHttpClientProvider().provideOkHttpClient

        // 解析済みの HLS プレイリスト（結果表示用）
        var parsedPlaylist: HlsPlaylist? = null

        // Stays empty when the playlist has no variant entries, so the result dialog then shows an
        // empty VideoList URL section.
        var videoListUrl = ""

        // video list の内容
        var videoList = ""

        // Progress
        //
        // 0 - 200      : .m3u からリストURLとURL群取得
        // 200 - 800    : 1.ts ～ n.ts のダウンロード
        // 800          : 1.ts ～ n.ts の concat file の準備
        // 800 - 900    : ffmpeg 実行による結合
        // 900 - 1000   : out にコピー
        val progressMax = 1000

        // All work that reports progress runs inside this block; the result dialog below is built
        // only after it returns normally.
        ProgressDialogSupport.progress { support ->

            // Activity からの呼び出しならダイアログあり
            val progressDialogSupport = if (isActivity) support else null
            progressDialogSupport?.showHorizontal(context, "Downloading playlist...", progressMax)

            // .m3u の取得
            val text = withContext(Dispatchers.IO) {
                TkUtil.downloadStringWithRedirect(okHttpClient, videoPlaylistUrl)
                    ?: throw IOException("download error($videoPlaylistUrl)")
            }
            // 100 of 1000: the playlist text has been fetched.
            setProgressMax(progressDialogSupport, onDownloadCallback, 100, progressMax)

            // プレイリストの解析
            parsedPlaylist = HlsPlaylistParser().parse(text, videoPlaylistUrl)
            logger.dd { "playlist: video[${parsedPlaylist?.videos?.size}], videoUrls[${parsedPlaylist?.videoUrls}]" }
            // parsedPlaylist is a var captured by this lambda and read again after it, so it
            // cannot be smart-cast and needs !! here.
            val hlsPlaylist = parsedPlaylist!!

            // A playlist with variant entries needs a second fetch for its segment list; one
            // without variant entries is treated as the segment list itself.
            val hlsStreamUrlList = if (hlsPlaylist.videos.isEmpty()) {
                // リスト URL がなければプレイリストの URL 群をそのまま使う
                hlsPlaylist.videoUrls
            } else {
                // まずはリスト URL の読み込み（帯域が最大のもの）
                val videoStreamHls = hlsPlaylist.videos.maxByOrNull { it.bandwidth } ?: hlsPlaylist.videos.last()
                // Stored in the outer variable so the result dialog can show which variant was
                // used.
                videoListUrl = videoStreamHls.url

                // Progress
                progressDialogSupport?.setMessage("Downloading video list...")

                // video list の取得
                videoList = withContext(Dispatchers.IO) {
                    TkUtil.downloadStringWithRedirect(okHttpClient, videoListUrl)
                        ?: throw IOException("download error($videoListUrl)")
                }
                setProgressMax(progressDialogSupport, onDownloadCallback, 200, progressMax)

                // Only the variant playlist's videoUrls are used; any variant entries inside it
                // are ignored.
                HlsPlaylistParser().parse(videoList, videoListUrl).videoUrls
            }

            // Reached when either the single playlist or the chosen variant lists no segments; it
            // throws before any file is created.
            if (hlsStreamUrlList.isEmpty()) {
                // 何か予期せぬ状況
                throw IllegalStateException("no video urls found")
            }

            // download した分のファイル群（エラー時にもかならず全部消すこと）
            val downloadedFileList = mutableListOf<File>()

            // The finally deletes every file registered in downloadedFileList, whether the merge
            // succeeds, fails or is cancelled. That includes the output MP4, which by then has
            // been copied to outputStream if one was given.
            try {
                // video.ts のダウンロード
                //
                // Android 10 (Q, API lv=29) 以前と以降で保存ディレクトリが異なるため分岐
                val saveDir: File = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    // Up to API 29 the segments and the MP4 go to the app files directory; above
                    // it they go to a DCIM subdirectory.
                    StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context)!!
                } else {
                    StorageUtil.getInternalStorageDcimFennoRiaDirectoryAsFile()
                }
                saveDir.mkdirs()

                // .ts のファイル名の先頭につける文字列
                val formatter = SimpleDateFormat("yyyyMMdd-HHmmss")
                // The timestamp prefix keeps files from separate downloads apart to one-second
                // resolution; for example, segment index 3 becomes <timestamp>_video3.ts.
                val dateStr = formatter.format(Date())

                // progress にかかる max の算出
                val downloadProgressMax = 600 // 200 - 800

                // 結合のための video xx.ts のファイル一覧
                val videoTsFileListForMergeFile = mutableListOf<File>()

                // ファイルのダウンロード
                hlsStreamUrlList.forEachIndexed { index, videoTsUrl ->
                    val outputFile = saveDir.resolve("${dateStr}_video${index}.ts")
                    // Segments are appended in playlist order, which is the order ffmpeg
                    // concatenates them in.
                    videoTsFileListForMergeFile.add(outputFile)

                    // あとで消すのでごみリストに登録しておく
                    downloadedFileList.add(outputFile)

                    // index is zero-based, so the message reads 0 / n for the first segment and
                    // n-1 / n for the last.
                    progressDialogSupport?.setMessage("Downloading video $index / ${hlsStreamUrlList.size}...")
                    // Maps segment progress linearly into 200–800 before each download starts.
                    // With 4 segments the values are 200, 350, 500 and 650, and 800 is set after
                    // the loop. Multiplying before dividing keeps small steps from truncating to
                    // zero.
                    setProgressMax(
                        progressDialogSupport,
                        onDownloadCallback,
                        200 + downloadProgressMax * index / hlsStreamUrlList.size,
                        progressMax
                    )

                    logger.dd { "download start [$index/${hlsStreamUrlList.size}] : $videoTsUrl" }

                    withContext(Dispatchers.IO) {
                        val videoResponse = OkHttp3Util.getUrlResponseWithRedirect(okHttpClient, videoTsUrl)
                            ?: throw IOException("connection error[$videoTsUrl]")
                        val videoBody = videoResponse.body!!
                        val input = videoBody.byteStream()
                        // A missing Content-Length header becomes 0, which is passed to copyFile
                        // as the expected length.
                        val contentLength =
                            videoResponse.header("Content-Length")?.toLong() ?: 0L
                        logger.dd { "videoUrl[$videoTsUrl], length[$contentLength]" }

                        // use closes the network stream after the copy; the copy's own progress is
                        // ignored, so progress moves only once per segment.
                        input.use {
                            IOUtil.copyFile(it, FileOutputStream(outputFile), contentLength) { _, _ ->
                                // no callback
                            }
                        }
                    }
                }

                setProgressMax(progressDialogSupport, onDownloadCallback, 800, progressMax)

                // 結合準備
                progressDialogSupport?.setMessage("Creating file list...")
                // The list file goes to the app files directory on every API level, while the
                // segments it names may be in the DCIM directory; writing absolute paths lets
                // ffmpeg find them either way.
                val outputListFile = StorageUtil.getInternalStorageAppFilesDirectoryAsFile(context)!!
                    .resolve("${dateStr}_video_merge_filelist.txt")
                // あとで消すのでごみリストに登録しておく
                downloadedFileList.add(outputListFile)
                // Each line has the form file '<absolute path>', the list syntax of ffmpeg's
                // concat demuxer.
                BufferedWriter(OutputStreamWriter(FileOutputStream(outputListFile), Charsets.UTF_8)).use { writer ->
                    videoTsFileListForMergeFile.forEach { f ->
                        writer.write("file '${f.absolutePath}'")
                        writer.newLine()
                    }
                    writer.flush()
                }

                progressDialogSupport?.setMessage("Merging files...")
                setProgressMax(progressDialogSupport, onDownloadCallback, 800, progressMax)

                // Video File の結合開始
                val outputFile = saveDir.resolve("${dateStr}_output.mp4")
                // あとで消すのでごみリストに登録しておく
                downloadedFileList.add(outputFile)
                // -safe 0 allows absolute paths in the list, -c copy remuxes without re-encoding,
                // and aac_adtstoasc converts the ADTS AAC from the TS segments into the form an
                // MP4 container expects.
                val cmd =
                    "-f concat -safe 0 -i ${outputListFile.absolutePath} -c copy -bsf:a aac_adtstoasc ${outputFile.absolutePath}"
                logger.dd { "結合開始: $cmd" }

                // 実行
                val session = withContext(Dispatchers.IO) {
                    // FFmpegKit.execute blocks until ffmpeg finishes, so it runs on the IO
                    // dispatcher rather than the caller's thread.
                    FFmpegKit.execute(cmd)
                }

                logger.dd { "結合完了: ${session.output}" }
                // Cancel and failure throw, so downloadHlsTo does not return normally in those
                // cases.
                if (ReturnCode.isSuccess(session.returnCode)) {

                    progressDialogSupport?.setMessage("Moving video file...")
                    setProgressMax(progressDialogSupport, onDownloadCallback, 900, progressMax)

                    // out が null でなければ out に書き出す（src2out）
                    val src2out: ((out: OutputStream) -> Unit) = { out ->
                        FileInputStream(outputFile).use { inputStream ->
                            IOUtil.copyFile(inputStream, out, outputFile.length())
                        }
                        logger.dd { "output.mp4 を out に書き出しました" }
                    }

                    // Without an output stream the merged file is produced and then removed by the
                    // finally block.
                    if (outputStream != null) {
                        src2out(outputStream)
                    } else {
                        // out が null なら書き出さない
                        delay(500)
                    }

                    setProgressMax(progressDialogSupport, onDownloadCallback, 1000, progressMax)
                    delay(500)
                } else if (ReturnCode.isCancel(session.returnCode)) {
                    // CANCEL
                    throw IOException("Command cancelled.")
                } else {
                    // FAILURE
                    throw IOException(
                        String.format(
                            "Command failed with state %s and rc %s.%s",
                            session.state,
                            session.returnCode,
                            session.failStackTrace
                        )
                    )
                }
            } finally {
                // 一時ファイルの削除
                downloadedFileList.forEach { f ->
                    f.delete()
                }
            }
        }

        // Reached only when the progress block returned without throwing, so parsedPlaylist has
        // been assigned by then.
        if (isActivity) {
            // 結果のログ表示
            val builder = SpannableStringBuilder()
            builder.appendWith("▼URL\n")
            builder.appendWith(videoPlaylistUrl).relativeSize(0.9f).underline()
            builder.append("\n\n")
            builder.appendWith("▼Playlist\n")
            builder.appendWith(parsedPlaylist.toString()).relativeSize(0.8f)
            builder.append("\n\n")
            builder.appendWith("▼VideoList URL\n")
            builder.appendWith(videoListUrl).relativeSize(0.9f).underline()
            builder.append("\n\n")

            showDialog(context, "Download Result", builder)
        }
    }

    /**
     * Sends one progress value to both sinks; either sink may be null, and a null sink is skipped.
     */
    private fun setProgressMax(
        progressDialogSupport: ProgressDialogSupport?,
        showCallback: ((progress: Long, max: Long) -> Unit)?,
        progress: Int,
        max: Int
    ) {
        progressDialogSupport?.setProgressMax(progress, max)
        showCallback?.invoke(progress.toLong(), max.toLong())
    }

    /**
     * A null title leaves the dialog untitled; the dialog has only an OK button.
     */
    private fun showDialog(context: Context, title: String?, message: CharSequence) {
        context
            .createIconAlertDialogBuilderFromIconProvider()
            .apply {
                if (title != null) {
                    setTitle(title)
                }
                setMessage(message)
                setPositiveButton(android.R.string.ok)
                show()
            }
    }

    /**
     * Exceptions from the download, including ffmpeg cancel and failure, propagate to the caller;
     * with a non-Activity context no dialogs are shown.
     */
    override suspend fun downloadHlsTo(
        context: Context,
        videoPlaylistUrl: String,
        outputStream: OutputStream?,
        onDownloadCallback: ((progress: Long, max: Long) -> Unit)?,
    ) {
        downloadTestIn(context, videoPlaylistUrl, outputStream, onDownloadCallback)
    }

    /**
     * Runs in the activity's lifecycleScope, so the coroutine is cancelled when the activity is
     * destroyed. No output stream is passed, so the merged file is deleted and only the result
     * dialog remains. Any exception is logged and shown in an error dialog instead of propagating.
     */
    override fun downloadTest(activity: ComponentActivity, videoPlaylistUrl: String) {
        activity.lifecycleScope.launch {
            try {
                downloadTestIn(activity, videoPlaylistUrl, null, null)
            } catch (e: Exception) {
                logger.ee(e)

                showDialog(activity, "error", e.toString())
            }
        }
    }

    override fun showFfmpegVersion(context: Context) {
        // Runs synchronously on the calling thread, unlike the merge above, which is moved to
        // Dispatchers.IO.
        val session = FFmpegKit.execute("-version")
        if (ReturnCode.isSuccess(session.returnCode)) {
            showDialog(context, "ffmpeg version", session.output)
        }else if (ReturnCode.isCancel(session.returnCode)) {
            showDialog(context, "ffmpeg", "Command cancelled.")
        } else {
            showDialog(context, "ffmpeg",String.format("Command failed with state %s and rc %s.%s", session.state, session.returnCode, session.failStackTrace))
        }
    }
}
