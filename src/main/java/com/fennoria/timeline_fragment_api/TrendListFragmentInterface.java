/*
 * Declares one callback for telling an implementer that its list data has changed.
 */
package com.fennoria.timeline_fragment_api;

public interface TrendListFragmentInterface {
    void notifyListDataChanged();
}
