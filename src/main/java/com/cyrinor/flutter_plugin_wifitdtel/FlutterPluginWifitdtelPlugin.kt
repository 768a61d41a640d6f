/*
 * Android side of a Flutter method channel that scans for Wi-Fi networks, joins and leaves them,
 * and reports join and removal events to a remote service over HTTP. onAttachedToEngine caches the
 * application context and the connectivity and Wi-Fi managers in the companion object, and every
 * call that onMethodCall dispatches relies on them. On Android 10 (Q) and later, joining uses
 * network requests or network suggestions. Older versions use saved WifiConfiguration entries
 * built by getConfigurationWifi. Scanning takes two calls: scanWifi starts a scan whose receiver
 * fills the shared wifis list, and a later resultScanWifi serializes it. Replies are string codes:
 * "1" success, "0" failure, "-1" rejected input.
 */
package com.cyrinor.flutter_plugin_wifitdtel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.MacAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.util.Log

import com.beust.klaxon.Klaxon
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Response

/**
 * Every piece of state this handler uses lives in the companion object, so all instances share the
 * same managers, scan list, token and callbacks.
 */
class FlutterPluginWifitdtelPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  companion object{
    var TAG = "FlutterPluginWifitdtelPlugin"
      private set
    /**
     * Filled only by broadcastScanReceiver and read by resultScanWifi. The scanWifi call clears it
     * before each scan, so it holds the entries from the latest delivered scan.
     */
    var wifis: MutableList<WifiData> = ArrayList()
    /**
     * Set by addConnectWifi and removeWifi. postConnectTdtel and putDisConnectTdtel read it, so
     * one of those calls must run before either report is sent, or the lateinit access throws.
     */
    lateinit var tdtel_token: String
    /**
     * An empty value means no report is sent. Only addConnectWifi assigns it, and it keeps its
     * value across later calls until the next addConnectWifi.
     */
    var current_wifi_id: String = ""
    lateinit var current_ssid: String
    /**
     * context, connectivityManager and wifiManager are assigned in onAttachedToEngine; reading any
     * of them earlier throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var connectivityManager: ConnectivityManager
    lateinit var wifiManager: WifiManager
    val broadcastDisconnectReceiver: BroadcastReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (!action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) return
        context.unregisterReceiver(this)
      }
    }
    val broadcastAddSuggestionReceiver: BroadcastReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action.equals(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {
          context.unregisterReceiver(this)
        }
      }
    }
    /**
     * One callback object is shared by every Q-and-later connect request. When the requested
     * network comes up, the whole process is bound to it, so the app's sockets use that network
     * even if it has no internet. The disconnect calls undo this with bindProcessToNetwork(null).
     */
    val networkConnectCallback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        super.onAvailable(network)
        connectivityManager.bindProcessToNetwork(network)

      }
      override fun onUnavailable() {
        super.onUnavailable()
      }
    }
    /**
     * Unregisters itself on the first broadcast, so each scanWifi call yields one batch. Results
     * with a blank SSID or BSSID are skipped, which drops hidden networks from the list.
     */
    val broadcastScanReceiver: BroadcastReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        context.unregisterReceiver(this)
        val results: List<ScanResult> = wifiManager.scanResults
        for(result in results) {
          if(result.SSID.trim()=="") {
            continue
          }
          if(result.BSSID.trim()=="") {
            continue
          }
          // Every numeric field is turned into a string, so the JSON sent to Flutter carries only
          // strings. For example, a level of -67 becomes "-67".
          wifis.add(WifiData(
            result.SSID,
            result.BSSID,
            result.capabilities,
            result.level.toString(),
            result.frequency.toString(),
            result.channelWidth.toString(),
            result.centerFreq0.toString(),
            result.centerFreq1.toString()
          ))
        }
      }
    }
  }

  /**
   * Sends an asynchronous POST for the stored network id, with the stored token. It does nothing
   * when current_wifi_id is empty. The outcome is only logged and never reaches Flutter.
   */
  fun postConnectTdtel() {
    if(current_wifi_id != "") {
      if(tdtel_token != "") {
        // The id is copied so a later addConnectWifi changing current_wifi_id does not alter what
        // this request's callback logs.
        val this_id = current_wifi_id
        val request = OkHttpWithTokenRequest(OkHttpClient())
        request.POST(
          "https://wifi-api.example/api/v1/buyer/wifi/${this_id}",
          "{\"id\": \"$this_id\"}",
          tdtel_token,
          object: Callback {
            override fun onFailure(call: Call, e: IOException) {
              println("Connect wifi Request Failure.")
              Log.d("e", e.toString())
            }
            override fun onResponse(call: Call, response: Response) {
              // The body is parsed only for HTTP 200. If parsing yields null,
              // json?.status.toString() gives "null", which does not match "200".
              if(response.code==200) {
                val body: String? = response.body?.string()
                try {
                  val json: NormalResponse? = Gson().fromJson(body, NormalResponse::class.java)
                  if(json?.status.toString() == "200") {
                    Log.d("connect wifi",this_id)
                  }
                } catch(e: JsonSyntaxException) {
                  Log.d("e", e.toString())
                  e.printStackTrace()
                }
              }
              // Runs for every response, including non-200 ones, so the connection is always
              // released.
              response.close()
            }
          })
      }
    }
  }

  /**
   * Same flow as postConnectTdtel but with PUT, used when removeWifi drops a suggested network.
   */
  fun putDisConnectTdtel() {
    if(current_wifi_id != "") {
      if(tdtel_token != "") {
        val this_id = current_wifi_id
        val request = OkHttpWithTokenRequest(OkHttpClient())
        request.PUT(
          "https://wifi-api.example/api/v1/buyer/wifi/${this_id}",
          "{\"id\": \"$this_id\"}",
          tdtel_token,
          object: Callback {
            override fun onFailure(call: Call, e: IOException) {
              println("disconnect wifi Request Failure.")
              e.printStackTrace()
            }
            override fun onResponse(call: Call, response: Response) {
              if(response.code==200) {
                val body: String? = response.body?.string()
                try {
                  val json: NormalResponse? = Gson().fromJson(body, NormalResponse::class.java)
                  if(json?.status.toString() == "200") {
                    Log.d("push disconnect",this_id)
                  }
                } catch(e: JsonSyntaxException) {
                  e.printStackTrace()
                }
              }
              response.close()
            }
          })
      }
    }
  }

  /**
   * The managers and context are stored before the handler is set, so no channel call can arrive
   * while they are still unset.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    connectivityManager =
      flutterPluginBinding.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    wifiManager =
      flutterPluginBinding.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_plugin_wifitdtel")
    channel.setMethodCallHandler(this)
  }

  /**
   * Required arguments are read with !!, so a missing argument throws NullPointerException out of
   * the handler instead of returning a code.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    } 

    else if (call.method == "scanWifi") {
      // Clearing here, before the scan starts, keeps results from an earlier scan out of the next
      // resultScanWifi.
      wifis.clear()
      scanWifi()
      
      // "1" only means the scan was requested. Results appear in wifis once the scan broadcast
      // arrives, so Flutter must call resultScanWifi afterwards.
      result.success("1")
    }

    else if (call.method == "resultScanWifi") {
      Log.w(TAG,"size: ${wifis.size}")
      // Wrapped in WifiListData so Klaxon emits one JSON object holding the list.
      val results_klaxon = WifiListData(wifis)
      val dataJsonString = Klaxon().toJsonString(results_klaxon)
      result.success(dataJsonString)
    }

    else if (call.method == "connectWifi") {
      val ssid = call.argument<String>("ssid")!!
      val bssid = call.argument<String>("bssid")!!
      val password = call.argument<String>("password")!!
      val capabilities = call.argument<String>("capabilities")!!
      val hidden = call.argument<Boolean>("hidden")!!
      val timeWaits = call.argument<Number>("timeWaits")!!.toLong()
      // Empty values are rejected with "-1" before any system call is made.
      if(ssid=="" || bssid=="" || password=="") {
        return result.success("-1")
      }
      // Requests a specific access point (SSID plus BSSID) with a WPA2 passphrase.
      // MacAddress.fromString throws if bssid is not a valid MAC string.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
          .setSsid(ssid)
          .setWpa2Passphrase(password)
          .setBssid(MacAddress.fromString(bssid))
          .build()
        val networkRequest = NetworkRequest.Builder()
          .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
          .setNetworkSpecifier(wifiNetworkSpecifier)
          .build()
        // A callback cannot be registered twice. Any earlier registration is dropped first, and
        // the IllegalArgumentException thrown when none exists is ignored.
        try { connectivityManager.unregisterNetworkCallback(networkConnectCallback) } catch(e: IllegalArgumentException) {}
        connectivityManager.requestNetwork(networkRequest, networkConnectCallback)
        // "1" means the request was filed, not that the device joined. Binding happens later in
        // networkConnectCallback.onAvailable.
        result.success("1")
      } else {
        // Building the configuration also removes any saved entry with the same quoted SSID (see
        // getConfigurationWifi).
        var wifiConfig = getConfigurationWifi(ssid,password,capabilities)
        if (wifiConfig != null){
          var netId = -1
          val configurations = wifiManager.configuredNetworks
          // If a saved entry with the same quoted SSID still exists, its networkId and
          // configuration are reused instead of adding a new one. The last match wins.
          for (config in configurations) {
            if (config.SSID == wifiConfig.SSID) {
                netId = config.networkId
                wifiConfig = config
            }
          }
          wifiConfig.hiddenSSID = hidden
          // A network is added and the configuration saved only when no saved entry matched.
          if (netId == -1){
            netId = wifiManager.addNetwork(wifiConfig)
                wifiManager.saveConfiguration()
          }
          // addNetwork returns -1 on failure, so a -1 here means the network could not be saved.
          if (netId == -1){
            return result.success("0")
          }
          // The current network is dropped first. enableNetwork with true then disables the
          // others, so the device moves to netId.
          if (!wifiManager.disconnect()){
            return result.success("0")
          }
          if (wifiManager.enableNetwork(netId, true)) {
            result.success("1")
          }
          else {
            result.success("0")
          }

        } else {
          result.success("0")
        }
      }
    }

    else if (call.method == "disconnectWifi") {
      val ssid = call.argument<String>("ssid")!!
      val bssid = call.argument<String>("bssid")!!
      val timeWaits = call.argument<Number>("timeWaits")!!.toLong()
      if(ssid=="" || bssid=="") {
        return result.success("-1")
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Removal matches by equality with a suggestion added earlier, so it is built from the
        // same SSID and BSSID.
        val specifier = WifiNetworkSuggestion.Builder().setBssid(MacAddress.fromString(bssid)).setSsid(ssid).build()
        wifiManager.removeNetworkSuggestions(listOf(specifier))
        try { connectivityManager.unregisterNetworkCallback(networkConnectCallback) } catch(e: IllegalArgumentException) {}
        // Clearing the binding sends the process's traffic back to the default network.
        connectivityManager.bindProcessToNetwork(null)
        result.success("1")
      } else {
        // Before Q, leaving a network means deleting its saved configuration.
        if (disconnectWifi(ssid, bssid)) {
          result.success("1")
        } else {
          result.success("0")
        }
      }
    }
    
    else if (call.method == "connectWifiNoBssid") {
      val ssid = call.argument<String>("ssid")!!
      val password = call.argument<String>("password")!!
      val capabilities = call.argument<String>("capabilities")!!
      val hidden = call.argument<Boolean>("hidden")!!
      val timeWaits = call.argument<Number>("timeWaits")!!.toLong()
      if(ssid=="" || password=="") {
        return result.success("-1")
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val wifiNetworkSpecifier = WifiNetworkSpecifier.Builder()
          .setSsid(ssid)
          .setWpa2Passphrase(password)
          .build()
        val networkRequest = NetworkRequest.Builder()
          .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
          .setNetworkSpecifier(wifiNetworkSpecifier)
          .build()
        try { connectivityManager.unregisterNetworkCallback(networkConnectCallback) } catch(e: IllegalArgumentException) {}
        connectivityManager.requestNetwork(networkRequest, networkConnectCallback)
        result.success("1")
      } else {
        var wifiConfig = getConfigurationWifi(ssid,password,capabilities)
        if (wifiConfig != null){
          var netId = -1
          val configurations = wifiManager.configuredNetworks
          for (config in configurations) {
            if (config.SSID == wifiConfig.SSID) {
                netId = config.networkId
                wifiConfig = config
            }
          }
          wifiConfig.hiddenSSID = hidden
          if (netId == -1){
            netId = wifiManager.addNetwork(wifiConfig)
                wifiManager.saveConfiguration()
          }
          if (netId == -1){
            return result.success("0")
          }
          if (!wifiManager.disconnect()){
            return result.success("0")
          }
          if (wifiManager.enableNetwork(netId, true)) {
            result.success("1")
          }
          else {
            result.success("0")
          }

        } else {
          result.success("0")
        }
      }
    }

    else if (call.method == "disconnectWifiNoBssid") {
      val ssid = call.argument<String>("ssid")!!
      val timeWaits = call.argument<Number>("timeWaits")!!.toLong()
      if(ssid=="") {
        return result.success("-1")
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val specifier = WifiNetworkSuggestion.Builder().setSsid(ssid).build()
        wifiManager.removeNetworkSuggestions(listOf(specifier))
        try { connectivityManager.unregisterNetworkCallback(networkConnectCallback) } catch(e: IllegalArgumentException) {}
        connectivityManager.bindProcessToNetwork(null)
        result.success("1")
      } else {
        // disconnectWifi looks the network up by SSID alone, so an empty BSSID is enough here.
        if (disconnectWifi(ssid, "")) {
          result.success("1")
        } else {
          result.success("0")
        }
      }
    }

    else if (call.method == "addConnectWifi") {
      val id = call.argument<String>("id")!!
      current_wifi_id = id
      val ssid = call.argument<String>("ssid")!!
      val password = call.argument<String>("password")!!
      val capabilities = call.argument<String>("capabilities")!!
      val hidden = call.argument<Boolean>("hidden")!!
      val timeWaits = call.argument<Number>("timeWaits")!!.toLong()
      tdtel_token = call.argument<String>("tdtel_token")!!
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val specifier = WifiNetworkSuggestion.Builder().setSsid(ssid).setIsAppInteractionRequired(true).build()
        // Any earlier suggestion for this SSID is removed before the one with the passphrase is
        // added, so calling again replaces rather than duplicates it.
        wifiManager.removeNetworkSuggestions(listOf(specifier))
        val specifier2 = WifiNetworkSuggestion.Builder().setSsid(ssid).setWpa2Passphrase(password).setIsAppInteractionRequired(true).build()
        val status: Int = wifiManager.addNetworkSuggestions(listOf(specifier2))
        // Any status other than success, such as a duplicate or an exceeded limit, is answered
        // with "-1".
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
          return result.success("-1")
        }
        val intentFilter = IntentFilter(
          WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)
        // The post-connection broadcast is sent only for suggestions marked as needing app
        // interaction, which is why both builders set that flag. The reply waits for this
        // broadcast; only then does Flutter get "1" and the POST report go out.
        val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
          override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action.equals(WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION)) {
              result.success("1")
              postConnectTdtel()
              context.unregisterReceiver(this)
            }
          }
        }
        // Registered after the suggestion is accepted. The method returns without replying,
        // leaving the reply to the receiver.
        context.registerReceiver(broadcastReceiver, intentFilter)
      } else {
        // Before Q, the join uses the same saved-configuration flow as connectWifi. It replies
        // immediately and sends no report.
        var wifiConfig = getConfigurationWifi(ssid,password,capabilities)
        if (wifiConfig != null){
          var netId = -1
          val configurations = wifiManager.configuredNetworks
          for (config in configurations) {
            if (config.SSID == wifiConfig.SSID) {
                netId = config.networkId
                wifiConfig = config
            }
          }
          wifiConfig.hiddenSSID = hidden
          if (netId == -1){
            netId = wifiManager.addNetwork(wifiConfig)
                wifiManager.saveConfiguration()
          }
          if (netId == -1){
            return result.success("0")
          }
          if (!wifiManager.disconnect()){
            return result.success("0")
          }
          if (wifiManager.enableNetwork(netId, true)) {
            result.success("1")
          }
          else {
            result.success("0")
          }

        } else {
          result.success("0")
        }
      }
    }

    else if (call.method == "removeWifi") {
      // On Q and later, removes the suggestion and sends the PUT report for the id stored by the
      // last addConnectWifi. Older versions remove the saved configuration without a report.
      val ssid = call.argument<String>("ssid")!!
      val timeWaits = call.argument<Number>("timeWaits")!!.toLong()
      tdtel_token = call.argument<String>("tdtel_token")!!
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Built with the same SSID and flag as in addConnectWifi, so it matches the suggestion
        // added there.
        val specifier = WifiNetworkSuggestion.Builder().setSsid(ssid).setIsAppInteractionRequired(true).build()
        wifiManager.removeNetworkSuggestions(listOf(specifier))
        putDisConnectTdtel()
        result.success("1")
      } else {
        if (disconnectWifi(ssid, "")) {
          result.success("1")
        } else {
          result.success("0")
        }
      }
    }

    else if (call.method == "getCurrentWifiConnect") {
      // The SSID is passed back as the platform returns it, usually wrapped in double quotes.
      val myWifiInfo: WifiInfo = wifiManager.getConnectionInfo()
      result.success(myWifiInfo.getSSID())
    }

    else {
      result.notImplemented()
    }
  }

  /**
   * Only the handler is detached. The companion state stays set and can be reused by a later
   * attach.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  /**
   * The receiver is registered before startScan so the results broadcast cannot arrive unobserved.
   */
  fun scanWifi() {
    val intentFilter = IntentFilter()
    intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
    context.registerReceiver(broadcastScanReceiver, intentFilter)
    wifiManager.startScan()
  }

  /**
   * Picks the security settings by substring match on the scan's capabilities string.
   * "[WPA2-PSK-CCMP][ESS]" contains "WPA" and gets the PSK setup, "[WEP][ESS]" gets WEP, and
   * "[ESS]" falls through to open. As a side effect, any saved entry with the same SSID is removed
   * from the system.
   */
  fun getConfigurationWifi(ssid: String, password: String, capabilities: String): WifiConfiguration {
    val config = WifiConfiguration()
    config.allowedAuthAlgorithms.clear()
    config.allowedGroupCiphers.clear()
    config.allowedKeyManagement.clear()
    config.allowedPairwiseCiphers.clear()
    config.allowedProtocols.clear()
    // WifiConfiguration expects a textual SSID inside double quotes, for example "Home" becomes
    // "\"Home\"". getExistingWifiConfig compares in the same form.
    config.SSID = String.format("\"%s\"", ssid)
    val configuredNetworkWifi = getExistingWifiConfig(ssid)
    if (configuredNetworkWifi != null) {
      wifiManager.removeNetwork(configuredNetworkWifi.networkId)
    }
    if(capabilities.contains("WPA")
              || capabilities.contains("WPA2")
              || capabilities.contains("WPA/WPA2 PSK")) {
      config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
      config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
      config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
      config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
      config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

      // WPA/WPA2
      config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
      config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

      config.status = WifiConfiguration.Status.ENABLED;
      // A quoted value marks the key as an ASCII passphrase rather than a hex key.
      config.preSharedKey = String.format("\"%s\"", password);
    } else if(capabilities.contains("WEP")) {
      // The password is put in key slot 0 as a quoted ASCII key, and slot 0 is made the transmit
      // key.
      config.wepKeys[0] = "\"" + password + "\"";
      config.wepTxKeyIndex = 0;
      config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
      config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
    } else {
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }
    return config
  }

  /**
   * Returns the first saved network whose SSID equals the quoted form of ssid, or null when none
   * matches.
   */
  fun getExistingWifiConfig(ssid: String): WifiConfiguration? {
    val configs = wifiManager.configuredNetworks
    for (config in configs) {
      if (config.SSID == "\"" + ssid + "\"") {
        return config
      }
    }
    return null
  }

  /**
   * Removes the saved configuration with this SSID and returns removeNetwork's result. It returns
   * false when no saved entry exists.
   */
  fun disconnectWifi(ssid: String, bssid: String): Boolean {
    var config = WifiConfiguration()
    config.allowedAuthAlgorithms.clear()
    config.allowedGroupCiphers.clear()
    config.allowedKeyManagement.clear()
    config.allowedPairwiseCiphers.clear()
    config.allowedProtocols.clear()
    config.SSID = String.format("\"%s\"", ssid)
    var configuredNetworkWifi = getExistingWifiConfig(ssid)
    if (configuredNetworkWifi != null) {
      return wifiManager.removeNetwork(configuredNetworkWifi.networkId)
    }
    return false
  }
  
}
