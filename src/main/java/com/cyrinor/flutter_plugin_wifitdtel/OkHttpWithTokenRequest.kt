/*
 * Sends a JSON body to a URL with a Bearer token, for example "Bearer tok". POST and PUT differ
 * only in the HTTP method they hand to send().
 */
package com.cyrinor.flutter_plugin_wifitdtel

import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OkHttpWithTokenRequest(private val client: OkHttpClient) {
  fun POST(url: String, json: String, token: String, callback: Callback) = send("POST", url, json, token, callback)

  fun PUT(url: String, json: String, token: String, callback: Callback) = send("PUT", url, json, token, callback)

  private fun send(method: String, url: String, json: String, token: String, callback: Callback) {
    val request = Request.Builder()
      .url(url)
      .method(method, json.toRequestBody("application/json; charset=utf-8".toMediaType()))
      .header("Authorization", "Bearer $token")
      .build()
    // enqueue returns at once and the callback later gets the response or failure on an OkHttp
    // thread, so no result is available here.
    client.newCall(request).enqueue(callback)
  }
}
