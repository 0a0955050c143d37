// Stand-in for the Flutter embedding's platform channels (served by no registry here). The
// messenger routes every channel in process: the app's handlers are kept under their channel
// names, and the Dart side (the start command, tests) calls them through call, listen and cancel,
// and reads what the app invoked on Dart in sentToDart. Nothing is encoded; no Dart runs.
package io.flutter.plugin.common

/**
 * A plain class without send or setMessageHandler, unlike Flutter's BinaryMessenger interface.
 */
class BinaryMessenger {
    val methodHandlers = LinkedHashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = LinkedHashMap<String, EventChannel.StreamHandler>()
    /** Calls the app made on Dart: channel, method, arguments. */
    val sentToDart = mutableListOf<Triple<String, String, Any?>>()

    val channels: Set<String>
        get() = methodHandlers.keys + streamHandlers.keys

    /** Dart calls [method] on [channel]; a channel with no handler answers notImplemented. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = methodHandlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** Dart listens on [channel]; the returned list fills with the events sent. */
    fun listen(channel: String, arguments: Any? = null): List<Any?> {
        val events = mutableListOf<Any?>()
        streamHandlers.getValue(channel).onListen(arguments, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events += event
            }
        })
        return events
    }

    fun cancel(channel: String, arguments: Any? = null) {
        streamHandlers.getValue(channel).onCancel(arguments)
    }

    /** What the app answered to one call from Dart. */
    class Reply : MethodChannel.Result {
        var answered = false
            private set
        var value: Any? = null
            private set
        var errorCode: String? = null
            private set
        var notImplemented = false
            private set

        override fun success(result: Any?) {
            answered = true
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            answered = true
            this.errorCode = errorCode
        }

        override fun notImplemented() {
            answered = true
            notImplemented = true
        }
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * A non-map argument gives null here, where Flutter's MethodCall throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }

    /**
     * Only records the call in sentToDart, where Flutter's MethodChannel encodes and sends it to
     * Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sentToDart += Triple(name, method, arguments)
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)

        fun onCancel(arguments: Any?)
    }

    /**
     * Has only success; Flutter's EventSink also has error and endOfStream.
     */
    interface EventSink {
        fun success(event: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }
}
