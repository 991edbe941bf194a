// Stand-in for brisatro.entity.TaiStampCategoryItemsResult of the Taittsuu client library: the stamps of a stamp category.
package brisatro.entity

/**
 * The app reads none of this answer's fields (only its JSON text), so none are declared.
 */
class TaiStampCategoryItemsResult
