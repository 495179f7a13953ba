// Plain stand-in for Flutter's platform-view types (a host program).
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.StandardMessageCodec

interface PlatformView {
    fun getView(): View
    fun dispose()
}

/** Creation params reach [create] as Dart sent them; the codec is not used. */
abstract class PlatformViewFactory(@Suppress("UNUSED_PARAMETER") createArgsCodec: StandardMessageCodec) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}
