/*
 * Describes one scanned network, keeping every field, numbers too, as text.
 */
package com.cyrinor.flutter_plugin_wifitdtel

data class WifiData(
  val ssid: String,
  val bssid: String,
  val capabilities: String,
  val level: String,
  val frequency: String,
  val channelWidth: String,
  val centerFreq0: String,
  val centerFreq1: String
)
