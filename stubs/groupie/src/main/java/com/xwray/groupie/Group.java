// Stand-in for Groupie's Group (com.xwray.groupie): one or more adapter items.
package com.xwray.groupie;

/**
 * A part of the adapter's list: an item is a group of one.
 */
public interface Group {
    int getItemCount();

    Item getItem(int position);
}
