/*
 * Builds the list adapter for icon dialogs and loads each row's left icon. getView takes the icon
 * from a URL, a Drawable or a resource id, can replace it with a site favicon, colors an indicator
 * strip, and routes clicks either to the item's own listener or to a dialog-style listener. URL
 * icons go through prepareLeftIcon, which draws from ImageCache on a hit and otherwise shows a
 * placeholder and starts a background load task. Non-square cached bitmaps need a cut version,
 * which is taken from the cache under the URL plus ":cut" or produced by another task.
 */
package com.fennoria.core.util;

import android.content.Context;
import com.fennoria.shared_core.util.TPImageUtil;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennoria.common.ImageCache;
import com.fennoria.core.R;
import com.fennoria.core.ui.ImageLoadTaskForIconAlertDialogTextView;
import com.fennoria.core.ui.InscribeCutImageTaskForAlertDialogTextView;
import com.fennoria.domain.ThemeColor;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.util.Logger;
import jp.quasatro.util.StringResources;

public class IconAlertDialogUtil {

	static class MyListAdapter extends ArrayAdapter<IconItem> {
		public MyListAdapter(Context context, int resource, int textViewResourceId, List<IconItem> objects) {
			super(context, resource, textViewResourceId, objects);
		}
	}

	/**
	 * Variant with no click listener, so rows whose item has no iconItemClickListener are not
	 * clickable.
	 */
	public static ArrayAdapter<IconItem> createAdapter(Context context, ArrayList<IconItem> items) {
		return createAdapter(context, items, /*onClickListener=*/ null);
	}

	public static ArrayAdapter<IconItem> createAdapter(final Context context,
	                                                   final ArrayList<IconItem> items,
	                                                   final DialogInterface.OnClickListener onClickListener) {
		return new MyListAdapter(context, R.layout.my_select_dialog_item, android.R.id.text1, items) {
			@Override
			public final View getView(final int position, View convertView, ViewGroup parent) {
				// The superclass inflates or reuses the row and fills text1 from the item;
				// everything below is set again on every call because convertView may carry state
				// from another position.
				View view = super.getView(position, convertView, parent);

				// Setting the tag to empty drops any URL left on a recycled view; prepareLeftIcon
				// sets it again for rows that load an image.
				TextView textView = (TextView) view.findViewById(android.R.id.text1);

				// アイコンのセット
				textView.setTag("");  //tagは空文字にしておく

				// アイコン設定
				IconItem item = items.get(position);
				// A URL takes precedence over iconDrawable, which takes precedence over iconId.
				if(item.leftIconUrl != null) {
					prepareLeftIcon(textView, item.leftIconUrl, item, item.leftIconRounded);
				} else if(item.iconDrawable != null) {
					textView.setCompoundDrawablesWithIntrinsicBounds(TPImageUtil.getRoundedDrawable(context, item.iconDrawable, item.leftIconRounded), null, null, null);
				} else {
					textView.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0);
				}

				// favicon表示
				if(item.faviconLoadBaseUrl != null) {
					// Runs after the left icon is chosen, so a favicon replaces that icon and the
					// view tag.
					prepareFaviconLoad(textView, item.faviconLoadBaseUrl, item);
				}

				// Only a SpannableStringBuilder replaces the text; any other value keeps the text
				// the superclass set.
				if(item.text instanceof SpannableStringBuilder) {
					textView.setText(item.text);
				}

				// カラーインディケータの準備
				View indicator = view.findViewById(R.id.left_label_color_indicator);
				// Color.BLACK means no label: the indicator becomes invisible but keeps its space.
				if(item.leftLabelColor == Color.BLACK) {
					indicator.setVisibility(View.INVISIBLE);
				} else {
					indicator.setVisibility(View.VISIBLE);
					indicator.setBackgroundColor(item.leftLabelColor);
				}
				float density = context.getResources().getDisplayMetrics().density;
				{
					// Rounded dp-to-px conversion, then doubled: at density 2.0, 5 * 2 + 0.5 =
					// 10.5 truncates to 10, giving 20 px of padding.
					int iconPadding = (int) (5 * density + 0.5f);
					textView.setCompoundDrawablePadding(iconPadding * 2);
				}

				ImageButton imageButton = (ImageButton) view.findViewById(android.R.id.icon1);
				// With an item listener, both the right button and the text call that listener
				// with the row position.
				if(item.iconItemClickListener != null) {
					// SubMenuイベントをサポートする
					imageButton.setVisibility(View.VISIBLE);
					imageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//右アイコンをタップ
							Logger.debug("MyListAdapter.getView, sub menu icon click["+position+"]");
							item.iconItemClickListener.onClickRightIcon(position);
						}
					});
					imageButton.setImageDrawable(
							IconUtil.createIconicFontDrawable(context, item.rightIcon, 32,
									ThemeColor.mySelectDialogItemRightIconColor));
					// Truncated, not rounded: at density 1.5 this gives 4 px.
					int iconPadding = (int) (3 * density);
					imageButton.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

					// テキストクリックイベントを設定
					textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//テキスト領域をタップ
							Logger.debug("MyListAdapter.getView, text's click(1)["+position+"]");
							item.iconItemClickListener.onClickText(position);
						}
					});
				} else {
					// テキストだけのclickイベント
					imageButton.setVisibility(View.GONE);
					if(onClickListener != null) {
						textView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								//テキスト領域をタップ
								Logger.debug("MyListAdapter.getView, text's click(2)["+position+"]");
								onClickListener.onClick(null, position);
							}
						});
					} else {
						// Clearing the listener and the clickable flag matters for recycled views
						// that had a listener set for an earlier row.
						textView.setOnClickListener(null);
						textView.setClickable(false);
					}
				}

				// Applies only on API level 10 or lower. StateListDrawable uses the first matching
				// state, so the empty state set, which matches anything, has to be added last.
				if(android.os.Build.VERSION.SDK_INT <= 10){
					// API10 以下
					StateListDrawable stateListDrawable = new StateListDrawable();
					stateListDrawable.addState(new int[] {android.R.attr.state_selected},
							new ColorDrawable(0xFF83D1ED));
					stateListDrawable.addState(new int[] {android.R.attr.state_focused},
							new ColorDrawable(0xFF83D1ED));
					stateListDrawable.addState(new int[] {android.R.attr.state_pressed},
							new ColorDrawable(0xFF83D1ED));
					stateListDrawable.addState(new int[] {},
							new ColorDrawable(0xFFFCFCFC));
					view.setBackgroundDrawable(stateListDrawable);
				}

				return view;
			}
		};
	}
	
	private static void prepareFaviconLoad(TextView textView, String url, IconItem item) {
		Uri uri = Uri.parse(url);
		// Keeps the scheme, host and any explicit port and drops the path and query; getPort
		// returns -1 when the URI has no port, so the colon is added only when a port was given.
		String faviconUrl = uri.getScheme()+"://"+uri.getHost();
		if(uri.getPort() != -1) {
			faviconUrl += ":"+uri.getPort();
		}
		faviconUrl += "/favicon.ico";
		Logger.info("favicon url["+faviconUrl+"]");

		prepareLeftIcon(textView, faviconUrl, item, false);
	}

    private static void prepareLeftIcon(TextView textView, String iconImageUrlStr, IconItem item, boolean rounded) {
        textView.setTag(iconImageUrlStr);
        
        // A cache hit is drawn at once; a miss shows a placeholder and starts a download.
        final Bitmap cachedBitmap = ImageCache.getImage(iconImageUrlStr);
        if(cachedBitmap != null) {
			__prepareImageViewByCache(iconImageUrlStr, textView, cachedBitmap, item, rounded);
        } else {
            startImageLoadTask(textView, iconImageUrlStr, item, rounded);
        }
    }

    private static void __prepareImageViewByCache(String iconImageUrlStr, TextView textView, Bitmap cachedBitmap,
                                                IconItem item, boolean rounded) {
        // A square bitmap is used as is; any other shape needs an inscribed cut version.
        if(cachedBitmap.getWidth() == cachedBitmap.getHeight()) {
            // 正方形の場合は cut mode 不要
            setImageToTextView(textView, cachedBitmap, item, rounded);
        } else {
            // 長方形の場合は cut mode
            
            // cut modeのイメージキャッシュを検索
            Bitmap cachedCutModeBitmap = ImageCache.getImage(iconImageUrlStr+":cut");
            if(cachedCutModeBitmap != null) {
            	// cut mode 済みをキャッシュから発見したので TextView にセット
            	setImageToTextView(textView, cachedCutModeBitmap, item, rounded);
            } else {
            	// 裁ち落とし画像作成タスクを起動
            	InscribeCutImageTaskForAlertDialogTextView task = new InscribeCutImageTaskForAlertDialogTextView(iconImageUrlStr, textView, cachedBitmap, item, rounded);
            	// The task gets the original bitmap; until it finishes, the row shows the
            	// placeholder from setImageToTextView with a null bitmap.
            	task.parallelExecute();
            	
            	// とりあえずデフォルトイメージ表示
            	setImageToTextView(textView, null, item, rounded);
            }
        }
    }
	
	/**
	 * リストにアイコン画像（Bitmap）をセット
	 * 
	 * @param textView	対象ハンドラ
	 * @param bitmap	設定するアイコン画像（nullの場合はダミーのアイコン画像）
	 * @param item	アイテム
	 **/
	public static void setImageToTextView(TextView textView, Bitmap bitmap, IconItem item, boolean rounded) {
		// Placeholder order for a null bitmap is item.iconDrawable, then item.iconId when it is
		// not 0, then R.drawable.dummy_image; item may be null only on this branch.
		if (bitmap == null) {
			// ダミーのアイコンをセット
			if (item != null && item.iconDrawable != null) {
				textView.setCompoundDrawablesWithIntrinsicBounds(item.iconDrawable, null, null, null);
			} else if (item != null && item.iconId != 0) {
				textView.setCompoundDrawablesWithIntrinsicBounds(item.iconId, 0, 0, 0);
			} else {
				//初期アイコン
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dummy_image, 0, 0, 0);
			}
		} else {
			// Bitmapをリサイズしてセット
            Context context = textView.getContext();
            // With a bitmap, item must be non-null because its leftIconSizeDip sets the resized
            // size.
            float fixedDip = item.leftIconSizeDip;
            bitmap = IconItem.getResizedImageForMenuItemIcon(context, bitmap, fixedDip);
			if(rounded) {
				Drawable drawable = TPImageUtil.getRoundedDrawable(context.getResources(), bitmap);
				textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			} else {
				Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
				textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			}
		}
	}

	/**
	 * Shows the placeholder first, so the row does not keep an older icon while the download runs.
	 */
	private static void startImageLoadTask(TextView textView, String iconImageUrlStr, IconItem item, boolean rounded) {
        // とりあえずデフォルトイメージ表示
        setImageToTextView(textView, null, item, rounded);

        // 画像取得タスクを起動
        Context context = textView.getContext();
        try {
            // The width is the item's dip size converted to pixels, while the height is fixed at
            // 100.
            int target_width = StringResources.dipToPx(context, item.leftIconSizeDip);
            int target_height = 100;
            ImageLoadTaskForIconAlertDialogTextView task = new ImageLoadTaskForIconAlertDialogTextView(context, textView, iconImageUrlStr, target_width, target_height, item, rounded);
            task.mInscribeCutMode = true; // リスト上での使用なので内接長方形切り出しモードON
            task.parallelExecute();
        } catch (Throwable e) {
            // A failure to build or start the task is only logged, leaving the placeholder in
            // place.
            Logger.exception(e);
        }
    }
}
