// Stand-in for the Flutter embedding's FlutterActivity (the engine host, served by no registry
// here). It creates the engine and hands it to configureFlutterEngine as Flutter does; no Dart
// runs and nothing is rendered.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set
    private var stopped = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    /**
     * This stub's body is empty, whereas Flutter's registers the app's generated plugins unless
     * the engine came from the host.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }

    // Like the real engine, the texture surfaces go away while the activity is stopped.
    override fun onStart() {
        super.onStart()
        if (stopped) {
            stopped = false
            flutterEngine?.renderer?.onSurfacesAvailable()
        }
    }

    override fun onStop() {
        flutterEngine?.renderer?.onSurfacesCleanup()
        stopped = true
        super.onStop()
    }
}
