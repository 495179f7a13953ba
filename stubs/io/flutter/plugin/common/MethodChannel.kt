// Plain stand-in for Flutter's method channels (a host program): calls pass as objects, no bytes.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Each call that the platform side invoked, as Dart receives it: channel name to call. */
    val receivedByDart = mutableListOf<Pair<String, MethodCall>>()

    /**
     * Dart invoking [method] on [channel]. The reply is filled once the handler answers:
     * ["success", result], ["error", code, message] or ["notImplemented"].
     */
    fun invokeFromDart(channel: String, method: String, arguments: Any? = null): List<Any?> {
        val reply = mutableListOf<Any?>()
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {
                // A second answer appends here; Flutter throws IllegalStateException when a reply
                // is submitted twice.
                reply.addAll(listOf("success", result))
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply.addAll(listOf("error", errorCode, errorMessage))
            }

            override fun notImplemented() {
                reply.add("notImplemented")
            }
        }
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), result) ?: result.notImplemented()
        return reply
    }
}

data class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Gives null for arguments that are neither null nor a map, where Flutter's
     * MethodCall.argument throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.receivedByDart += name to MethodCall(method, arguments)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class StandardMessageCodec private constructor() {
    companion object {
        val INSTANCE = StandardMessageCodec()
    }
}
