/*
 * Keeps emoji image pixel sizes by URL in memory; get and put touch only the map. reserveToSave
 * schedules a single delayed write of the whole map to a JSON file, and loadAsync reads that file
 * back on the IO dispatcher.
 */
package com.fennoria.emoji

import com.fennoria.emoji_api.EmojiPixelSize
import com.fennoria.emoji_api.MisskeyEmojiImageSizeRepository
import jp.quasatro.util.MyContext
import jp.quasatro.util.MyLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The sizes in memory by image URL, saved as JSON ({url: [width, height]}) in the app's files
 * directory.
 */
class MisskeyEmojiImageSizeRepositoryImpl : MisskeyEmojiImageSizeRepository {

    /**
     * Concurrent because puts may come from other threads while save iterates on the IO
     * dispatcher.
     */
    private val sizeMap = ConcurrentHashMap<String, EmojiPixelSize>()

    private var saveJob: Job? = null

    private val file: File
        get() = File(MyContext.getContext().filesDir, FILENAME)

    override fun get(imageUrl: String): EmojiPixelSize? {
        return sizeMap[imageUrl]
    }

    override fun put(imageUrl: String, size: EmojiPixelSize) {
        sizeMap[imageUrl] = size
    }

    override fun reserveToSave(scope: CoroutineScope) {
        // While a save is pending or running, further calls add no job; calls at 0s, 1s and 2s
        // give one write near 3s holding every size put before it starts.
        if (saveJob?.isActive == true) {
            return
        }
        saveJob = scope.launch {
            delay(SAVE_DELAY_MILLIS)
            withContext(Dispatchers.IO) {
                save()
            }
        }
    }

    private fun save() {
        val json = JSONObject()
        for ((url, size) in sizeMap) {
            json.put(url, JSONArray().put(size.width).put(size.height))
        }
        // Replaces the whole file with the current map each time.
        file.writeText(json.toString())
        MyLog.dd("saved ${sizeMap.size} sizes")
    }

    override suspend fun loadAsync(): Boolean {
        return withContext(Dispatchers.IO) {
            val f = file
            // No file yet, as before the first save, gives false with the map unchanged.
            if (!f.exists()) {
                return@withContext false
            }
            try {
                val json = JSONObject(f.readText())
                for (url in json.keys()) {
                    val size = json.getJSONArray(url)
                    // putIfAbsent keeps sizes put before or during loading over the saved ones.
                    sizeMap.putIfAbsent(url, EmojiPixelSize(size.getInt(0), size.getInt(1)))
                }
                MyLog.dd("loaded ${json.length()} sizes")
                true
            } catch (e: Exception) {
                MyLog.e(e)
                false
            }
        }
    }

    companion object {
        private const val FILENAME = "misskey_emoji_image_size.json"
        private const val SAVE_DELAY_MILLIS = 3000L
    }
}
