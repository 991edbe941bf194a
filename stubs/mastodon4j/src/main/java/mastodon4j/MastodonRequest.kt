// Stand-in for the mastodon4j library, written from the app's calls.
package mastodon4j

import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import mastodon4j.api.Link
import mastodon4j.api.MastodonResponse
import mastodon4j.api.Pageable
import mastodon4j.api.RateLimit
import mastodon4j.api.exception.MastodonException
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException

/**
 * One API call, sent when execute() runs. The answer is parsed into an object, a list or a page of
 * elementType. doOnJson sees the JSON of the object, or of each element of a list answer, with the
 * parsed value; doOnJsonArray sees the whole JSON array of a list answer.
 */
class MastodonRequest<T> internal constructor(
    private val client: MastodonClient,
    private val request: Request.Builder,
    private val elementType: Class<*>,
    private val shape: Shape,
) {
    internal enum class Shape { Object, List, Page }

    private var jsonAction: ((String, Any) -> Unit)? = null
    private var jsonArrayAction: ((String) -> Unit)? = null

    fun doOnJson(action: (String, Any) -> Unit): MastodonRequest<T> {
        jsonAction = action
        return this
    }

    fun doOnJsonArray(action: (String) -> Unit): MastodonRequest<T> {
        jsonArrayAction = action
        return this
    }

    @Throws(MastodonException::class)
    fun execute(): MastodonResponse<T> {
        val answer = client.send(request)
        // Parsed before any callback runs, so only a malformed answer becomes MastodonException.
        val parsed: List<Pair<String, Any>> = try {
            val root = JsonParser.parseString(answer.body)
            if (shape == Shape.Object) {
                listOf(answer.body to parse(root))
            } else {
                root.asJsonArray.map { it.toString() to parse(it) }
            }
        } catch (e: JsonParseException) {
            throw MastodonException(e)
        } catch (e: IllegalStateException) {
            throw MastodonException(e)
        }
        if (shape != Shape.Object) {
            jsonArrayAction?.invoke(answer.body)
        }
        parsed.forEach { (json, value) -> jsonAction?.invoke(json, value) }
        val values = parsed.map { it.second }
        val value: Any = when (shape) {
            Shape.Object -> values.first()
            Shape.List -> values
            Shape.Page -> Pageable(values, Link.parse(answer.link))
        }
        @Suppress("UNCHECKED_CAST")
        return MastodonResponse(value as T, answer.code, answer.rateLimit)
    }

    @Throws(MastodonException::class)
    fun executeAndGetValue(): T = execute().value

    private fun parse(element: JsonElement): Any =
        client.serializer.fromJson(element, elementType)
}

/**
 * The parts of an answer the requests read.
 */
internal class Answer(val code: Int, val body: String, val link: String?, val rateLimit: RateLimit?)

/**
 * Sends the request and reads the whole answer. A failed connection and an error status both
 * become MastodonException.
 */
@Throws(MastodonException::class)
internal fun MastodonClient.send(request: Request.Builder): Answer {
    val response = try {
        call(request)
    } catch (e: IOException) {
        throw MastodonException(e)
    }
    response.use {
        val body = try {
            it.body?.string() ?: ""
        } catch (e: IOException) {
            throw MastodonException(e)
        }
        if (!it.isSuccessful) {
            throw MastodonException(it, body)
        }
        return Answer(it.code, body, it.header("Link"), RateLimit.from(it))
    }
}

internal fun MastodonClient.url(path: String, parameters: List<Pair<String, String>> = emptyList()): String {
    val builder = "${getBaseUrl()}/api/$path".toHttpUrl().newBuilder()
    parameters.forEach { (name, value) -> builder.addQueryParameter(name, value) }
    return builder.build().toString()
}

/**
 * A URL of the OAuth pages of the server, which are outside /api.
 */
internal fun MastodonClient.oauthUrl(path: String): String = "${getBaseUrl()}/oauth/$path"

internal fun form(parameters: List<Pair<String, String>>): RequestBody {
    val builder = FormBody.Builder()
    parameters.forEach { (name, value) -> builder.add(name, value) }
    return builder.build()
}

internal inline fun <reified E> MastodonClient.objectRequest(request: Request.Builder) =
    MastodonRequest<E>(this, request, E::class.java, MastodonRequest.Shape.Object)

internal inline fun <reified E> MastodonClient.listRequest(request: Request.Builder) =
    MastodonRequest<List<E>>(this, request, E::class.java, MastodonRequest.Shape.List)

internal inline fun <reified E> MastodonClient.pageRequest(request: Request.Builder) =
    MastodonRequest<Pageable<E>>(this, request, E::class.java, MastodonRequest.Shape.Page)

internal fun MastodonClient.get(path: String, parameters: List<Pair<String, String>> = emptyList()): Request.Builder =
    Request.Builder().url(url(path, parameters)).get()

internal fun MastodonClient.post(path: String, parameters: List<Pair<String, String>> = emptyList()): Request.Builder =
    Request.Builder().url(url(path)).post(form(parameters))

internal fun MastodonClient.post(path: String, body: RequestBody): Request.Builder =
    Request.Builder().url(url(path)).post(body)

internal fun MastodonClient.put(path: String, parameters: List<Pair<String, String>> = emptyList()): Request.Builder =
    Request.Builder().url(url(path)).put(form(parameters))

internal fun MastodonClient.patch(path: String, body: RequestBody): Request.Builder =
    Request.Builder().url(url(path)).patch(body)

internal fun MastodonClient.delete(path: String, parameters: List<Pair<String, String>> = emptyList()): Request.Builder =
    Request.Builder().url(url(path, parameters)).delete()
