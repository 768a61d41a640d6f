// Stand-in for the Flutter engine's embedding API (the host that loads this plugin; no registry
// serves it): only the members the plugin calls.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
  fun onAttachedToEngine(binding: FlutterPluginBinding)

  fun onDetachedFromEngine(binding: FlutterPluginBinding)

  class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
