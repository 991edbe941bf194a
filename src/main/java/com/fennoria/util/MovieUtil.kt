package com.fennoria.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.text.format.DateFormat
import android.text.format.Formatter
import com.fennoria.R
import jp.quasatro.util.LogUtil
import jp.quasatro.util.TextUtil
import jp.quasatro.ui.DialogHelper
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object MovieUtil {
    // ムービー情報ダイアログの表示
    fun showProperty(context: Context, movieUrl: String?) {
        val dialogBuilder = DialogHelper.Builder(context)

        // A null URL shows no dialog.
        if (movieUrl != null) {
            LogUtil.i("URL[$movieUrl]")

            // Stays null for network sources, which leaves out the size line and titles the dialog
            // with the URL instead of the file name.
            var movieFile: File? = null
            val mmr = MediaMetadataRetriever()
            // An exception from setDataSource, a metadata read or the dialog is logged here, and a
            // failure before show() means no dialog appears.
            try {
            if (movieUrl.startsWith("file:///")) {
                // path
                val uri = URI(movieUrl)
                // File(URI) throws for a file URI that has a query, fragment or authority, and the
                // outer catch logs that.
                movieFile = File(uri)
                val mediaPath = movieFile.absolutePath
                mmr.setDataSource(mediaPath)
            } else {
                // network
                val map = emptyMap<String, String>()
                mmr.setDataSource(movieUrl, map)
            }

            if (movieFile != null) {
                dialogBuilder.setTitle("" + movieFile.name)
            } else {
                dialogBuilder.setTitle(movieUrl)
            }

            var message = ""

            val void = ""

            if (movieFile != null) {
                message += void + "size: " + Formatter.formatFileSize(context, movieFile.length()) + "\n"
            }
            // extractMetadata returns null for a key the source lacks, and concatenation then
            // prints the word null on that line; only date and title are checked and left out when
            // null.
            message += void + "MIME/type: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE) + "\n"
            message += void + "bitrate: " + TextUtil.formatBitrate(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) + "\n"
            message += void + "width: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) + "\n"
            message += void + "height: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) + "\n"
            message += void + "duration: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) + " ms\n"

            // The date is parsed with the zone set to UTC. If it does not match the
            // pattern, the failure is logged and the date line is left out.
            val date = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)
            if (date != null) {
                LogUtil.i("date:$date")
                try {
                    val fmt = SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US)
                    fmt.timeZone = TimeZone.getTimeZone("UTC")
                    val rfcDate = fmt.parse(date)
                    // The parsed instant is formatted in the device's default zone, so the time
                    // shown can differ from the UTC value in the metadata.
                    message += void + "date: " + DateFormat.format("yyyy/MM/dd kk:mm:ss", rfcDate) + "\n"
                } catch (e: Exception) {
                    LogUtil.e(e)
                }
            }

            val title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            if (title != null) {
                message += void + "title: " + title + "\n"
            }

            message += void + "audio: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) + "\n"
            message += void + "video: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) + "\n"
            message += void + "tracks: " + mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS) + "\n"


            dialogBuilder.setMessage(message)
            dialogBuilder.setPositiveButton(R.string.common_ok, null)

            // show
            dialogBuilder.show()
            } catch (e: Exception) {
                LogUtil.e(e)
            } finally {
                // Runs whether or not reading succeeded, so native resources are freed on every
                // path past construction.
                mmr.release()
            }
        }
    }
}
