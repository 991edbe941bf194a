package com.fennoria.main_usecase_api;

import com.fennoria.domain.EditionType;

/**
 * Tells which edition of the app is running.
 */
public interface EditionDetector {
    EditionType getEditionType();

    /**
     * The edition name shown in version texts; a subscriber to the monthly pack gets the name of
     * the subscribed edition.
     */
    String getFennoRiaEdition(boolean subscribedMonthlyPack);
}
