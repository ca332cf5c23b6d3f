// Stand-in for Flutter's channels, with the Dart side's end.
package io.flutter.plugin.common

open class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val invoked = ArrayList<String>()

    fun invokeFromDart(channel: String, method: String, arguments: Any?): String {
        var answer = "not implemented"
        try {
            handlers[channel]?.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
                override fun success(result: Any?) { answer = "$result" }
                override fun notImplemented() {}
            })
        } catch (e: RuntimeException) { answer = "error: $e" }
        return answer
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) { messenger.handlers[name] = handler }
    /**
     * Flutter sends this call to Dart; here it is only recorded as a line in invoked, and no reply
     * comes back.
     */
    fun invokeMethod(method: String, arguments: Any?) { messenger.invoked += "$name $method $arguments" }
}

class MethodCall(val method: String, val arguments: Any?) {
    fun <T> argument(key: String) = (arguments as Map<*, *>?)?.get(key) as T?
}

object StandardMessageCodec { val INSTANCE = this }
