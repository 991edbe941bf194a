package com.fennoria.login

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Runs the main looper, its clock moving on (the screens wait with delay()), while their
 * background calls answer, until the condition holds.
 */
fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * What the user does in the browser: submits the sign-in form (redirects not followed, so the
 * answer's Location is the app's callback).
 */
fun submitForm(url: String, form: Map<String, String>): HttpURLConnection {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    val body = form.entries.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
    connection.outputStream.use { it.write(body.toByteArray()) }
    connection.responseCode
    return connection
}
