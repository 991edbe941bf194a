/*
 * Logs one debug line through the given MyLogger with Java heap and native heap figures in KB.
 * Heap use is total minus free, and the percentage is taken against the maximum heap and
 * truncated; for example, 51200 KB used of 262144 KB max gives 19%.
 */
package com.fennoria.shared_core.util

import android.os.Debug
import jp.quasatro.util.MyLogger

internal object MemoryUsageUtil {
    fun dumpMemoryUsageLog(logger: MyLogger) {
        val runtime = Runtime.getRuntime()
        val total = (runtime.totalMemory() / 1024).toInt() // Java HEAP 全体
        val used = total - (runtime.freeMemory() / 1024).toInt() // Java HEAP 使用中
        val max = (runtime.maxMemory() / 1024).toInt() // Java HEAP 最大値
        val perc = (used * 100.0 / max).toInt()

        // ネイティブヒープ情報
        val nativeAlloc = (Debug.getNativeHeapAllocatedSize() / 1024).toInt() // ネイティブメモリ割り当て
        val nativeHeap = (Debug.getNativeHeapSize() / 1024).toInt() // ネイティブ全体
        val nativeFree = (Debug.getNativeHeapFreeSize() / 1024).toInt() // ネイティブヒープ空き
        logger.d("memory usage (d): used[" + used + "KB] total[" + total + "KB] max[" + max + "KB] (" + perc + "%)"
                + " (n): alloc[" + nativeAlloc + "KB] heap[" + nativeHeap + "KB] free[" + nativeFree + "KB]")
    }
}
