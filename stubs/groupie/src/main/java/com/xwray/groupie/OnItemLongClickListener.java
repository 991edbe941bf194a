// Stand-in for Groupie's OnItemLongClickListener (com.xwray.groupie).
package com.xwray.groupie;

import android.view.View;

public interface OnItemLongClickListener {
    /**
     * @return true when the long click was handled
     */
    boolean onItemLongClick(Item item, View view);
}
