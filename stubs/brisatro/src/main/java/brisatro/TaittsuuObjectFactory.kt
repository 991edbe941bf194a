// Stand-in for brisatro.TaittsuuObjectFactory of the Taittsuu client library: entities from stored JSON.
package brisatro

import brisatro.entity.TaiProfileResult
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

/**
 * The logger is the caller's (a class of the app that this module cannot name); nothing is logged
 * here.
 */
class TaittsuuObjectFactory(@Suppress("unused") private val logger: Any?) {

    @Throws(TaittsuuException::class)
    fun createTaiProfileResult(json: String): TaiProfileResult {
        try {
            return gson.fromJson(json, TaiProfileResult::class.java)
                ?: throw TaittsuuException("empty profile json")
        } catch (e: JsonParseException) {
            throw TaittsuuException(e)
        }
    }

    companion object {
        internal val gson: Gson by lazy {
            GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create()
        }
    }
}
