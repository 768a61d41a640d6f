package com.cyrinor.flutter_plugin_wifitdtel

import android.content.Context
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper.getMainLooper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class FlutterPluginWifitdtelPluginTest {
  val app = RuntimeEnvironment.getApplication()
  val messenger = BinaryMessenger()
  val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
  val plugin = FlutterPluginWifitdtelPlugin().also { it.onAttachedToEngine(binding) }
  val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

  /** Sends a call through the channel as the engine does; answers every reply it got. */
  fun call(method: String, arguments: Map<String, Any>? = null): List<Any?> {
    val replies = ArrayList<Any?>()
    messenger.send("flutter_plugin_wifitdtel", MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) { replies.add(result) }
      override fun notImplemented() { replies.add("notImplemented") }
    })
    shadowOf(getMainLooper()).idle()
    return replies
  }

  fun scanResult(ssid: String, bssid: String) = ScanResult().apply {
    SSID = ssid; BSSID = bssid; capabilities = "[WPA2-PSK-CCMP][ESS]"; level = -50; frequency = 2412
  }

  @Test fun attachRegistersAndDetachClearsTheHandler() {
    assertEquals(listOf("Android 15"), call("getPlatformVersion"))
    plugin.onDetachedFromEngine(binding)
    assertTrue(messenger.handlers.isEmpty())
  }

  @Test fun unknownMethodIsNotImplemented() {
    assertEquals(listOf("notImplemented"), call("nothing"))
  }

  @Test fun scanCollectsTheNetworksWithAnSsid() {
    shadowOf(wifiManager).setScanResults(listOf(
      scanResult("home", "00:11:22:33:44:55"), scanResult(" ", "00:11:22:33:44:66"), scanResult("cafe", "00:11:22:33:44:77")))
    assertEquals(listOf("1"), call("scanWifi"))
    val json = call("resultScanWifi").single() as String
    val wifis = JSONObject(json).getJSONArray("wifis")
    assertEquals(2, wifis.length())
    assertEquals("home", wifis.getJSONObject(0).getString("ssid"))
    assertEquals("00:11:22:33:44:77", wifis.getJSONObject(1).getString("bssid"))
    assertEquals("[WPA2-PSK-CCMP][ESS]", wifis.getJSONObject(1).getString("capabilities"))
    assertEquals("-50", wifis.getJSONObject(1).getString("level"))
    assertEquals("2412", wifis.getJSONObject(1).getString("frequency"))
  }

  @Test fun currentWifiIsTheSsidTheDeviceReports() {
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setSSID("home")
    shadowOf(wifiManager).setConnectionInfo(info)
    assertEquals(listOf("\"home\""), call("getCurrentWifiConnect"))
  }
}
