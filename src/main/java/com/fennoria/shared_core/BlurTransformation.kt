/*
 * Blurs images for Coil by shrinking them by the sampling factor and then averaging each pixel
 * with its neighbours, first along rows and then along columns, in place on one pixel array.
 */
package com.fennoria.shared_core

import android.content.Context
import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation

/**
 * A Coil transformation that blurs the image (the side menu's profile banner): the image is scaled
 * down by sampling, then a box blur of the radius runs over the rows and the columns.
 */
class BlurTransformation(
    @Suppress("unused") private val context: Context,
    private val radius: Int = DEFAULT_RADIUS,
    private val sampling: Int = DEFAULT_SAMPLING,
) : Transformation {

    /**
     * Radius and sampling are part of the key, so differently blurred results of the same image
     * are cached apart.
     */
    override val cacheKey: String = "${BlurTransformation::class.java.name}-$radius-$sampling"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        // Sizes below one are raised to one: a 3-pixel-wide image with sampling 4 gives 0, which
        // becomes 1.
        val width = (input.width / sampling).coerceAtLeast(1)
        val height = (input.height / sampling).coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(input, width, height, true)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)

        // Running the column pass on the row pass's output turns the two one-dimensional averages
        // into a square box blur.
        boxBlur(pixels, width, height, horizontal = true)
        boxBlur(pixels, width, height, horizontal = false)

        // The result keeps the reduced size: a 400×200 input gives 100×50 with the default
        // sampling.
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        output.setPixels(pixels, 0, width, 0, 0, width, height)
        return output
    }

    private fun boxBlur(pixels: IntArray, width: Int, height: Int, horizontal: Boolean) {
        val lines = if (horizontal) height else width
        val length = if (horizontal) width else height
        // Each line is copied first, so the averages read this pass's input values and not ones
        // already written back.
        val line = IntArray(length)
        for (l in 0 until lines) {
            for (i in 0 until length) {
                line[i] = pixels[index(l, i, width, horizontal)]
            }
            for (i in 0 until length) {
                var a = 0
                var r = 0
                var g = 0
                var b = 0
                var n = 0
                // The window is cut at the edges, so n shrinks there: with radius 10, position 0
                // averages 11 pixels and middle positions average 21.
                for (k in (i - radius).coerceAtLeast(0)..(i + radius).coerceAtMost(length - 1)) {
                    val c = line[k]
                    // ushr keeps alpha unsigned, whereas shr would carry the sign bit into the
                    // sum.
                    a += c ushr 24
                    r += (c shr 16) and 0xff
                    g += (c shr 8) and 0xff
                    b += c and 0xff
                    n++
                }
                pixels[index(l, i, width, horizontal)] = ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }

    private fun index(line: Int, i: Int, width: Int, horizontal: Boolean): Int =
        if (horizontal) line * width + i else i * width + line

    companion object {
        private const val DEFAULT_RADIUS = 10
        private const val DEFAULT_SAMPLING = 4
    }
}
