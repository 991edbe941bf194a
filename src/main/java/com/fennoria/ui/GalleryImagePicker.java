/*
 * Activity for picking up to mImageSelectMax images. It starts with GalleryFolderPickerFragment
 * and shows a folder's fragment in mainContent through myChangeFragment. mSelectedUriList holds
 * the chosen Uris, and myUpdateWidgets shows their count against the limit in the title and
 * enables OK only when the list is not empty. OK returns the Uris as strings under
 * SELECTED_URI_LIST, while cancel and the home button both go through onBackPressed.
 */
package com.fennoria.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.e_2;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.fennoria.R;
import com.fennoria.compose.ComposeActivityBase;

import java.util.ArrayList;

import jp.quasatro.a.h;

public class GalleryImagePicker extends e_2 {

    /**
     * Default 4, replaced in onCreate by the IMAGE_SELECT_MAX intent extra, which also defaults to
     * 4.
     */
    public int mImageSelectMax = 4;

    public String mCurrentFolderName = null;

    public static final int IMAGE_COUNT_MAX = 1000;

    /**
     * In this class it is only read: its size drives the title and the OK button, and its entries
     * form the OK result.
     */
    public final ArrayList<Uri> mSelectedUriList = new ArrayList<>(); // 選択された画像URI格納用

    public void myChangeFragment(Fragment fragment, String title) {
        // Title and OK state are refreshed, with the folder name as title, before the new fragment
        // is shown.
        h.a("GalleryImagePicker.myChangeFragment[" + title + "]");

        // AB上の画像カウントを更新
        myUpdateWidgets(title);
        getSupportActionBar().a(true);

        getSupportFragmentManager().a()
                .a(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit,
                        R.anim.fragment_slide_left_enter, R.anim.fragment_slide_right_exit)
                .a(R.id.mainContent, fragment).a().c();
    }

    protected void myUpdateWidgets(String currentFolderName) {
        // Stored so the title keeps the folder name; null falls back to the activity title string.
        // Example: folder "Camera" with 2 of 4 picked gives "Camera [2/4]".
        mCurrentFolderName = currentFolderName;

        int total = mSelectedUriList.size();

        String title;
        if (mCurrentFolderName == null) {
            title = getString(R.string.title_activity_gallery_image_picker);
        } else {
            title = mCurrentFolderName;
        }
        setTitle(title + " [" + total + "/" + mImageSelectMax + "]");

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setEnabled(total > 0);
    }

    @Override
    public void onBackPressed() {

        // When this holds, the title is reset to the activity title, with a null folder name,
        // before super.onBackPressed runs.
        if (getSupportFragmentManager().c() > 0) {
            // サブ画面表示中
            myUpdateWidgets(null);

            // HomeButton は消す
            getSupportActionBar().a(false);
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views created below.
        ComposeActivityBase.mySetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_image_picker);
        h.a("GalleryImagePicker.onCreate");


        mImageSelectMax = getIntent().getIntExtra("IMAGE_SELECT_MAX", 4);


        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 選択したファイル
                ArrayList<String> al = new ArrayList<>();
                for (Uri uri : mSelectedUriList) {
                    al.add(uri.toString());
                }

                Intent data = new Intent();
                data.putStringArrayListExtra("SELECTED_URI_LIST", al);
                setResult(-1, data);     // RESULT_OK
                finish();
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reuses the Back handling, including its title reset.
                onBackPressed();
            }
        });

        // Sets the first title with a 0 count, since the list starts empty, and so disables OK.
        myUpdateWidgets(null);


        // 最初は FolderPicker
        GalleryFolderPickerFragment nf = new GalleryFolderPickerFragment();
        getSupportFragmentManager().a()
                .a(R.id.mainContent, nf).c();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

}
