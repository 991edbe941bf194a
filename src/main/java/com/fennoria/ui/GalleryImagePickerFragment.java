/*
 * Shows a grid of device images, optionally limited to one MediaStore bucket, and lets the user
 * toggle which ones are selected. onCreate reads the bucket id from the arguments.
 * onActivityCreated then starts MyGalleryLoadTask, which queries external images newest first,
 * turns each row id into a content URI and installs an ImageListAdapter on the grid when it
 * finishes. Selection state is kept in the host GalleryImagePicker's mSelectedUriList and capped
 * by its mImageSelectMax; the click listener edits that list and the adapter reads it to draw
 * check marks. A long click opens the image in ImageViewerActivity.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fennoria.R;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.ThemeColor;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import jp.quasatro.util.LogUtil;
import jp.quasatro.util.ParallelAsyncTask;
import jp.quasatro.util.StringResources;

public class GalleryImagePickerFragment extends Fragment {

    /**
     * Null means no bucket filter, so every external image matches the query.
     */
    private String mBucketId = null;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LogUtil.debug("GalleryImagePickerFragment.onActivityCreated: bucket_id[" + mBucketId + "]");

        // The grid has no adapter until this task finishes, so the listeners set below only ever
        // run against the ImageListAdapter installed in onPostExecute.
        MyGalleryLoadTask myGalleryLoadTask = new MyGalleryLoadTask(this);
        myGalleryLoadTask.parallelExecute();

        // setup gridview -- item click
        GridView gridView = (GridView)getView().findViewById(R.id.myGridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter's list is indexed directly because its getItem returns the position,
                // not the URI.
                ImageListAdapter adapter = (ImageListAdapter)gridView.getAdapter();
                Uri uri = adapter.mUriList.get(position);
                // toggle image and hide/show check mark
                GalleryImagePicker activity = (GalleryImagePicker)getActivity();
                // A selected image is always deselected, but an unselected one is added only below
                // the cap: with mImageSelectMax 3 and three images selected, a fourth click
                // changes nothing, though the widgets are still refreshed.
                if (activity.mSelectedUriList.contains(uri)) {
                    // remove this image file from image list
                    activity.mSelectedUriList.remove(uri);
                } else {
                    if (activity.mSelectedUriList.size() < activity.mImageSelectMax) {
                        // add this image file to image list
                        activity.mSelectedUriList.add(uri);
                    }
                }
                // The data set is marked changed after the activity update so that getView redraws
                // every visible check mark from the new selection list.
                activity.myUpdateWidgets(activity.mCurrentFolderName);
                adapter.notifyDataSetChanged();
            }
        });
        // setup gridview -- item long click (open image viewer)
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ImageListAdapter adapter = (ImageListAdapter)gridView.getAdapter();
                Uri uri = adapter.mUriList.get(position);

                Intent intent = ImageViewerActivity.createIntent(getActivity(), uri.toString(), uri.toString());
                startActivity(intent);

                // disable next action
                return true;
            }
        });

        // theme
        gridView.setBackgroundResource(ThemeColor.isLightTheme(ThemeColor.theme) ? R.color.primary_material_light : R.color.primary_material_dark);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get extras
        Bundle args = getArguments();
        if (args != null) {
            // A missing key leaves mBucketId null, which loads all images.
            mBucketId = args.getString("bucket_id");
        }
        LogUtil.debug("GalleryImagePickerFragment.onCreate: bucket_id[" + mBucketId + "]");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_gallery_image_picker, container, false);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Internal Tasks
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private static class MyGalleryLoadTask extends ParallelAsyncTask<Void, Void, ArrayList<Uri>> {
        /**
         * A weak reference lets a destroyed fragment be collected while the query runs, so get()
         * is checked before each use.
         */
        private final WeakReference<GalleryImagePickerFragment> mFragmentRef;

        public MyGalleryLoadTask(GalleryImagePickerFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<Uri> doInBackground(Void... params) {
            long t = System.currentTimeMillis();

            ArrayList<Uri> tmpUriList = null;
            if (mFragmentRef.get() != null) {
                GalleryImagePickerFragment fragment = mFragmentRef.get();
                LogUtil.debug("MyGalleryLoadTask: bucket_id[" + fragment.mBucketId + "]");

                String where = null;
                String[] whereArgs = null;
                // The bucket id goes in as a bound argument of a placeholder selection, not
                // spliced into the string.
                if (fragment.mBucketId != null) {
                    where = MediaStore.Images.Media.BUCKET_ID + " = ?";
                    whereArgs = new String[]{fragment.mBucketId};
                }
                Activity activity = fragment.getActivity();
                // A detached fragment has no activity, which gives a null cursor and makes the
                // task return null. The "date_modified desc" order puts the newest images first,
                // so the cap keeps the most recent ones.
                Cursor cursor = activity == null ? null : activity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, whereArgs, "date_modified desc");
                if (cursor != null) {
                    // The initial capacity equals the read cap, so the list never grows while it
                    // is being filled.
                    tmpUriList = new ArrayList<>(1000);
                    int imageCount = 0;
                    // read at most 1000 images
                    if (cursor.moveToFirst()) {
                        while (true) {
                            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));

                            // Each row's _ID is appended to the external content URI to give a
                            // per-image content URI.
                            Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                            tmpUriList.add(uri);

                            imageCount++;
                            // The count is checked after the add and before moveToNext, so a
                            // cursor of 1500 rows yields exactly 1000 URIs and one of 10 rows
                            // yields 10.
                            if (imageCount >= 1000) {
                                break;
                            }
                            if (!cursor.moveToNext()) {
                                break;
                            }
                        }
                    }
                    LogUtil.elapsed("MyGalleryLoadTask: found " + imageCount + " images in {elapsed}ms", t);
                }
            }

            // The result is null when the fragment, its activity or the cursor is missing, and an
            // empty list when the query matches nothing.
            return tmpUriList;
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> resultList) {
            // A null list or a collected fragment ends the task without touching the grid.
            if (resultList == null || mFragmentRef.get() == null) {
                LogUtil.warn("MyGalleryLoadTask.onPostExecute: invalid situation");
                return;
            }
            LogUtil.debug("MyGalleryLoadTask.onPostExecute: uriList[" + resultList.size() + "]");

            super.onPostExecute(resultList);

            GalleryImagePickerFragment fragment = mFragmentRef.get();
            View fragmentView = fragment.getView();
            // The fragment's view can be destroyed while the query runs even if the fragment
            // object survives.
            if (fragmentView == null) {
                LogUtil.warn("MyGalleryLoadTask.onPostExecute: invalid view");
                return;
            } else {
                GridView gridView = (GridView) fragmentView.findViewById(R.id.myGridView);
                // A new adapter replaces any previous one, so selection marks come from the
                // activity list rather than from the adapter.
                gridView.setAdapter(new ImageListAdapter(fragment.getActivity(), resultList));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * The adapter casts its activity to GalleryImagePicker in getView to read the selection, so it
     * only works when hosted by that activity.
     */
    private static class ImageListAdapter extends BaseAdapter {
        private final Activity mActivity;
        private final ContentResolver mContentResolver;
        public final ArrayList<Uri> mUriList;

        public ImageListAdapter(Activity activity, ArrayList<Uri> uriList) {
            mActivity = activity;
            mContentResolver = activity.getContentResolver();
            mUriList = uriList;
        }

        @Override
        public final int getCount() {
            return mUriList.size();
        }

        @Override
        public final Object getItem(int position) {
            return position;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        /**
         * Holds the two child views of a cell so a recycled cell needs no findViewById; it is
         * stored as the cell view's tag.
         */
        class ViewHolder {
            public ImageView imageView;
            public ImageView checkMark;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View view;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // No parent is given because the layout params are replaced just below for every
                // cell.
                view = inflater.inflate(R.layout.gallery_image_picker_item, null);

                holder = new ViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.imageView);
                holder.checkMark = (ImageView) view.findViewById(R.id.checkMark);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // set layout size
            int w = StringResources.dpToPx(mActivity, 95);
            int h = StringResources.dpToPx(mActivity, 95);
            // Each cell is forced to a square of 95 dp, and the same pixel size is passed to the
            // loader as the target size.
            view.setLayoutParams(new AbsListView.LayoutParams(w, h));

            // set image
            Uri uri = mUriList.get(position);

            ImageView imageView = holder.imageView;
            // The image view's tag records the URI string last requested for it; a rebind with the
            // same URI, such as after a selection toggle, skips the reload and keeps the current
            // bitmap.
            String imageUri = (String) imageView.getTag();
            if (imageUri == null || !imageUri.equals(uri.toString())) {
                // hide imageView until the image is loaded
                imageView.setVisibility(View.INVISIBLE);

                // The tag is set and the old bitmap cleared before the load starts, so a recycled
                // cell never shows the previous image while it is hidden.
                imageView.setTag(uri.toString());
                imageView.setImageBitmap(null);

                new GalleryImageLoadTask(view, mContentResolver, imageView, uri, w, h).parallelExecute();
            }

            // toggle image
            GalleryImagePicker activity = (GalleryImagePicker) mActivity;
            // Check mark and highlight are recomputed on every bind from the activity's list.
            if (activity.mSelectedUriList.contains(uri)) {
                holder.checkMark.setVisibility(View.VISIBLE);
                holder.checkMark.setImageDrawable(
                        IconUtil.createIconicFontDrawable(mActivity, com.b.a.a.a.a_2.CHECK, 32, 0xff7bb026));
                imageView.setBackgroundColor(0xff1ab0d6);
            } else {
                // Both branches set visibility and background because a recycled cell may still
                // carry the selected look.
                holder.checkMark.setVisibility(View.GONE);
                imageView.setBackgroundColor(0x0); // transparent
            }

            return view;
        }
    }
}
