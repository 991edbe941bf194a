// Stand-in for Query.fixNextQueryParameter() of the app's twitter4j fork, the receiver form of fixNextQueryParameter(Query).
package twitter4j

fun Query.fixNextQueryParameter(): Query {
    return fixNextQueryParameter(this)
}
