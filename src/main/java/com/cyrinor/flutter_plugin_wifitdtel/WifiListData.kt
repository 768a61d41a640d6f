/*
 * Wraps a list of WifiData in its single wifis field.
 */
package com.cyrinor.flutter_plugin_wifitdtel

data class WifiListData(val wifis: List<WifiData>)
