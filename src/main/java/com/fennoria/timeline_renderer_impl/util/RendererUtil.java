/*
 * Timeline rendering helpers reached through the shared INSTANCE. One sizes a drawable as a square
 * icon derived from a width. The other copies a media item's alt text onto an image view as its
 * content description.
 */
package com.fennoria.timeline_renderer_impl.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import jp.quasatro.util.MyLog;
import jp.quasatro.util.TkUtil;

import kotlin.jvm.internal.Intrinsics;

import twitter4j.MediaEntity;

public final class RendererUtil {
    public static final RendererUtil INSTANCE = new RendererUtil();

    //region 絵文字、アイコン
    // 幅からアイコンサイズ(px)を算出する
    private int getDrawableIconSize(Context context, double width) {
        // Takes half the width plus 7.5, truncates it to whole sp and converts that to pixels;
        // width 17 gives 16 sp, and width 18 gives 16.5, which truncates to 16 sp.
        return (int) TkUtil.INSTANCE.spToPixel(context, (int) (width * 0.5 + 7.5));
    }

    public void setDrawableIconSize(Context context, Drawable d, float width) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(d, "d");
        int iconDp = getDrawableIconSize(context, width);
        d.setBounds(0, 0, iconDp, iconDp);
    }
    //endregion

    //region 画像Altテキスト設定
    public void setExtAltText(MediaEntity mediaEntity, ImageView photoImage) {
        Intrinsics.checkParameterIsNotNull(photoImage, "photoImage");

        if (mediaEntity != null) {
            // A null or literal "null" alt text leaves the view's existing description unchanged.
            if (mediaEntity.getExtAltText() != null && !Intrinsics.areEqual(mediaEntity.getExtAltText(), "null")) {
                MyLog.dd("set extAltText[" + mediaEntity.getExtAltText() + "]");
                photoImage.setContentDescription(mediaEntity.getExtAltText());
            }
        }
    }
    //endregion
}
