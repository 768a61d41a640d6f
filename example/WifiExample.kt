/*
 * Replays a script of plugin method calls on Robolectric, acting as both the Flutter engine and
 * the device. All "air" lines become the scan results before the first call, wherever they sit.
 * Every other line is a method name with optional JSON arguments. After each call the device
 * answers: new network requests get a network and a connection, released ones drop it, and a new
 * suggestion connects and broadcasts the post-connection intent. The run then waits for the
 * plugin's HTTP calls and prints the reply and the device state.
 */
package com.cyrinor.flutter_plugin_wifitdtel

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper.getMainLooper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

/** The start: plays a Flutter app's engine, and the device's events, around the plugin. Run by example/run. */
@RunWith(RobolectricTestRunner::class)
class WifiExample {
  val app = RuntimeEnvironment.getApplication()
  val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
  val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  /**
   * Reads top-level values only, so nested objects stay JSONObject. Whole numbers such as -50 come
   * back as Int, which the scan-result casts need.
   */
  fun json(text: String) = JSONObject(text).let { o -> o.keys().asSequence().associateWith { o.get(it) } }

  fun connectTo(ssid: String) {
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID(ssid)
    shadowOf(wifiManager).setConnectionInfo(info)
  }

  @Test fun run() {
    // A line such as connectWifi {"ssid":"home"} splits into the name and its JSON. A bare
    // scanWifi has no space and gets "", which later means null arguments.
    val lines = File(System.getProperty("calls") ?: "example/calls.txt").readLines()
      .map { it.trim() }.filter { it != "" && !it.startsWith("#") }
      .map { it.substringBefore(" ") to it.substringAfter(" ", "") }
    shadowOf(wifiManager).setScanResults(lines.filter { it.first == "air" }.map { (_, text) ->
      val air = json(text)
      ScanResult().apply {
        SSID = air["SSID"] as String; BSSID = air["BSSID"] as String; capabilities = air["capabilities"] as String
        level = air["level"] as Int; frequency = air["frequency"] as Int
      }
    })
    val messenger = BinaryMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
    val plugin = FlutterPluginWifitdtelPlugin()
    plugin.onAttachedToEngine(binding)
    // From here on, releasing a callback that was never registered throws, so such a release by
    // the plugin fails the run.
    shadowOf(connectivityManager).setStrictUnregistration(true)
    // This map of registered callbacks to their requests is read through reflection and stays
    // live, so requests registered by later calls show up in it.
    val requests = ReflectionHelpers.getStaticField<Map<ConnectivityManager.NetworkCallback, Any>>(
      ShadowConnectivityManager::class.java, "networkCallbacks")
    val served = HashSet<Any>()
    var networks = 0
    for ((method, text) in lines.filter { it.first != "air" }) {
      val arguments = if (text == "") null else json(text)
      // Compared by identity after the call: suggestions count as new only if the manager then
      // returns another, non-empty list.
      val suggestions = wifiManager.networkSuggestions
      messenger.send("flutter_plugin_wifitdtel", MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) = println("$method -> $result")
        override fun notImplemented() = println("$method -> notImplemented")
      })
      shadowOf(getMainLooper()).idle()
      // the device: a requested network is up while its request stands, a new suggestion connects
      if (served.retainAll(requests.values.toSet())) shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance())
      // Each unserved request gets network 1, 2, and so on in turn, plus a connection to this
      // call's ssid, so a call that registers a request needs an ssid argument.
      for ((callback, request) in requests.toList()) if (served.add(request)) {
        callback.onAvailable(ShadowNetwork.newInstance(++networks))
        connectTo(arguments!!["ssid"] as String)
      }
      if (wifiManager.networkSuggestions !== suggestions && wifiManager.networkSuggestions.isNotEmpty()) {
        connectTo(wifiManager.networkSuggestions.last().ssid!!)
        app.sendBroadcast(Intent(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION))
      }
      shadowOf(getMainLooper()).idle()
      awaitRequests()
      println("  device: bound network ${connectivityManager.boundNetworkForProcess ?: "none"}, " +
        "connection ${wifiManager.connectionInfo.ssid}, suggestions ${wifiManager.networkSuggestions.map { it.ssid }}")
    }
    plugin.onDetachedFromEngine(binding)
  }

  /** Waits, up to 10 s, for the plugin's requests to the Wi-Fi API: OkHttp runs each on a thread it names. */
  fun awaitRequests() {
    val end = System.currentTimeMillis() + 10_000
    // && binds before ||, so a thread named "OkHttp http…" always holds the wait, while other
    // OkHttp threads hold it only while RUNNABLE.
    while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keys.any {
        it.name.startsWith("OkHttp http") || it.name.startsWith("OkHttp") && it.state == Thread.State.RUNNABLE }) Thread.sleep(50)
  }
}
