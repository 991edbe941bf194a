/*
 * Lists the device's image folders for picking. onActivityCreated puts an adapter over mFolderList
 * and starts MyFolderLoadTask. That task queries MediaStore images newest first, groups the rows
 * by bucket id into FolderItem entries with counts and a thumbnail Uri, and puts an "All" entry
 * first; its onPostExecute copies the result into mFolderList and notifies the adapter.
 * FolderListAdapter draws each row and starts a GalleryImageLoadTask per thumbnail, using the
 * ImageView tag to skip reloads. Tapping a row opens GalleryImagePickerFragment with that folder's
 * bucket id through the GalleryImagePicker activity.
 */
package com.fennoria.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.i;
import android.support.v4.app.u;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennoria.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;

import jp.quasatro.a.g;
import jp.quasatro.a.h;

public class GalleryFolderPickerFragment extends u {

    /**
     * One list row. For a bucket, uri is the first image met, which with the date-descending query
     * is the most recently modified one. For "All", bucketId stays null, and uri stays null until
     * some image is read.
     */
    static class FolderItem {
        public String name = "";
        public int photoCount = 0;
        public String bucketId = null;
        public Uri uri;
    }

    private ArrayAdapter<FolderItem> mAdapter;
    private LinkedList<FolderItem> mFolderList;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter wraps this same list, so the load task's onPostExecute fills it and
        // notifyDataSetChanged shows the result.
        mFolderList = new LinkedList<>();
        mAdapter = new FolderListAdapter(getActivity(), getActivity().getContentResolver(), mFolderList);
        setListAdapter(mAdapter);

        new MyFolderLoadTask(this).parallelExecute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery_folder_picker, container, false);
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        h.a("GalleryFolderPickerFragment.onListItemClick: position[" + position + "]");

        // Positions outside mFolderList are ignored.
        if (position<0 || position >= mFolderList.size()) {
            return;
        }

        FolderItem folderItem = mFolderList.get(position);

        h.a("GalleryFolderPickerFragment.onListItemClick: position[" + position + "][" + folderItem.name + "][" + folderItem.bucketId + "]");

        // GalleryImagePickerFragmentに遷移する
        GalleryImagePicker activity = (GalleryImagePicker)getActivity();
        Fragment nf = new GalleryImagePickerFragment();
        Bundle args = new Bundle();
        // For the "All" row bucketId is null, so a null bucket_id is passed on.
        args.putString("bucket_id", folderItem.bucketId);
        nf.setArguments(args);
        // The folder name becomes the title set by myChangeFragment.
        activity.myChangeFragment(nf, folderItem.name);
    }

    private static class FolderListAdapter extends ArrayAdapter<FolderItem> {

        private final ContentResolver mContentResolver;

        public FolderListAdapter(Context context, ContentResolver contentResolver, LinkedList<FolderItem> values) {
            super(context, android.R.layout.simple_list_item_1, values);
            mContentResolver = contentResolver;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row may still hold another folder's tag and bitmap; the tag check below
            // handles that.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.list_row_gallery_folder_picker, parent, false);
            }

            FolderItem folderItem = getItem(position);

            TextView fileName = (TextView)row.findViewById(R.id.folder_name);
            fileName.setText(folderItem.name);

            // 件数
            TextView photoCount = (TextView)row.findViewById(R.id.photo_count);
            photoCount.setText("" + folderItem.photoCount);


            // 画像読み込み
            Uri imageUri = folderItem.uri;
            ImageView imageView = (ImageView)row.findViewById(R.id.imageView);
            // The tag holds the Uri string last requested for this view. GalleryImageLoadTask
            // compares it on completion, so a late result for a recycled row is dropped.
            String tag = (String)imageView.getTag();
            // No Uri, for example the "All" row when the cursor had no rows, clears both tag and
            // bitmap so a recycled thumbnail does not linger.
            if (imageUri == null) {
                imageView.setTag(null);
                imageView.setImageBitmap(null);
            } else if (tag != null && tag.equals(imageUri.toString())) {
                // 読み込み済みなのでskip
                h.a(" skip loading[" + imageUri + "][" + position + "]");
            } else {
                // 読み込み中
                imageView.setVisibility(View.INVISIBLE);
                // The view stays hidden until the load task sets a bitmap. The tag is set before
                // the task starts so that the task's captured Uri matches it.
                imageView.setTag(imageUri.toString());
                imageView.setImageBitmap(null);
                // Square target: the folder row height is used as both the width and the height of
                // the box.
                int imageSize = getContext().getResources().getDimensionPixelSize(R.dimen.gallery_folder_height);
                new GalleryImageLoadTask(row, mContentResolver, imageView, imageUri, imageSize, imageSize).parallelExecute(new String[0]);
            }

            return row;
        }
    }

    /**
     * Holds the fragment weakly, so a pending load does not keep a destroyed fragment alive.
     */
    private static class MyFolderLoadTask extends g<Void, Void, LinkedList<FolderItem>> {

        private final WeakReference<GalleryFolderPickerFragment> mFragmentRef;

        public MyFolderLoadTask(GalleryFolderPickerFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected LinkedList<FolderItem> doInBackground(Void... params) {
            long t = System.currentTimeMillis();
            
            // Returns null when the fragment or its activity is gone or the query gives no cursor;
            // onPostExecute then only closes the dialog.
            if (mFragmentRef.get()==null) {
                return null;
            }
            
            GalleryFolderPickerFragment fragment = mFragmentRef.get();

            i activity = fragment.getActivity();
            if (activity==null) {
                return null;
            }
            
            // With date-modified descending order, the first row seen for each bucket is its
            // newest image, and that becomes the folder thumbnail.
            Cursor cursor = activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
            if (cursor==null) {
                return null;
            }

            // create list of folders
            HashMap<String, FolderItem> map = new HashMap<>();

            // Built apart from the adapter's list. onPostExecute copies it in and notifies the
            // adapter.
            LinkedList<FolderItem> folderList = new LinkedList<>();

            // insert "All" entry
            FolderItem allImagesFolder = new FolderItem();
            // Starts at 0 so the check below can spot the very first row; it rises once per row
            // read without error.
            allImagesFolder.photoCount = 0;
            allImagesFolder.name = "All";
            folderList.add(allImagesFolder);

            // The moveToFirst result is not used; the loop runs on getCount. For an empty cursor
            // the list holds only "All", with count 0 and no uri.
            cursor.moveToFirst();
            int total = cursor.getCount();
            for (int i = 0; i < total; i++) {
                try {
                    String bucketId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                    // Example: rows with bucket ids A, B, A give "All" (3), A (2) and B (1), in
                    // that order.
                    FolderItem item = map.get(bucketId);
                    if (item == null) {
                        // ID登録
                        item = new FolderItem();
                        item.name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        item.bucketId = bucketId;
                        item.photoCount = 1;


                        // 画像Uriを取得
                        long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                        item.uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);

                        map.put(bucketId, item);
                        folderList.add(item);

                        // "All" に先頭画像を設定
                        if (allImagesFolder.photoCount == 0) {
                            allImagesFolder.uri = item.uri;
                        }
                    } else {
                        item.photoCount++;
                    }
                } catch(IllegalStateException e) {
                    // not handled
                    h.b(e);
                    // A cursor error ends the scan. The folders found so far are still returned,
                    // and "All" counts only the rows read before the failing one.
                    break;
                } catch(StaleDataException e) {
                    // not handled
                    h.b(e);
                    break;
                }

                // Counted only after the row's bucket was read without error.
                allImagesFolder.photoCount++;

                // 次へ
                try {
                    // An error while advancing also ends the scan, and the counts from rows
                    // already read are kept.
                    cursor.moveToNext();
                } catch(IllegalStateException e) {
                    // not handled
                    h.b(e);
                    break;
                } catch(StaleDataException e) {
                    // not handled
                    h.b(e);
                    break;
                } catch(NullPointerException e) {
                    // not handled
                    h.b(e);
                    break;
                }
            }

            h.c("found " + folderList.size() + " folders in {elapsed}ms", t);

            return folderList;
        }

        @Override
        protected void onPostExecute(LinkedList<FolderItem> folderItems) {
            if (folderItems==null) {
                myCloseProgressDialog();
                return;
            }
            if (mFragmentRef.get()==null) return;

            super.onPostExecute(folderItems);

            // The fragment's list is refilled in place rather than replaced, because
            // FolderListAdapter holds this same list object.
            mFragmentRef.get().mFolderList.clear();
            mFragmentRef.get().mFolderList.addAll(folderItems);
            mFragmentRef.get().mAdapter.notifyDataSetChanged();
            myCloseProgressDialog();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog opened here is closed in onPostExecute.
            myShowProgressDialog(mFragmentRef.get().getActivity(), "Loading...");
        }
    }

}
