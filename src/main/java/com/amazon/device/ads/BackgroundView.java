/*
 * Vertical LinearLayout whose orientation is set once in the constructor, for stacking children.
 */
package com.amazon.device.ads;

import android.content.Context;
import android.widget.LinearLayout;

public class BackgroundView  extends LinearLayout
{
  public BackgroundView(Context context) {
    super(context);
    setOrientation(android.widget.LinearLayout.VERTICAL);
  }
}
