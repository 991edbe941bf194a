/*
 * Shows a four-entry menu for a hashtag: search it, tweet with it, remember it, or mute it. Click
 * positions are hard-coded against the order in which the icons are added. The caller passes the
 * tag without a leading `#`, and the code adds one where needed.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.b.a.a.a.a_2;
import com.b.a.a.a.e_2;
import com.fennoria.R;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.core.util.IconUtil;
import com.fennoria.domain.FuncColor;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.ComposeTweetUseCase;
import com.fennoria.usecase.MuteHashtagUseCase;

import java.util.ArrayList;

import jp.quasatro.ui.DialogHelper;

public class ShowHashtagMenuPresenter {
    private final TimelineFragment hashtagFragment;

    public ShowHashtagMenuPresenter(TimelineFragment fragment) {
        hashtagFragment = fragment;
    }
    public void showHashtagMenu(final String hashtag) {
        final Activity activity = hashtagFragment.getActivity();
        DialogHelper.Builder dialogBuilder = new DialogHelper.Builder(activity);
        // For hashtag "android" the title becomes "#android".
        dialogBuilder.setTitle("#" + hashtag);

        ArrayList<IconItem> iconItems = new ArrayList<>();
        iconItems.add(IconUtil.createIconItem(activity,
                R.string.hashtag_menu_search, a_2.SEARCH, FuncColor.view));
        iconItems.add(IconUtil.createIconItem(activity,
                R.string.hashtag_menu_tweet, e_2.HASH, FuncColor.twitterAction));
        iconItems.add(IconUtil.createIconItem(activity,
                R.string.hashtag_menu_remember, e_2.PIN, FuncColor.config));
        iconItems.add(IconUtil.createIconItem(activity,
                R.string.hashtag_menu_mute, a_2.MUTE, FuncColor.twitterActionDelete));

        // No parallel action list is used here, so the cases 0 to 3 below must be reordered
        // whenever `iconItems` is.
        dialogBuilder.setAdapter(
                IconAlertDialogUtil.createAdapter(activity, iconItems),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int position) {
                        switch (position) {
                        case 0: // ハッシュタグで検索
                            new ShowHashtagSearchActivityPresenter(hashtagFragment).showHashtagSearchActivity(hashtag);
                            break;
                        case 1: // ハッシュタグを付けてツイート
                            // The composed text starts with a space before the tag, so "android"
                            // becomes " #android".
                            new ComposeTweetUseCase(hashtagFragment).composeTweet(" #" + hashtag);
                            break;
                        case 2: // ハッシュタグを記憶
                            // Only this branch stores the bare tag and shows a toast.
                            hashtagFragment.addRecentHashtag(hashtag);
                            Toast.makeText(activity, R.string.hashtag_remembered,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        case 3: // ハッシュタグをミュート
                            // Mute receives the tag with its `#`, unlike the remember branch.
                            new MuteHashtagUseCase(hashtagFragment).confirmHashtagMute("#" + hashtag);
                            break;
                        }
                        // Runs after every choice, including positions no case matches.
                        hashtagFragment.safeCloseCurrentDialog();
                    }
                });
        final DialogHelper dialog = dialogBuilder.create();
        dialog.show();
    }

}
