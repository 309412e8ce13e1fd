package com.jaldafen.mobile

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Admin sign-in with an emailed code:
 *   POST /manager/login   mode=send   { email }
 *   POST /manager/login   mode=verify { email, pin }   → 302/303 + Set-Cookie
 *
 * On success the session cookies are returned to the caller.
 */
object AdminAuth {
  class Result(val ok: Boolean, val message: String, val cookies: String = "")

  private fun post(body: String): Pair<Int, String> {
    // The system property yaocraft.auth (scheme://host[:port]) points sign-in at another server.
    val base = System.getProperty("yaocraft.auth") ?: "https://game-server.example"
    /**
     * Redirects are not followed so the 302/303 from verify and its Set-Cookie reach this code.
     */
    val c = URL("$base/manager/login").openConnection() as HttpURLConnection
    c.requestMethod = "POST"; c.instanceFollowRedirects = false
    c.connectTimeout = 10000; c.readTimeout = 15000; c.doOutput = true
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    c.setRequestProperty("Origin", base)
    c.setRequestProperty("User-Agent", "Yaocraft")
    c.outputStream.use { it.write(body.toByteArray()) }
    val code = c.responseCode
    // Keep only the live cookies (a Max-Age=0 Set-Cookie is just a clear).
    val cookies = (c.headerFields["Set-Cookie"] ?: emptyList())
      .filter { !it.contains("Max-Age=0", true) }
      .map { it.substringBefore(';') }
      .filter { it.contains('=') }
      .joinToString("; ")
    c.disconnect()
    return code to cookies
  }
  private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

  /** Request that a sign-in code be sent to [email]. */
  fun sendCode(email: String): Result = try {
    // Only the status matters here, and both 200 and 303 count as sent.
    val code = post("mode=send&client=app-manager&email=${enc(email)}").first
    when (code) {
      200, 303 -> Result(true, "Code sent")
      429 -> Result(false, "Too many attempts, try again in 5 minutes.")
      else -> Result(false, "The code could not be sent (status $code).")
    }
  } catch (e: Exception) { Result(false, "Could not reach the server.") }

  /** Verify [pin]; success = 302/303 with non-empty cookies (kept by the caller). */
  fun verify(email: String, pin: String): Result = try {
    val (code, ck) = post("mode=verify&client=app-manager&email=${enc(email)}&pin=${enc(pin)}")
    // A redirect without any live cookie is not a sign-in and falls to the failure cases.
    if ((code == 303 || code == 302) && ck.isNotEmpty())
      Result(true, "Signed in", ck)
    else when (code) {
      401 -> Result(false, "Wrong or expired code.")
      429 -> Result(false, "Too many attempts, try again in 5 minutes.")
      409 -> Result(false, "This account is already signed in elsewhere.")
      else -> Result(false, "Sign-in failed (status $code).")
    }
  } catch (e: Exception) { Result(false, "Could not reach the server.") }
}
