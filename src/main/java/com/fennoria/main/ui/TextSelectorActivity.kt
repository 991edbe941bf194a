/*
 * Fills a text view from the "TEXT" extra and wires two buttons: copy sets the whole text as a
 * plain-text primary clip labelled "text", shows a toast and closes; cancel only closes.
 */
package com.fennoria.main.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.fennoria.main.MainResourceIds

/**
 * Shows a text (the "TEXT" extra) so that any part of it can be selected, or all of it copied.
 */
class TextSelectorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(MainResourceIds.layout.activity_text_selector)

        // A missing extra becomes an empty string, so copy then puts an empty clip.
        val text = intent.getStringExtra("TEXT") ?: ""
        // The !! throws if the layout lacks this id.
        findViewById<TextView>(MainResourceIds.id.text)!!.text = text

        findViewById<Button>(MainResourceIds.id.copy_button)!!.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
            // The toast reuses the copy menu string.
            Toast.makeText(this, com.fennoria.public_resource.R.string.menu_copy, Toast.LENGTH_SHORT).show()
            finish()
        }
        findViewById<Button>(MainResourceIds.id.cancel_button)!!.setOnClickListener {
            finish()
        }
    }
}
