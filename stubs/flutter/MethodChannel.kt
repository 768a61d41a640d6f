// Stand-in for the Flutter engine's embedding API (the host that loads this plugin; no registry
// serves it): only the members the plugin calls, and send() for the host's side.
package io.flutter.plugin.common

class BinaryMessenger {
  val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

  fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
    handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
  }
}

class MethodCall(val method: String, val arguments: Any?) {
  /**
   * Non-Map arguments give null here; Flutter's MethodCall also reads JSONObject arguments and
   * throws on any other type.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun setMethodCallHandler(handler: MethodCallHandler?) {
    if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
  }

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  /**
   * Flutter's Result also has error().
   */
  interface Result {
    fun success(result: Any?)

    fun notImplemented()
  }
}
