/*
 * Shows a single picture and handles zooming. Once the view exists, touch handling is attached
 * first and then loadImage resolves the URL with the dispatcher on the IO dispatcher, downloads it
 * with OkHttp and decodes a bitmap. Failures end in a toast. One shared matrix holds the fit,
 * every zoom and every drag, and scale tracks the zoom relative to the fitted size, which the
 * touch handler uses to decide whether the pager may swipe. saveImage and shareImage are called
 * from the hosting activity and prefer the resolved address once it is known.
 */
package com.fennoria.imageviewer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fennoria.R
import com.fennoria.mediaurldispatcher_api.MediaUrlDispatcher
import com.fennoria.shared_core.asMainOkHttpClientProvider
import com.fennoria.shared_core.util.MediaDownloadDelegate
import jp.quasatro.util.MyLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import java.util.Date

/**
 * One picture of the image viewer: the media URL is resolved to the picture's address through the
 * media URL dispatcher, downloaded and shown; pinch and double tap zoom it.
 */
class ImageViewerFragment : Fragment() {

    private val logger = MyLogger("[ImageViewerFragment]: ")

    /**
     * The dispatcher is injected with this fragment's logger as its parameter.
     */
    val mediaUrlDispatcher: MediaUrlDispatcher by inject { parametersOf(logger) }

    /**
     * Without arguments the index is 0.
     */
    val index: Int
        get() = arguments?.getInt("INDEX") ?: 0

    val imageUrl: String?
        get() = arguments?.getString("URL")

    /**
     * The picture's own address (the media URL resolved by the dispatcher); null until resolved.
     */
    var actualUrl: String? = null
        private set

    /**
     * Set only after a successful decode, and fitToView does nothing while it is null.
     */
    var bitmap: Bitmap? = null
        private set

    /**
     * Changed in place by fitting, zooming and panning, then handed to the image view again after
     * each change.
     */
    private val imageMatrix = Matrix()

    /**
     * The zoom of the picture over its fitted size (1 = fitted).
     */
    var scale = 1f
        private set

    /**
     * The values are stored in arguments so they survive fragment re-creation, so call this before
     * the fragment is added.
     */
    fun setFragmentInfo(index: Int, url: String?) {
        arguments = bundleOf("INDEX" to index, "URL" to url)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_viewer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupZoom(view)
        loadImage(view)
    }

    private fun loadImage(view: View) {
        // Without a URL nothing is loaded and the progress bar stays visible.
        val url = imageUrl ?: return
        val context = requireContext().applicationContext
        // The scope belongs to the view's lifecycle, so the job is cancelled when the view is
        // destroyed and never touches a dead view.
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                // 実際の画像URLを取得する
                val actual = mediaUrlDispatcher.getActualMediaUrl(url, true, context)
                // A dispatcher error ends the load before any download, and its message becomes
                // the toast text.
                if (actual.errorMessage != null) {
                    return@withContext Pair(null, actual.errorMessage)
                }
                val address = actual.actualUrl ?: url
                // Set before the download, so save and share use the resolved address even if the
                // download fails.
                actualUrl = address
                try {
                    val client = context.asMainOkHttpClientProvider().provideOkHttpClient
                    // use closes the response whatever the outcome.
                    client.newCall(Request.Builder().url(address).build()).execute().use { response ->
                        val bytes = response.body?.bytes()
                        // A failure status gives a message such as "HTTP 404".
                        if (!response.isSuccessful || bytes == null) {
                            Pair(null, "HTTP ${response.code}")
                        } else {
                            // decodeByteArray returns null for bytes that are not a decodable
                            // image, which then takes the failure path with a null message.
                            Pair(BitmapFactory.decodeByteArray(bytes, 0, bytes.size), null)
                        }
                    }
                } catch (e: Exception) {
                    logger.ee(e)
                    Pair(null, e.message)
                }
            }
            // The progress bar is hidden on both success and failure.
            view.findViewById<View>(R.id.progress_bar)?.visibility = View.GONE
            val b = loaded.first
            if (b == null) {
                logger.ee("image load error[$url]: ${loaded.second}")
                Toast.makeText(context, "Cannot load image: ${loaded.second}", Toast.LENGTH_SHORT).show()
                return@launch
            }
            bitmap = b
            view.findViewById<ImageView>(R.id.image_view)?.let { imageView ->
                imageView.setImageBitmap(b)
                // Posting waits for layout, so the view has its real width and height when the
                // picture is fitted.
                imageView.post { fitToView(imageView) }
            }
        }
    }

    /**
     * Fits the whole picture inside the view and centres it. For example, a 1080x1920 view and a
     * 2000x1000 bitmap give fit = min(0.54, 1.92) = 0.54, a 1080x540 picture and a translation of
     * (0, 690).
     */
    private fun fitToView(imageView: ImageView) {
        val b = bitmap ?: return
        if (imageView.width == 0 || imageView.height == 0) return
        val fit = minOf(imageView.width.toFloat() / b.width, imageView.height.toFloat() / b.height)
        imageMatrix.reset()
        imageMatrix.postScale(fit, fit)
        imageMatrix.postTranslate((imageView.width - b.width * fit) / 2f, (imageView.height - b.height * fit) / 2f)
        scale = 1f
        imageView.imageMatrix = imageMatrix
    }

    /**
     * Multiplies the zoom by factor around (focusX, focusY), kept within 1x..8x of the fitted size.
     */
    fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        val imageView = view?.findViewById<ImageView>(R.id.image_view) ?: return
        // For example, scale 2 with factor 5 clamps to 8, so the matrix is scaled by f = 4.
        val newScale = (scale * factor).coerceIn(MIN_SCALE, MAX_SCALE)
        val f = newScale / scale
        // Reaching the minimum refits the picture instead of scaling, which also undoes any
        // panning.
        if (newScale <= MIN_SCALE) {
            fitToView(imageView)
        } else {
            // Scaling around the focus point keeps the spot under the fingers in place.
            imageMatrix.postScale(f, f, focusX, focusY)
            scale = newScale
            imageView.imageMatrix = imageMatrix
        }
        showScaleText()
    }

    private fun showScaleText() {
        view?.findViewById<TextView>(R.id.scaleText)?.let {
            // The scale is truncated, not rounded: 1.5 shows "150%".
            it.text = "${(scale * 100.0).toInt()}%"
            it.visibility = View.VISIBLE
            // Removing the pending hide first restarts the timer, so the text disappears one
            // second after the last change.
            it.removeCallbacks(hideScaleText)
            it.postDelayed(hideScaleText, 1000)
        }
    }

    private val hideScaleText = Runnable {
        view?.findViewById<View>(R.id.scaleText)?.visibility = View.GONE
    }

    private fun setupZoom(view: View) {
        // Throws if the layout has no image_view.
        val imageView = view.requireViewById<ImageView>(R.id.image_view)
        val scaleDetector = ScaleGestureDetector(requireContext(), object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
                return true
            }
        })
        val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                // ダブルタップで2倍 / 元に戻す
                zoomBy(if (scale > MIN_SCALE) MIN_SCALE / scale else 2f, e.x, e.y)
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // Panning works only while zoomed in. At fit size the drag is left unhandled.
                if (scale <= MIN_SCALE) return false
                // The scroll distances are the previous position minus the current one, so they
                // are negated to move the picture with the finger.
                imageMatrix.postTranslate(-distanceX, -distanceY)
                imageView.imageMatrix = imageMatrix
                return true
            }
        })
        // Every event goes to both detectors, and returning true consumes all touches on the
        // picture.
        imageView.setOnTouchListener { v, event ->
            scaleDetector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
            // While zoomed in, the pager keeps its hands off the drags
            v.parent?.requestDisallowInterceptTouchEvent(scale > MIN_SCALE)
            true
        }
    }

    /**
     * Saves the picture (its resolved address) to the image folder under saveFilename, or a name
     * made of the date.
     */
    fun saveImage(saveFilename: String?) {
        // Does nothing when neither address is known.
        val url = actualUrl ?: imageUrl ?: return
        val context = requireContext().applicationContext
        // For example, "pic.PNG?w=1" gives "png". A name with no dot, or a tail after the last dot
        // that is not 3 or 4 characters long, falls back to "jpg".
        val ext = url.substringBefore('?').substringAfterLast('.', "jpg").lowercase().takeIf { it.length in 3..4 } ?: "jpg"
        val mimeType = when (ext) {
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "image/jpeg"
        }
        // The name's own extension is dropped, so "cat.png" becomes "cat", and a name without a
        // dot is kept whole.
        val displayName = saveFilename?.substringBeforeLast('.') ?: MediaDownloadDelegate.createDisplayNameByDate(Date())
        lifecycleScope.launch {
            // The progress callback is ignored, and the returned message is shown as a toast.
            val message = MediaDownloadDelegate(context, logger).downloadAndSaveTo(url, mimeType, displayName, ext) { _, _ -> }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shares the picture's address with another app.
     */
    fun shareImage() {
        val url = actualUrl ?: imageUrl ?: return
        // Only the address is shared as text, not the picture's bytes.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        startActivity(Intent.createChooser(intent, null))
    }

    companion object {
        private const val MIN_SCALE = 1f
        private const val MAX_SCALE = 8f
    }
}
