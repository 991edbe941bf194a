/*
 * Shows a list dialog of users, one row per user built from the name, screen name, a label color
 * and a profile image. Tapping a row passes the user at that index to the listener and dismisses
 * the dialog. The last shown dialog is kept in a static field so the click listener can dismiss
 * it.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.fennoria.shared_core.TPConfig;
import com.fennoria.core.util.IconAlertDialogUtil;
import com.fennoria.core.util.IconItem;
import com.fennoria.domain.LabelColor;
import com.fennoria.domain.ProfileImage;

import java.util.ArrayList;

import jp.quasatro.util.MyLog;
import jp.quasatro.ui.DialogHelper;

import twitter4a.az;

public class UserSelectDialog {
	public interface OnSelectListener {
		void onSelected(az selectedUser);
	}

	/**
	 * Static and overwritten on every show call, so a click dismisses the most recently shown
	 * dialog.
	 */
	private static DialogHelper mCurrentDialog;
	
	public static void show(Activity activity, final ArrayList<az> users, final OnSelectListener selectListener) {

        DialogHelper.Builder builder = new DialogHelper.Builder(activity);

		// アイテムの初期化
		ArrayList<IconItem> items = new ArrayList<IconItem>();
		for( az user : users ){
			// Items are added in the same order as users, so the clicked index which maps straight
			// to users.get(which).
			addUserMenuItem(user, items);
		}

		final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				// Out-of-range indexes skip the listener, but the dialog is still dismissed.
				if( 0 <= which && which < users.size() ){
					selectListener.onSelected(users.get(which));
				}

				if( mCurrentDialog != null ){
					mCurrentDialog.dismiss();
				}
			}
		};
		builder.setAdapter(
				IconAlertDialogUtil.createAdapter( activity, items, l ),
				l 
		);

        // ダイアログ表示
		DialogHelper dialog = builder.create();
		// A BadTokenException, thrown when the window cannot be attached, is logged, and the
		// dialog is still stored in mCurrentDialog.
		try{
			dialog.show();
		}catch( WindowManager.BadTokenException e ){
			MyLog.logException(e);
		}
        mCurrentDialog = dialog;
	}

	/**
	 * ユーザーメニューアイテムを追加する
	 * 
	 * @param user
	 * @param items
	 */
	public static void addUserMenuItem(az user, ArrayList<IconItem> items ) {
		String displayText = user.getName();
		// For example, name "Foo" and screen name "foo" give the row text "Foo @foo".
		displayText += " @" + user.getScreenName();

		IconItem item = new IconItem(
	    		displayText,
	    		null	// 右のアイコンはとりあえず指定しない
	    );
	    
	    // ユーザー用ラベルカラーを設定する
	    item.setLeftLabelColor(LabelColor.getUserColor(user.getId()));
	    
	    // スクリーンネームアイテムのプロファイル画像
		item.setLeftIconUrl( ProfileImage.getUrlByQualitySetting(user) );

	    // Whether the left icon is rounded follows the global TPConfig.useRoundedThumbnail
	    // setting, read each time an item is built.
	    item.setLeftIconRounded( TPConfig.useRoundedThumbnail );
	    
	    items.add(item);
	}
	
}
