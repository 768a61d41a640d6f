/*
 * Drives the plugin through the stub messenger as the engine would, on Robolectric's shadowed
 * Wi-Fi and connectivity managers, and checks each reply and the device state it leaves. JUnit
 * builds a new instance for each test, so every test attaches a fresh plugin to a fresh messenger,
 * but the plugin's static state is not reset this way. Tests of the pre-Android 10 paths overwrite
 * Build.VERSION.SDK_INT through reflection. The addConnectWifi test stands up a local TLS API
 * behind a CONNECT proxy so that the plugin's OkHttp calls can be seen.
 */
package com.cyrinor.flutter_plugin_wifitdtel

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper.getMainLooper
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FlutterPluginWifitdtelPluginTest {
  val app = RuntimeEnvironment.getApplication()
  val messenger = BinaryMessenger()
  val binding = FlutterPlugin.FlutterPluginBinding(app, messenger)
  val plugin = FlutterPluginWifitdtelPlugin().also { it.onAttachedToEngine(binding) }
  val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
  val connectivityManager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  /**
   * These are the base arguments for the connect tests. Tests drop or override keys, as in connect
   * - "bssid" or connect + ("password" to "").
   */
  val connect = mapOf("ssid" to "home", "bssid" to "00:11:22:33:44:55", "password" to "secret123",
    "capabilities" to "[WPA2-PSK-CCMP][ESS]", "hidden" to true, "timeWaits" to 10)

  /** Sends a call through the channel as the engine does; answers every reply it got. */
  fun call(method: String, arguments: Map<String, Any>? = null): List<Any?> {
    // The list is returned live, and the Result keeps adding to it, so replies that come after the
    // call, such as one sent on a later broadcast, still show up in it.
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
    // Detaching must remove the channel's handler, so a later send would answer notImplemented.
    assertTrue(messenger.handlers.isEmpty())
  }

  @Test fun unknownMethodIsNotImplemented() {
    assertEquals(listOf("notImplemented"), call("nothing"))
  }

  @Test fun scanCollectsTheNetworksWithAnSsid() {
    shadowOf(wifiManager).setScanResults(listOf(
      scanResult("home", "00:11:22:33:44:55"), scanResult(" ", "00:11:22:33:44:66"), scanResult("cafe", "00:11:22:33:44:77")))
    // scanWifi only answers "1". The list comes from the separate resultScanWifi call as a JSON
    // string, with numbers as text such as "-50".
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
    // WifiInfo reports the SSID in quotes, and the plugin passes it on unchanged.
    assertEquals(listOf("\"home\""), call("getCurrentWifiConnect"))
  }

  @Test fun connectWifiRequestsTheNetworkAndBindsToItWhenAvailable() {
    assertEquals(listOf("1"), call("connectWifi", connect))
    val callback = shadowOf(connectivityManager).networkCallbacks.single()
    assertTrue(callback === FlutterPluginWifitdtelPlugin.networkConnectCallback)
    val network = ShadowNetwork.newInstance(1)
    // Calling onAvailable by hand plays the device bringing the network up; the plugin then binds
    // the whole process to that network.
    callback.onAvailable(network)
    assertEquals(network, connectivityManager.boundNetworkForProcess)
  }

  @Test fun connectWifiWithAnEmptyFieldAnswersOnceAndRequestsNothing() {
    // A single empty argument is enough: the call answers "-1" exactly once and registers no
    // callback.
    assertEquals(listOf("-1"), call("connectWifi", connect + ("password" to "")))
    assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
  }

  @Test fun connectWifiNoBssidRequestsTheNetwork() {
    assertEquals(listOf("1"), call("connectWifiNoBssid", connect - "bssid"))
    assertEquals(1, shadowOf(connectivityManager).networkCallbacks.size)
  }

  @Test fun disconnectWifiReleasesTheRequestedNetworkAndAnswersOnceOnAnEmptySsid() {
    // With strict unregistration, a disconnect made before any connect would throw if it released
    // a callback that was never registered.
    shadowOf(connectivityManager).setStrictUnregistration(true)
    assertEquals(listOf("1"), call("disconnectWifiNoBssid", mapOf("ssid" to "home", "timeWaits" to 10)))
    call("connectWifi", connect)
    FlutterPluginWifitdtelPlugin.networkConnectCallback.onAvailable(ShadowNetwork.newInstance(1))
    assertEquals(listOf("1"), call("disconnectWifi", mapOf("ssid" to "home", "bssid" to "00:11:22:33:44:55", "timeWaits" to 10)))
    // A disconnect must both unregister the request and unbind the process.
    assertTrue(shadowOf(connectivityManager).networkCallbacks.isEmpty())
    assertNull(connectivityManager.boundNetworkForProcess)
    assertEquals(listOf("-1"), call("disconnectWifi", mapOf("ssid" to "", "bssid" to "00:11:22:33:44:55", "timeWaits" to 10)))
    assertEquals(listOf("-1"), call("disconnectWifiNoBssid", mapOf("ssid" to "", "timeWaits" to 10)))
  }

  @Test fun configurationFollowsTheCapabilitiesBeforeAndroid10() {
    // The security type follows the capabilities text. WPA puts the quoted password in
    // preSharedKey. WEP puts it in wepKeys[0] with key management NONE. An open network gets
    // neither key, with NONE and not WPA_PSK.
    val wpa = plugin.getConfigurationWifi("home", "secret123", "[WPA2-PSK-CCMP][ESS]")
    assertEquals("\"home\"", wpa.SSID)
    assertEquals("\"secret123\"", wpa.preSharedKey)
    assertTrue(wpa.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
    val wep = plugin.getConfigurationWifi("home", "secret123", "[WEP][ESS]")
    assertEquals("\"secret123\"", wep.wepKeys[0])
    assertTrue(wep.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
    val open = plugin.getConfigurationWifi("home", "", "[ESS]")
    assertNull(open.preSharedKey)
    assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE))
    assertFalse(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
  }

  @Test fun connectAndDisconnectWifiBeforeAndroid10() {
    // Forcing SDK_INT to 28 sends the plugin down its pre-Android 10 paths, which add and remove
    // configured networks.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
    // the device's disconnect() answers false, so the call answers "0" once, after adding the network
    assertEquals(listOf("0"), call("connectWifi", connect))
    val config = wifiManager.configuredNetworks.single()
    assertEquals("\"home\"", config.SSID)
    assertTrue(config.hiddenSSID)
    assertEquals(listOf("1"), call("disconnectWifi", mapOf("ssid" to "home", "bssid" to "00:11:22:33:44:55", "timeWaits" to 10)))
    assertTrue(wifiManager.configuredNetworks.isEmpty())
    assertEquals(listOf("0"), call("disconnectWifiNoBssid", mapOf("ssid" to "home", "timeWaits" to 10)))
  }

  @Test fun addConnectWifiAndRemoveWifiTellTheWifiApi() {
    // the Wi-Fi API over TLS, reached through a local CONNECT proxy; it answers bodies that are not JSON
    val keys = File.createTempFile("wifi-api", ".p12").apply { delete(); deleteOnExit() }
    // The certificate names wifi-api.example in its SAN, so hostname checks for that name pass.
    // The same keystore then serves as both the server's key and the JVM trust store.
    ProcessBuilder("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "api",
      "-dname", "CN=wifi-api.example", "-ext", "san=dns:wifi-api.example", "-keystore", "$keys", "-storepass", "secret")
      .start().waitFor()
    System.setProperty("javax.net.ssl.trustStore", "$keys")
    System.setProperty("javax.net.ssl.trustStorePassword", "secret")
    val tls = SSLContext.getInstance("TLS")
    tls.init(KeyManagerFactory.getInstance("PKIX").apply { init(KeyStore.getInstance(keys, "secret".toCharArray()), "secret".toCharArray()) }.keyManagers, null, null)
    val requests = LinkedBlockingQueue<String>()
    // These are the API's answers in order, and neither is JSON: "<html>" for the first request,
    // then an empty body.
    val bodies = LinkedBlockingQueue(listOf("<html>", ""))
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.createContext("/") { exchange ->
      requests.add("${exchange.requestMethod} ${exchange.requestURI.path} ${exchange.requestHeaders.getFirst("Authorization")} " +
        exchange.requestBody.readBytes().decodeToString())
      val body = bodies.poll().toByteArray()
      // A length of -1 sends no body; 0 would mean a chunked body of unknown length.
      exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    val proxy = ServerSocket(0, 0, InetAddress.getLoopbackAddress())
    thread(isDaemon = true) {
      while (true) {
        val client = proxy.accept()
        val reader = client.getInputStream().bufferedReader()
        // Skips the CONNECT line and its headers up to the blank line. The client sends nothing
        // more until it gets the 200, so the reader has buffered no TLS bytes and the raw streams
        // can be piped.
        while (reader.readLine() != "") {}
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        val api = Socket("127.0.0.1", server.address.port)
        thread(isDaemon = true) { client.getInputStream().transferTo(api.getOutputStream()) }
        thread(isDaemon = true) { api.getInputStream().transferTo(client.getOutputStream()) }
      }
    }
    // The JVM's default proxy selection, which OkHttp uses, follows these properties, so HTTPS
    // calls go through the tunnel.
    System.setProperty("https.proxyHost", "127.0.0.1")
    System.setProperty("https.proxyPort", "${proxy.localPort}")
    val crashes = LinkedBlockingQueue<Throwable>()
    // Uncaught exceptions on any thread, such as an HTTP callback that meets a non-JSON body, are
    // collected here and must stay absent.
    Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    try {
      val remove = mapOf("ssid" to "home", "timeWaits" to 10, "tdtel_token" to "tok")
      // Before any add there is no id to report. The first request the server sees is the POST
      // below, so this removeWifi sends nothing.
      assertEquals(listOf("1"), call("removeWifi", remove))
      val add = connect - "bssid" + mapOf("id" to "7", "tdtel_token" to "tok")
      val replies = call("addConnectWifi", add)
      assertEquals("home", wifiManager.networkSuggestions.single().ssid)
      // addConnectWifi adds the suggestion but does not answer until the post-connection
      // broadcast.
      assertTrue(replies.isEmpty())
      // After two broadcasts the reply list still holds a single "1", so the plugin answers only
      // once.
      repeat(2) {
        app.sendBroadcast(Intent(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION))
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf("1"), replies)
      }
      // The id argument goes into both the path and the body, and the token into a Bearer header.
      assertEquals("POST /api/v1/buyer/wifi/7 Bearer tok {\"id\": \"7\"}", requests.poll(10, TimeUnit.SECONDS))
      assertEquals(listOf("1"), call("removeWifi", remove))
      assertEquals("PUT /api/v1/buyer/wifi/7 Bearer tok {\"id\": \"7\"}", requests.poll(10, TimeUnit.SECONDS))
      // Nothing more is sent, and within a second no thread has crashed on the non-JSON replies.
      assertNull(requests.poll(1, TimeUnit.SECONDS))
      assertNull(crashes.poll(1, TimeUnit.SECONDS))
      // before Android 10 the network is configured instead; done last, as current_wifi_id outlives a test
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
      // On the old path the answer comes at once as "0", with the network configured instead of
      // suggested.
      assertEquals(listOf("0"), call("addConnectWifi", add))
      assertEquals("\"home\"", wifiManager.configuredNetworks.single().SSID)
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(null)
      server.stop(0)
    }
  }
}
