package com.fennoria.login

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Runs the main looper (and lets the screens' background calls answer) until the condition holds.
 */
fun waitUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * What the user does in the browser: submits the sign-in form; returns the page the server
 * redirects to (the app's callback), or null when it answers with a page.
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
