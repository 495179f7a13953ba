// Small replacement for CameraX's PreviewView (not served here): an empty View, as no preview stream comes.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    var implementationMode = ImplementationMode.PERFORMANCE
    /**
     * CameraX's PreviewView defaults to FILL_CENTER.
     */
    var scaleType = ScaleType.FIT_CENTER
    val surfaceProvider = object : Preview.SurfaceProvider {}

    enum class ImplementationMode { PERFORMANCE }

    enum class ScaleType { FIT_CENTER }
}
