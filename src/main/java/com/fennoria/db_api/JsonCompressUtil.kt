/*
 * Converts JSON text to and from Zstandard-compressed bytes. compressJson encodes the text as
 * UTF-8 and compresses it at level 6. decompressJson sizes an output buffer from the input length
 * and calls decompress. It retries once with a doubled buffer, and only when Zstd reports that the
 * destination was too small.
 */
package com.fennoria.db_api

import com.github.luben.zstd.Zstd
import com.github.luben.zstd.ZstdException
import jp.quasatro.util.MyLog
import jp.quasatro.util.toCommaSeparatedString

object JsonCompressUtil {
    fun compressJson(jsonText: String): ByteArray {
        val original = jsonText.toByteArray(Charsets.UTF_8)
        val compressedBuffer = Zstd.compress(original, 6)
        return compressedBuffer
    }

    fun decompress(dest: ByteArray, src: ByteArray): Long {
        return try {
            // Returns the number of bytes written into dest, which decompressJson uses as the
            // string length.
            Zstd.decompressByteArray(dest, 0, dest.size, src, 0, src.size)
        } catch (e: ZstdException) {
            MyLog.ee("decompress failed: src[${src.size.toCommaSeparatedString} bytes], dest[${dest.size.toCommaSeparatedString} bytes]")
            MyLog.ee(e)
            // The exception is rethrown after logging so that decompressJson can check its error
            // code.
            throw e
        }
    }

    fun decompressJson(bs: ByteArray?): String? {
        bs ?: return null

        // For example, 10 KB of input times 15 gives 150 KB, raised to 200 KB, while 200 KB gives
        // 3000 KB, capped at 2048 KB.
        val decompressedSdkBufferMaxSize =
            (bs.size * 15).coerceIn(200 * 1024, 2048 * 1024)

        return try {
            val decompressedBuffer = ByteArray(decompressedSdkBufferMaxSize)
            val outputCount = decompress(decompressedBuffer, bs)
            String(decompressedBuffer, 0, outputCount.toInt(), Charsets.UTF_8)
        } catch (e: ZstdException) {
            // Any other error is passed to the caller, and a second failure on the retry
            // propagates too.
            if (e.errorCode != Zstd.errDstSizeTooSmall()) {
                throw e
            }
            // Retry once with a buffer twice as large
            val decompressedBuffer = ByteArray(2 * decompressedSdkBufferMaxSize)
            val outputCount = decompress(decompressedBuffer, bs)
            String(decompressedBuffer, 0, outputCount.toInt(), Charsets.UTF_8)
        }
    }
}
