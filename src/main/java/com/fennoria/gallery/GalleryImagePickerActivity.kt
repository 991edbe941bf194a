/*
 * Hosts a two-step gallery pick. It starts on GalleryFolderPickerFragment, and changeFragment
 * swaps in a folder's picture grid on the back stack. The picked URIs live in selectedUriList,
 * which only toggleSelection changes here. Each change and each screen switch goes through
 * updateWidgets, which redraws the title count and enables or disables OK. The back key, the
 * toolbar's up arrow and Cancel all run the same back callback, which pops to the folder list or
 * finishes without setting a result.
 */
package com.fennoria.gallery

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.fennoria.R
import com.fennoria.gallery.databinding.ActivityGalleryImagePickerBinding
import com.fennoria.shared_api.SharedUtilProvider
import com.fennoria.shared_api.ThemeType
import jp.quasatro.util.MyLogger
import org.koin.android.ext.android.inject

/**
 * Picks up to IMAGE_SELECT_MAX pictures of the device's gallery: the folder list first, then the
 * pictures of a folder. OK returns the chosen URIs as strings under SELECTED_URI_LIST.
 */
class GalleryImagePickerActivity : AppCompatActivity() {

    val sharedUtilProvider: SharedUtilProvider by inject()

    private val logger = MyLogger("[GalleryImagePicker]: ")

    lateinit var binding: ActivityGalleryImagePickerBinding

    /**
     * Replaced in onCreate by the IMAGE_SELECT_MAX extra, which also defaults to 4.
     */
    var imageSelectMax = 4

    /**
     * The folder shown in the title, kept so toggleSelection can redraw the title unchanged. Null
     * means the folder list.
     */
    var currentFolderName: String? = null

    /**
     * Kept in tap order, and OK returns the URIs in that order.
     */
    val selectedUriList = ArrayList<Uri>() // 選択された画像URI格納用

    override fun onCreate(savedInstanceState: Bundle?) {
        // Config and theme are set before the layout is inflated below.
        sharedUtilProvider.setupApplicationConfig(this, logger)
        sharedUtilProvider.setTheme(this, ThemeType.NoToolbar)
        super.onCreate(savedInstanceState)

        binding = ActivityGalleryImagePickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar1)

        imageSelectMax = intent.getIntExtra("IMAGE_SELECT_MAX", 4)

        binding.okButton.setOnClickListener {
            val al = ArrayList<String>()
            selectedUriList.forEach { al.add(it.toString()) }
            setResult(RESULT_OK, Intent().putStringArrayListExtra("SELECTED_URI_LIST", al))
            finish()
        }

        binding.cancelButton.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // A back stack entry means that a folder's grid, pushed by changeFragment, is on
                // screen.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    // フォルダ一覧に戻る
                    supportFragmentManager.popBackStack()
                    updateWidgets(null)
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                } else {
                    finish()
                }
            }
        })

        updateWidgets(null)

        // On recreation the fragment manager restores the shown fragment itself, so the folder
        // list is added only on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(GalleryResources.id.mainContent, GalleryFolderPickerFragment())
                .commit()
        }
    }

    fun changeFragment(fragment: Fragment, title: String?) {
        logger.dd { "[$title]" }
        updateWidgets(title)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportFragmentManager.beginTransaction()
            .replace(GalleryResources.id.mainContent, fragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * With folder Camera, two picks and a maximum of 4, the title is "Camera [2/4]" and OK is
     * enabled. With no picks, OK is disabled.
     */
    fun updateWidgets(currentFolderName: String?) {
        this.currentFolderName = currentFolderName
        val total = selectedUriList.size
        val title = currentFolderName ?: getString(R.string.title_activity_gallery_image_picker)
        setTitle("$title [$total/$imageSelectMax]")
        binding.okButton.isEnabled = total > 0
    }

    /**
     * Selects the picture, or unselects it when selected; past IMAGE_SELECT_MAX a new one is
     * ignored.
     */
    fun toggleSelection(uri: Uri) {
        if (selectedUriList.contains(uri)) {
            selectedUriList.remove(uri)
        } else if (selectedUriList.size < imageSelectMax) {
            selectedUriList.add(uri)
        }
        updateWidgets(currentFolderName)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow goes through the dispatcher so it acts exactly like back.
        if (item.itemId == android.R.id.home) {
            onBackPressedDispatcher.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
