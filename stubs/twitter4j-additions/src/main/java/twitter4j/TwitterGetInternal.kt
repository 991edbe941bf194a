// Stand-in for Twitter.getInternal() of the app's twitter4j fork.
package twitter4j

fun Twitter.getInternal(): TwitterInternal {
    return TwitterInternal(this)
}
