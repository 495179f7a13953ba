// Plain stand-in for the Flutter engine (a host program): it creates and disposes views for the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context)
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

class PlatformViewsController(private val context: Context) {
    val registry = PlatformViewRegistry()
    private val views = HashMap<Int, PlatformView>()

    /** Dart creating a view of [viewType]; throws when no factory is registered for it. */
    fun createView(viewType: String, viewId: Int, creationParams: Any?): PlatformView =
        registry.factories.getValue(viewType).create(context, viewId, creationParams)
            .also { views[viewId] = it }

    fun disposeView(viewId: Int) {
        views.remove(viewId)?.dispose()
    }
}

class PlatformViewRegistry {
    internal val factories = HashMap<String, PlatformViewFactory>()

    /** False, keeping the first, when [viewTypeId] is taken. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}
