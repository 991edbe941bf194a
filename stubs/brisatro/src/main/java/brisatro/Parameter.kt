// Stand-in for brisatro.Parameter of the Taittsuu client library: form (query) parameters in order.
package brisatro

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class Parameter {
    private val entries = ArrayList<Pair<String, String>>()

    /**
     * Adds key=value; numbers are sent as their decimal text.
     */
    fun append(key: String, value: Any): Parameter {
        entries.add(key to value.toString())
        return this
    }

    /**
     * "k1=v1&k2=v2", each key and value URL-encoded as UTF-8 (a space as "+").
     */
    @Throws(UnsupportedEncodingException::class)
    fun build(): String {
        return entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
    }
}
