/*
 * Shows a swipeable set of images, one ImageViewerFragment per URL. createIntent re-enables the
 * component through PackageManager and packs the URL array, selected index and browse URL into the
 * intent; media entities travel through a static field instead. onCreate takes its data from saved
 * state, the intent or a bare data URI, checks the index and builds the pager.
 * MySectionsPagerAdapter records each page's fragment tag so getCurrentFragment can reach the
 * visible page. The footer buttons send rotate and save to that fragment, and the menu button
 * offers opening in a browser and an image search.
 */
package com.fennoria.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.b.a.a.a.a_2;
import com.fennoria.R;
import com.fennoria.common.ui.view.MyViewPager;
import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.mediaurldispacher.MediaUrlDispatcher;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconUtil;
import com.fennoria.core.util.TPCoreUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.util.TPUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import jp.quasatro.ui.dialog.AlertDialogBuilder;
import jp.quasatro.util.AppLog;
import jp.quasatro.util.DisplayUtil;
import jp.quasatro.util.StringUtil;

import twitter4a.MediaEntity;

public class ImageViewerActivity extends AppCompatActivity {

    private MyViewPager mViewPager;
    /**
     * One URL per page. After onCreate passes its checks this is non-null, and its length is the
     * adapter's page count.
     */
    private String[] mImageUrls = null;
    private String mBrowseUrl = null;
    /**
     * Static, so it is shared by every instance in the process. Only the array createIntent
     * overload writes it, and onDestroy clears it, so a later launch overwrites whatever an
     * earlier one left.
     */
    public static MediaEntity[] sMediaEntities = null;
    private MySectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * Wraps the single URL in a one-element array with index 0, so onCreate treats both overloads
     * alike. It leaves sMediaEntities as it was.
     */
    public static Intent createIntent(Context context, String actualMediaUrl, String browseUrl) {
        // The component may have been switched off with setImageViewerActivityEnabledState(false);
        // re-enabling it first lets the explicit intent resolve.
        enableImageViewerActivity(context);

        AppLog.debug("ImageViewerActivity.createIntent: urls[" + actualMediaUrl + "]");

        // 表示するURLを１個に限定して起動
        Intent intent = new Intent(context, ImageViewerActivity.class);

        // ブラウザで開くURL
        intent.putExtra("BrowseUrl", browseUrl);

        // 表示するURL
        intent.putExtra("URLS", new String[]{actualMediaUrl});

        // 選択インデックスの設定
        intent.putExtra("SELECTED_INDEX", 0);
        return intent;
    }

    public static Intent createIntent(Context context, String[] srcUrls, int selectedIndex, MediaEntity[] mediaEntities,
                                      String browseUrl) {
        enableImageViewerActivity(context);

        AppLog.debug("ImageViewerActivity.createIntent: urls[" + (srcUrls == null ? "null" : srcUrls.length)
                + "], index[" + selectedIndex + "]");

        Intent intent = new Intent(context, ImageViewerActivity.class);

        // ブラウザで開くURL
        intent.putExtra("BrowseUrl", browseUrl);

        // 表示するURL
        intent.putExtra("URLS", srcUrls);

        // 選択インデックスの設定
        intent.putExtra("SELECTED_INDEX", selectedIndex);

        // A null argument clears any entities left from an earlier launch instead of keeping them.
        if (mediaEntities != null) {
            // Intentには載せず、staticなメンバ変数に格納しておく
            sMediaEntities = mediaEntities;
        } else {
            sMediaEntities = null;
        }

        return intent;
    }

    private static void enableImageViewerActivity(Context context) {
        setImageViewerActivityEnabledState(context, true);
    }

    /**
     * Enabling restores the manifest default rather than forcing the enabled state. DONT_KILL_APP
     * keeps the running process alive when the state changes.
     */
    public static void setImageViewerActivityEnabledState(Context context, boolean enabled) {
        AppLog.trace("[" + enabled + "]");
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context.getPackageName(), ImageViewerActivity.class.getName()),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Comes before super.onCreate and setContentView, so the theme is in place before any view
        // is inflated.
        TPCoreUtil.setThemeWithToolbar(this);
        super.onCreate(savedInstanceState);
        AppLog.info("[" + android.os.Process.myPid() + "]");

        TPCoreUtil.setupApplicationConfig(this);


        // 画面の向き
        setRequestedOrientation(TPConfig.screenOrientation);

        setContentView(R.layout.activity_image_viewer);


        // 選択インデックスの取得
        int selectedIndex;

        // intentからデータ取得
        Intent intent = getIntent();
        // After recreation, the URL list and the visible page come from the bundle. The browse URL
        // is read from the intent in both branches.
        if (savedInstanceState != null) {
            AppLog.trace("データ復元");
            mImageUrls = savedInstanceState.getStringArray("IMAGE_URLS");
            selectedIndex = savedInstanceState.getInt("VISIBLE_IMAGE_INDEX");
            mBrowseUrl = intent.getStringExtra("BrowseUrl");
        } else {
            AppLog.trace("データ取得");
            // 表示画像情報
            mImageUrls = intent.getStringArrayExtra("URLS");

            // 選択インデックスの取得
            selectedIndex = intent.getIntExtra("SELECTED_INDEX", 0);

            mBrowseUrl = intent.getStringExtra("BrowseUrl");
        }


        // Covers launches that carry only a data URI and no URLS extra; the URI becomes a one-page
        // list. With neither, the activity shows a toast and closes.
        if (mImageUrls == null) {
            // intentから裸Uriを取得
            Uri imageUri = intent.getData();
            if (imageUri == null) {
                AppLog.warn("Invalid images: no urls");
                Toast.makeText(this, "Invalid images", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mImageUrls = new String[]{imageUri.toString()};
        }

        // Only the upper bound is checked. For example, 3 URLs with index 3 show "Invalid image
        // index" and finish before any pager setup.
        if (selectedIndex >= mImageUrls.length) {
            AppLog.warn("Invalid image index: index[" + selectedIndex + "], length[" + mImageUrls.length + "]");
            Toast.makeText(this, "Invalid image index", Toast.LENGTH_LONG).show();
            finish();
            return;
        }


        // 画像ごとのフラグメントを返すアダプタ
        mSectionsPagerAdapter = new MySectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (MyViewPager) findViewById(R.id.pager);
        // With 5 pages kept on each side of the current one, a set of up to 11 images keeps every
        // page's fragment alive.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // 前後の画像を5枚まで先読みしておく
        mViewPager.setOffscreenPageLimit(5);

        // margin between pages
        mViewPager.setPageMargin(DisplayUtil.dipToPixel(this, 1));

        // インジケータ
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(mViewPager);
        // mLastCurrentPage starts at -1, so the first settle after creation always counts. The
        // SETTLING check then acts once per page change, and onPageSelected keeps the value
        // current. Swipe is turned off only when the fragment reports its image is not small on
        // screen.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int mLastCurrentPage = -1;

            @Override
            public void onPageScrollStateChanged(int state) {
                int currentPage = mViewPager.getCurrentItem();
                // SETTLING への遷移時
                if (state == ViewPager.SCROLL_STATE_SETTLING && currentPage != mLastCurrentPage) {
                    mLastCurrentPage = currentPage;
                    AppLog.trace("tab changed[" + currentPage + "], swipe[" + isSwipeEnabled() + "]");

                    ImageViewerFragment imageViewerFragment = getCurrentFragment();
                    if (imageViewerFragment != null) {
                        if (imageViewerFragment.isSmallInScreen() == false) {
                            // 小さい画像の場合はViewPagerのスワイプを無効にしない
                            AppLog.trace(" swipe disabled");
                            setSwipeEnabled(false);
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mLastCurrentPage = position;
            }
        });

        // 画像が1枚だったり0枚の場合はインジケータを出さない
        if (mImageUrls.length <= 1) {
            View indicatorView = findViewById(R.id.indicator);
            indicatorView.setVisibility(View.GONE);
        }

        // インデックス指定してタブ選択
        mViewPager.setCurrentItem(selectedIndex);

        // 回転ボタン
        {
            ImageButton turnLeftButton = (ImageButton) findViewById(R.id.turnLeftButton);
            turnLeftButton.setImageDrawable(IconUtil.createIconicFontDrawable(this, a_2.CCW));
            turnLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageViewerFragment imageViewerFragment = getCurrentFragment();
                    if (imageViewerFragment != null) {
                        imageViewerFragment.doRotateLeft();
                    }
                }
            });

            ImageButton turnRightButton = (ImageButton) findViewById(R.id.turnRightButton);
            turnRightButton.setImageDrawable(IconUtil.createIconicFontDrawable(this, a_2.CW));
            turnRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageViewerFragment imageViewerFragment = getCurrentFragment();
                    if (imageViewerFragment != null) {
                        imageViewerFragment.doRotateRight();
                    }
                }
            });
        }


        // 保存ボタン
        {
            ImageButton saveButton = (ImageButton) findViewById(R.id.saveButton);
            saveButton.setImageDrawable(IconUtil.createIconicFontDrawable(this, a_2.SAVE));
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageViewerFragment imageViewerFragment = getCurrentFragment();
                    if (imageViewerFragment != null) {
                        // Goes through the permission dispatcher. The save confirmation appears at
                        // once if storage write permission is held; otherwise the user first sees
                        // a rationale or a permission request.
                        ImageViewerFragmentPermissionsDispatcher.showImageDumpConfirmDialogWithPermissionCheck(imageViewerFragment);
                    }
                }
            });
        }

        // メニューボタン
        {
            ImageButton menuButton = (ImageButton) findViewById(R.id.menu_button);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMyOptionsMenu(v);
                }
            });
        }
    }

    /**
     * Builds the options dialog. When the current image's size is known, the message shows its
     * file name and pixel size. The list always has browser open first and image search second.
     */
    private void showMyOptionsMenu(View v) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this);


        final ArrayList items = new ArrayList<>();

        // 画像のファイル名とサイズを表示
        ImageViewerFragment imageViewerFragment = getCurrentFragment();
        // Both dimensions must be positive. For example, a URL ending in /media/abc.jpg with
        // 1200x800 gives the message "abc.jpg (1200x800)".
        if (imageViewerFragment != null && imageViewerFragment.mOriginalWidth > 0 && imageViewerFragment.mOriginalHeight > 0) {

            Uri imageUri = Uri.parse(imageViewerFragment.getImageUrl());
            String footerMessage = imageUri.getLastPathSegment() + " ("
                    + imageViewerFragment.mOriginalWidth + "x" + imageViewerFragment.mOriginalHeight + ")";
            builder.setMessage(footerMessage);

        }


        // ブラウザで開く
        {
            items.add(IconUtil.createIconItem(this, R.string.browser_open_browser_button, a_2.GLOBE, FuncColor.share));
        }


        // Google画像検索
        {
            String title = "Google Image Search";
            items.add(IconUtil.createIconItem(this, title, a_2.SEARCH, FuncColor.view));
        }


        // show
        builder.setAdapter(
                IconAlertDialogUtil.createAdapter(this, items),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ignores click positions outside the item list.
                        if (which < 0 || which >= items.size()) {
                            return;
                        }


                        final int itemId = which;

                        // The case numbers match the order in which items were added above.
                        // Inserting an item earlier in the list would shift these cases.
                        switch (itemId) {
                            case 0:
                                showExternalBrowser();
                                break;

                            case 1:
                                doGoogleImageSearch();
                                break;
                        }
                    }
                }
        );

        builder.create().show();
    }

    private void doGoogleImageSearch() {
        // Google画像検索
        int currentFragmentIndex = getCurrentFragmentIndex();
        // Does nothing when the current page index falls outside the URL array.
        if (currentFragmentIndex >= 0 && currentFragmentIndex < mImageUrls.length) {
            String imageUrl = mImageUrls[currentFragmentIndex];
            // Media page URLs are first resolved to the actual media URL. The result is then
            // URL-encoded so its own ? and & characters don't break the search query string.
            if (MediaUrlDispatcher.isMediaUrl(imageUrl)) {
                imageUrl = MediaUrlDispatcher.getActualMediaUrl(imageUrl, true);
            }

            String urlString = "https://www.google.com/searchbyimage?safe=off&site=search&image_url=" + StringUtil.urlEncode(imageUrl);
            TPUtil.openExternalBrowser(this, urlString);
        }
    }

    private void showExternalBrowser() {
        TPUtil.openExternalBrowser(this, mBrowseUrl);
    }

    /**
     * Returns null before the pager and adapter exist, or when no fragment tag has been recorded
     * yet for the current page, so every caller checks for null.
     */
    private ImageViewerFragment getCurrentFragment() {
        ImageViewerFragment imageViewerFragment = null;
        if (mViewPager != null && mSectionsPagerAdapter != null) {
            int currentItem = mViewPager.getCurrentItem();
            imageViewerFragment = mSectionsPagerAdapter.getFragment(currentItem);
        }
        return imageViewerFragment;
    }

    /**
     * Needs onCreate to have assigned mViewPager.
     */
    public int getCurrentFragmentIndex() {
        return mViewPager.getCurrentItem();
    }

    public int getImageCount() {
        return mImageUrls.length;
    }

    public boolean isSwipeEnabled() {
        if (mViewPager != null) {
            return mViewPager.isSwipeEnabled();
        }
        return false;
    }

    public void setSwipeEnabled(boolean enabled) {
        if (mViewPager != null) {
            mViewPager.setSwipeEnabled(enabled);
        }
    }

    @Override
    protected void onDestroy() {
        AppLog.info("[" + android.os.Process.myPid() + "]");
        // Clearing the static array keeps this launch's entities from reaching a later viewer
        // opened through the single-URL overload, which does not reset it.
        sMediaEntities = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.info("[" + android.os.Process.myPid() + "]");
    }

    /**
     * Saves the URL list and the visible page, which onCreate reads back from the bundle to
     * rebuild at the same position.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AppLog.trace("データ保存");
        outState.putStringArray("IMAGE_URLS", mImageUrls);
        outState.putInt("VISIBLE_IMAGE_INDEX", mViewPager.getCurrentItem());
        outState.putString("BrowseUrl", mBrowseUrl);
    }

    /**
     * Only the visible page's fragment hears about focus changes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        ImageViewerFragment imageViewerFragment = getCurrentFragment();
        if (imageViewerFragment != null) {
            imageViewerFragment.onWindowFocusChangedByActivity(hasFocus);
        }
    }

    @Override
    public void onLowMemory() {
        AppLog.trace("");
        super.onLowMemory();
    }


    /**
     * Starts fading only while the footer is visible. The indicator fades too if visible; it stays
     * hidden for a single image.
     */
    public void hideButton() {
        View footerToolbar = findViewById(R.id.footerToolbar);
        if (footerToolbar.getVisibility() == View.VISIBLE) {
            footerToolbar.startAnimation(ImageViewerFragment.makeFadeOutAnimation(footerToolbar));
            View indicatorView = findViewById(R.id.indicator);
            if (indicatorView.getVisibility() == View.VISIBLE) {
                indicatorView.startAnimation(ImageViewerFragment.makeFadeOutAnimation(indicatorView));
            }
        }
    }

    /**
     * Follows the onCreate rule: the indicator appears only when there is more than one image.
     */
    public void showButton() {
        findViewById(R.id.footerToolbar).setVisibility(View.VISIBLE);
        if (mImageUrls.length > 1) {
            findViewById(R.id.indicator).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class MySectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Maps page position to the tag FragmentManager gave that page's fragment. instantiateItem
         * fills it, and getFragment looks fragments up by it.
         */
        private final SparseArray<String> mFragmentTags;

        private final FragmentManager mFragmentManager;

        public MySectionsPagerAdapter(FragmentManager fm) {
            super(fm);

            mFragmentManager = fm;

            mFragmentTags = new SparseArray<>();
        }

        /**
         * Returns null if the position was never instantiated or the manager no longer holds a
         * fragment with that tag.
         */
        public ImageViewerFragment getFragment(int position) {
            String tag = mFragmentTags.get(position);
            if (tag == null) {
                return null;
            }
            return (ImageViewerFragment) mFragmentManager.findFragmentByTag(tag);
        }

        /**
         * A position past the URL array gets a fragment with index 0 and a null URL rather than
         * throwing.
         */
        @Override
        public Fragment getItem(int position) {
            AppLog.debug("MySectionsPagerAdapter.getItem[" + position + "] of [" + mImageUrls.length + "]");
            ImageViewerFragment imageViewerFragment = new ImageViewerFragment();

            if (position >= mImageUrls.length) {
                imageViewerFragment.setFragmentInfo(0, null);
            } else {
                imageViewerFragment.setFragmentInfo(position, mImageUrls[position]);
            }
            return imageViewerFragment;
        }

        @Override
        public int getCount() {
            return mImageUrls.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "[" + position + "]";
        }

        /**
         * The super call returns either a fragment it already had or a newly added one. The tag is
         * stored each time, so the map stays current after the activity is recreated.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object obj = super.instantiateItem(container, position);

            if (obj instanceof Fragment) {
                Fragment fragment = (Fragment) obj;
                String tag = fragment.getTag();
                mFragmentTags.put(position, tag);
            }

            return obj;
        }
    }
}
