/*
 * Runs the gallery picker against PicturesProvider, which is registered under the MediaStore
 * authority before each test, so the picker's queries get its three rows. The test waits for the
 * folder list, opens the Camera folder and taps two pictures with a limit of one. It then checks
 * that OK returns only the URI of the first one tapped. The main looper is paused, so waitFor
 * idles it and polls until a view shows the expected count.
 */
package com.fennoria.gallery

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.GridView
import android.widget.ListView
import androidx.test.core.app.ApplicationProvider
import com.fennoria.App
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * The device's pictures as MediaStore lists them: two in Camera (newest first), one in Download.
 */
class PicturesProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Without a selection every row is returned. With one, only rows whose bucket id equals the
     * first argument are returned: "10" gives ids 3 and 1, in that order.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
        listOf(arrayOf<Any>(3L, "10", "Camera"), arrayOf<Any>(2L, "20", "Download"), arrayOf<Any>(1L, "10", "Camera"))
            .filter { selection == null || it[1] == args!![0] }
            .forEach { cursor.addRow(it) }
        return cursor
    }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class GalleryImagePickerActivityTest {

    private val app: App = ApplicationProvider.getApplicationContext()

    @Before
    fun pictures() {
        Robolectric.setupContentProvider(PicturesProvider::class.java, MediaStore.AUTHORITY)
    }

    /**
     * Picking pictures for a post: the folders are listed, a folder's pictures are tapped (no more
     * than the post can take) and OK hands their URIs back.
     */
    @Test
    fun picksPicturesOfAFolderForAPost() {
        val intent = Intent(app, GalleryImagePickerActivity::class.java).putExtra("IMAGE_SELECT_MAX", 1)
        val controller = Robolectric.buildActivity(GalleryImagePickerActivity::class.java, intent).setup()
        val activity = controller.get()

        val folders = waitFor { activity.findViewById<ListView>(android.R.id.list)?.takeIf { it.adapter?.count == 2 } }
        val folderFragment = activity.supportFragmentManager.fragments.first() as GalleryFolderPickerFragment
        // Camera holds ids 3 and 1, and Download holds id 2.
        assertEquals(listOf("Camera" to 2, "Download" to 1), folderFragment.folderList.map { it.name to it.count })
        // Nothing has been picked yet, so OK is off.
        assertFalse(activity.binding.okButton.isEnabled)

        // Position 0 is Camera. Its grid shows id 3 at position 0 and id 1 at position 1, so the
        // tap on position 1 picks id 1.
        folders.performItemClick(null, 0, 0)
        val grid = waitFor { activity.findViewById<GridView>(GalleryResources.id.myGridView)?.takeIf { it.adapter?.count == 2 } }
        grid.performItemClick(null, 1, 1)
        grid.performItemClick(null, 0, 0) // past the max of 1: ignored
        assertTrue(activity.binding.okButton.isEnabled)

        activity.binding.okButton.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Only id 1 was accepted, so the single URI is the external images URI with /1 appended.
        assertEquals(
            arrayListOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/1"),
            shadowOf(activity).resultIntent.getStringArrayListExtra("SELECTED_URI_LIST")
        )
    }

    /**
     * Polls for up to 10 seconds, idling the paused main looper before each try so posted work
     * runs. Returns the first non-null value, or throws AssertionError on timeout.
     */
    private fun <T> waitFor(block: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            block()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
