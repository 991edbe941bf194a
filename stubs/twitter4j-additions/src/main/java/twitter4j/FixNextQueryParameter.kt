// Stand-in for fixNextQueryParameter(Query) of the app's twitter4j fork.
package twitter4j

/**
 * A next-page Query from QueryResult.nextQuery() carries twitter4j's raw next-page string, which
 * search() sends instead of the Query's fields, so changes made to the fields (count, cursor...)
 * would be lost. The result holds the same parameters as fields only; a Query without that string
 * comes back as an equal copy.
 */
fun fixNextQueryParameter(query: Query): Query {
    return query.copyParameters()
}
