// A stand-in for Flutter's embedding: channels, calls, and a messenger between them and the Dart side.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) = messenger.dart(name, MethodCall(method, arguments))
}

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    var dart: (channel: String, call: MethodCall) -> Unit = { _, _ -> }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, unlike Flutter's MethodCall, which throws
     * ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
