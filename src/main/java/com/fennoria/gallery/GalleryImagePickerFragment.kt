/*
 * Shows one folder's pictures in a grid and forwards taps to the hosting
 * GalleryImagePickerActivity. onViewCreated sets an adapter that reads uriList and the activity's
 * selectedUriList directly, so each change to either is followed by notifyDataSetChanged. The
 * picture URIs are queried on the IO dispatcher and copied into uriList on the main thread. The
 * bucket_id argument, set by the folder list, picks the folder.
 */
package com.fennoria.gallery

import android.content.ContentUris
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fennoria.gallery.databinding.FragmentGalleryImagePickerBinding
import com.fennoria.gallery.databinding.GalleryImagePickerItemBinding
import com.fennoria.shared_api.ImageViewerMediaParam
import com.fennoria.shared_core.asMainActivityProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The pictures of one folder (bucket_id argument; all pictures without it), newest first. A tap
 * selects or unselects a picture (the selection is the activity's); a long tap shows it in the
 * image viewer.
 */
class GalleryImagePickerFragment : Fragment() {

    private var binding: FragmentGalleryImagePickerBinding? = null

    /**
     * Picture URIs in grid order, newest first. Grid positions index into this list.
     */
    val uriList = ArrayList<Uri>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentGalleryImagePickerBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        // The cast makes GalleryImagePickerActivity the required host.
        val activity = requireActivity() as GalleryImagePickerActivity
        val adapter = ImageListAdapter(activity)
        b.myGridView.adapter = adapter

        b.myGridView.setOnItemClickListener { _, _, position, _ ->
            val uri = uriList.getOrNull(position) ?: return@setOnItemClickListener
            activity.toggleSelection(uri)
            // Redraws the cells so the check mark and highlight follow the selection, which lives
            // in the activity.
            adapter.notifyDataSetChanged()
        }
        // Returning true consumes the long press, so the tap listener does not also toggle the
        // picture. A position outside uriList is consumed as well.
        b.myGridView.setOnItemLongClickListener { _, _, position, _ ->
            val uri = uriList.getOrNull(position) ?: return@setOnItemLongClickListener true
            val intent = activity.asMainActivityProvider().activityProvider
                .createImageViewerActivityIntent(activity, ImageViewerMediaParam(uri.toString()))
            startActivity(intent)
            true
        }

        val bucketId = arguments?.getString("bucket_id")
        // The load is tied to the view's lifecycle and is cancelled if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch {
            val uris = withContext(Dispatchers.IO) { loadImages(activity, bucketId) }
            uriList.clear()
            uriList.addAll(uris)
            adapter.notifyDataSetChanged()
        }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * A null bucketId leaves out the where clause and lists every picture. Otherwise the id goes
     * in as a bound argument. The loop stops at IMAGE_COUNT_MAX, so at most the 1000 newest
     * pictures are listed.
     */
    private fun loadImages(context: Context, bucketId: String?): List<Uri> {
        val where = if (bucketId != null) MediaStore.Images.Media.BUCKET_ID + " = ?" else null
        val whereArgs = if (bucketId != null) arrayOf(bucketId) else null
        val uris = ArrayList<Uri>()
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, whereArgs, "date_modified desc"
        )?.use { cursor ->
            while (cursor.moveToNext() && uris.size < IMAGE_COUNT_MAX) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                uris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id))
            }
        }
        return uris
    }

    private inner class ImageListAdapter(private val activity: GalleryImagePickerActivity) : BaseAdapter() {
        override fun getCount() = uriList.size
        override fun getItem(position: Int) = uriList[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val itemBinding = convertView?.let { GalleryImagePickerItemBinding.bind(it) }
                ?: GalleryImagePickerItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            val uri = uriList[position]
            val selected = activity.selectedUriList.contains(uri)
            itemBinding.checkMark.visibility = if (selected) View.VISIBLE else View.GONE
            // The colored background shows behind the image as the selection highlight.
            itemBinding.root.setBackgroundColor(if (selected) Color.rgb(0x33, 0x99, 0xff) else Color.TRANSPARENT)
            // The 6 pixel padding on each side lets the blue background show as a frame around a
            // selected picture.
            itemBinding.imageView.setPadding(if (selected) 6 else 0, if (selected) 6 else 0, if (selected) 6 else 0, if (selected) 6 else 0)
            // The tag holds the URI the cell shows. A recycled cell that already shows this URI
            // keeps its image. Otherwise the image is cleared and a 200 by 200 load starts.
            if (itemBinding.imageView.tag != uri.toString()) {
                itemBinding.imageView.tag = uri.toString()
                itemBinding.imageView.setImageDrawable(null)
                GalleryImageLoadTask(itemBinding.root, parent.context.contentResolver, itemBinding.imageView, uri, 200, 200)
                    .parallelExecute()
            }
            return itemBinding.root
        }
    }

    companion object {
        /**
         * The most pictures loadImages lists for one folder.
         */
        const val IMAGE_COUNT_MAX = 1000
    }
}
