/*
 * Shows a three-entry menu for an image URL: preview, open in browser, or save. Each click is
 * dispatched by its fixed position. The entity the URL came from travels with each action, so
 * media details such as video entities can be resolved from it.
 */
package com.fennoria.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;

import com.b.a.a.a.a_2;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.core.mediaurldispacher.MediaUrlDispatcher;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.ui.fragments.TimelineFragment;

import java.util.ArrayList;

import jp.quasatro.ui.DialogHelper;

import twitter4a.EntitySupport;
import twitter4a.MediaEntity;

public final class ShowImageUrlSubMenuPresenter {
    private final TimelineFragment mFragment;

    public ShowImageUrlSubMenuPresenter(TimelineFragment mFragment) {
        this.mFragment = mFragment;
    }

    public final TimelineFragment getMFragment() {
        return mFragment;
    }

    /**
     * `entitySupport` must be non-null, since the browser branch reads its media entities.
     */
    public final void show(final EntitySupport entitySupport, final String imageUrl) {
        FragmentActivity activity = mFragment.getActivity();

        DialogHelper.Builder dialogBuilder = new DialogHelper.Builder(activity);
        dialogBuilder.setTitle(R.string.image_menu);

        ArrayList<IconItem> iconItems = new ArrayList<IconItem>();
        iconItems.add(IconUtil.createIconItem(activity,
                R.string.image_menu_preview, a_2.PICTURE, FuncColor.view));
        iconItems.add(IconUtil.createIconItem(activity,
                R.string.browser_open_browser_button, a_2.GLOBE, FuncColor.share));
        iconItems.add(IconUtil.createIconItem(activity,
                R.string.image_menu_save, a_2.SAVE));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface d, int which) {
                // Positions 0 to 2 follow the order of `iconItems` above.
                switch (which) {
                    case 0:
                        MediaUrlPresenter.openMediaUrl(getMFragment(), entitySupport, imageUrl);
                        break;
                    case 1: // 拡張URLをブラウザで開く
                        String url = null;
                        // For an animated GIF or video the expanded URL of the matching media
                        // entity is opened; for any other URL, including a plain image, `imageUrl`
                        // itself is used.
                        MediaEntity mediaEntity = MediaUrlDispatcher.getMediaEntityIfAnimatedGifOrVideo(imageUrl, entitySupport.getMediaEntities());
                        if (mediaEntity != null) {
                            url = mediaEntity.getExpandedURL();
                        }

                        if (mediaEntity == null) {
                            url = imageUrl;
                        }
                        FennoRia fennoRiaActivity = getMFragment().getFennoRiaActivity();
                        fennoRiaActivity.openExternalBrowser(url);
                        break;
                    case 2:
                        getMFragment().saveImageOrVideoWithCheck(imageUrl, entitySupport);
                        break;
                }
                // Called after every branch, so the current dialog is closed whichever item was
                // chosen.
                getMFragment().safeCloseCurrentDialog();
            }
        };

        Context mFragmentContext = activity;
        ListAdapter adapter = IconAlertDialogUtil.createAdapter(mFragmentContext, iconItems);
        dialogBuilder.setAdapter(adapter, listener);

        dialogBuilder.create().show();
    }
}
