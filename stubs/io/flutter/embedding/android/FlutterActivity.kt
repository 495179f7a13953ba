// Plain stand-in for the Flutter embedding's activity (a host program): it makes its engine in onCreate.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity(), LifecycleOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dispatches this Activity's lifecycle events to lifecycleRegistry.
        ReportFragment.injectIfNeededIn(this)
        flutterEngine = FlutterEngine(this)
        configureFlutterEngine(flutterEngine)
    }

    /**
     * Empty here; Flutter's FlutterActivity registers the app's generated plugins in this method.
     */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
