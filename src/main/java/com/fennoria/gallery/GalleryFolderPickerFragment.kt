/*
 * Lists the device's picture folders and opens one on tap. onViewCreated wires the list, loads the
 * folders from MediaStore on the IO dispatcher, then on the main thread fills folderList and sets
 * a FolderListAdapter over it. Clicks read the same folderList by position. A tap builds a
 * GalleryImagePickerFragment with the folder's bucket id as its bucket_id argument and hands it to
 * the host, which must be a GalleryImagePickerActivity because the activity is cast to it.
 */
package com.fennoria.gallery

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.fennoria.gallery.databinding.FragmentGalleryFolderPickerBinding
import com.fennoria.gallery.databinding.ListRowGalleryFolderPickerBinding
import jp.quasatro.util.MyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The gallery's folders (media buckets), newest first, each with its newest picture and count;
 * a tap opens the folder's pictures.
 */
class GalleryFolderPickerFragment : Fragment() {

    /**
     * One folder. bucketId filters the picture query on the next screen, and uri is the folder's
     * thumbnail picture.
     */
    class FolderItem(val bucketId: String, val name: String, val uri: Uri) {
        /**
         * The number of pictures in the folder. loadFolders adds one for each row it reads.
         */
        var count = 0
    }

    val folderList = ArrayList<FolderItem>()

    private var binding: FragmentGalleryFolderPickerBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentGalleryFolderPickerBinding.inflate(inflater, container, false).also { binding = it }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        // The empty view shows while the list has no adapter or an empty one, so it also shows
        // until the load ends.
        b.list.emptyView = b.empty
        b.list.setOnItemClickListener { _, _, position, _ ->
            val folderItem = folderList.getOrNull(position) ?: return@setOnItemClickListener
            MyLog.dd("position[$position][${folderItem.name}][${folderItem.bucketId}]")
            val nf = GalleryImagePickerFragment().apply {
                arguments = bundleOf("bucket_id" to folderItem.bucketId)
            }
            (activity as GalleryImagePickerActivity).changeFragment(nf, folderItem.name)
        }

        val context = requireContext()
        // The context is taken first because loadFolders runs off the main thread. The coroutine
        // is tied to the view's lifecycle, so it is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            val folders = withContext(Dispatchers.IO) { loadFolders(context) }
            folderList.clear()
            folderList.addAll(folders)
            b.list.adapter = FolderListAdapter(context, folderList)
        }
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * One pass over all pictures, newest first. The first row met for a bucket creates its item,
     * so that row's picture becomes the thumbnail, and each row adds one to its bucket's count.
     * Rows in buckets A, B, A give A (count 2, thumbnail from the first row) and then B (count 1).
     * The map keeps first-seen order, so folders are ordered by their newest picture. Rows with no
     * bucket id are skipped.
     */
    private fun loadFolders(context: Context): List<FolderItem> {
        val folders = LinkedHashMap<String, FolderItem>()
        context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
            MediaStore.Images.Media.DATE_MODIFIED + " desc"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)) ?: continue
                val item = folders.getOrPut(bucketId) {
                    // the newest picture of the folder is its thumbnail
                    val imageId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                    FolderItem(
                        bucketId,
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)) ?: "",
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId)
                    )
                }
                item.count++
            }
        }
        return folders.values.toList()
    }

    /**
     * Resource 0 is never inflated, because getView inflates or rebinds its own row. Each call
     * starts a 128 by 128 thumbnail load for the row's picture.
     */
    private class FolderListAdapter(context: Context, values: List<FolderItem>) :
        ArrayAdapter<FolderItem>(context, 0, values) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val rowBinding = convertView?.let { ListRowGalleryFolderPickerBinding.bind(it) }
                ?: ListRowGalleryFolderPickerBinding.inflate(LayoutInflater.from(context), parent, false)
            val item = getItem(position)!!
            rowBinding.folderName.text = item.name
            rowBinding.photoCount.text = item.count.toString()
            rowBinding.imageView.tag = item.uri.toString()
            GalleryImageLoadTask(rowBinding.root, context.contentResolver, rowBinding.imageView, item.uri, 128, 128)
                .parallelExecute()
            return rowBinding.root
        }
    }
}
